/*
 * Opens Android's share chooser with plain text built from the page's options. The text and url
 * are joined by a space, and the title serves as both subject and chooser heading. Nothing is
 * reported back to the page.
 */
package com.quatanor.weex.impl;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

/**
 * "SocialSharing" module: Android's share sheet with a title, text and url.
 */
public class SocialSharingModule extends WXModule {

    @JSMethod(uiThread = true)
    public void share(JSONObject options) {
        String title = options.getString("title");
        String text = options.getString("text");
        String url = options.getString("url");
        // Missing text starts the body empty. The url is appended with a space only when text came
        // first: text "Hi" with url U gives "Hi U", and url alone gives just U.
        StringBuilder body = new StringBuilder(text == null ? "" : text);
        if (url != null) {
            body.append(body.length() > 0 ? " " : "").append(url);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        mWXSDKInstance.getContext().startActivity(Intent.createChooser(intent, title));
    }
}
