/*
 * Answers a page's callback with the current connection type (none, wifi or mobile), always with
 * status 1. It runs off the UI thread and asks ConnectivityManager for the active network on each
 * call.
 */
package com.quatanor.weex.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * "Network" module: the kind of connection the device has now.
 */
public class NetworkModule extends WXModule {

    @JSMethod(uiThread = false)
    public void getNetworkType(JSCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) mWXSDKInstance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        String type;
        // No active network, or one that is not yet connected, counts as none. Any connected type
        // other than Wi-Fi is reported as mobile.
        if (info == null || !info.isConnected()) {
            type = "none";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = "wifi";
        } else {
            type = "mobile";
        }
        Map<String, Object> res = new HashMap<>();
        res.put("status", 1);
        res.put("type", type);
        callback.invoke(res);
    }
}
