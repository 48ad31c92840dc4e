/*
 * Gives script two small device actions. open starts the phone dialer for a "tel:" URI and only
 * logs any other scheme. copyToBoard puts a string on the system clipboard and reports status 1
 * through the callback.
 */
package com.quatanor.weex.impl;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;
import com.quatanor.yyf.WXApplication;

import java.util.HashMap;
import java.util.Map;

public class ConfigModule extends WXModule  {
    @JSMethod
    public void open(String data) {
        try {
            // Only the tel scheme is acted on; ACTION_DIAL fills in the number but does not place
            // the call.
            if (data != null && data.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(data));
                WXApplication.getMainActivity().startActivity(intent);
            } else {
                WXLogUtils.w("ConfigModule::open", "protocol is not recognized");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @JSMethod
    public void copyToBoard(String value, JSCallback callback) {
        ClipboardManager clipboardManager = (ClipboardManager)mWXSDKInstance.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(value);
        if (callback != null) {
            // The callback always gets {"status": 1}; no failure status is ever sent, because an
            // exception above propagates before this point.
            Map result = new HashMap();
            result.put("status", 1);
            callback.invoke(result);
        }
    }
}
