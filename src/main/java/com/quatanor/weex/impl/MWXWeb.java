/*
 * Weex component whose native view is a WebView with JavaScript turned on. Setting the src
 * property loads that URL into it, and a null src is ignored.
 */
package com.quatanor.weex.impl;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

/**
 * "MWebView" component: a WebView that loads its src.
 */
public class MWXWeb extends WXComponent<WebView> {

    public MWXWeb(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected WebView initComponentHostView(Context context) {
        WebView webView = new WebView(context);
        // JavaScript is off by default in a WebView, so pages that need scripts depend on this
        // line.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @WXComponentProp(name = "src")
    public void setSrc(String url) {
        // Each non-null src change starts a new load in the same view.
        if (url != null) {
            getHostView().loadUrl(url);
        }
    }
}
