/*
 * Starts a code scan through ZXing's IntentIntegrator using the app's CaptureActivity, and answers
 * the page with the scanned text and format, or with status 0 when cancelled. scan stores the
 * callback. The result arrives in onActivityResult, forwarded by the host, which answers once and
 * then clears the callback.
 */
package com.quatanor.weex.impl;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * "QRCode" module: scans a code with CaptureActivity and answers its text.
 */
public class QRCodeModule extends WXModule {
    private JSCallback jsCallback;

    @JSMethod(uiThread = true)
    public void scan(JSCallback callback) {
        // Only the latest callback is answered.
        this.jsCallback = callback;
        // The instance context has to be an Activity, because the scan is started for a result.
        IntentIntegrator integrator = new IntentIntegrator((Activity) mWXSDKInstance.getContext());
        integrator.setCaptureActivity(CaptureActivity.class);
        // No beep when a code is read.
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that are not the integrator's, so
        // other modules' results pass through untouched.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null || jsCallback == null) {
            return;
        }
        Map<String, Object> res = new HashMap<>();
        if (result.getContents() == null) {
            // 用户取消
            res.put("status", 0);
            res.put("msg", "cancelled");
        } else {
            res.put("status", 1);
            res.put("text", result.getContents());
            // The format name as ZXing reports it, such as QR_CODE.
            res.put("format", result.getFormatName());
        }
        jsCallback.invoke(res);
        // Cleared so that a stray later result is not answered a second time.
        jsCallback = null;
    }
}
