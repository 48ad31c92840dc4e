/*
 * Weex module whose openURL starts WebActivity for a given URL, passing it as the url_str extra.
 * It returns nothing to the page.
 */
package com.quatanor.yyf.extend;

import android.content.Intent;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.quatanor.yyf.WebActivity;

/**
 * "event" module: opens a URL in WebActivity.
 */
public class WXEventModule extends WXModule {

    @JSMethod(uiThread = true)
    public void openURL(String url) {
        Intent intent = new Intent(mWXSDKInstance.getContext(), WebActivity.class);
        intent.putExtra("url_str", url);
        // The activity is started from the Weex instance's context.
        mWXSDKInstance.getContext().startActivity(intent);
    }
}
