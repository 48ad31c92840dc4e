package com.quatanor.weex.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * "FileOpener" module: opens a local file in the app that views its MIME type.
 */
public class FileOpenerModule extends WXModule {

    @JSMethod(uiThread = true)
    public void open(String path, JSCallback callback) {
        Map<String, Object> res = new HashMap<>();
        File file = new File(path == null ? "" : path.replaceFirst("^file://", ""));
        if (!file.isFile()) {
            res.put("status", 0);
            res.put("msg", "file not found");
        } else {
            try {
                Context context = mWXSDKInstance.getContext();
                String name = file.getName();
                // Takes the text after the last dot, lowercased: Report.PDF gives pdf. A name with
                // no dot gives the whole name, because lastIndexOf returns -1 and substring starts
                // at 0.
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                // The authority is the package name plus .fileprovider, which has to match a
                // provider declared for the app. getUriForFile throws for a file outside the
                // provider's configured paths, and that lands in the catch as status 0.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType == null ? "*/*" : mimeType);
                // Without this flag the receiving app could not read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Throws when no app handles the intent, which is reported through the catch as
                // status 0 with the exception text.
                context.startActivity(intent);
                res.put("status", 1);
            } catch (Exception e) {
                e.printStackTrace();
                res.put("status", 0);
                res.put("msg", e.toString());
            }
        }
        if (callback != null) {
            callback.invoke(res);
        }
    }
}
