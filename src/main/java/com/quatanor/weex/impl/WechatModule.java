/*
 * Asks the installed WeChat app to launch a mini program named by the page's options, and reports
 * whether the request was sent. A fresh API object is created on every call from the application
 * context. The miniprogramType option falls back to the release type when absent.
 */
package com.quatanor.weex.impl;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * "Wechat" module: opens a WeChat mini program, as WebActivity.gotoXcx does.
 */
public class WechatModule extends WXModule {

    @JSMethod(uiThread = true)
    public void openMiniProgram(JSONObject options, JSCallback callback) {
        // Built from the application context, so the API object holds no reference to the
        // activity.
        IWXAPI api = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext().getApplicationContext(), "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = options.getString("userName"); // 小程序原始id
        req.path = options.getString("path");
        // containsKey is checked, so an explicitly given type is kept while a missing one picks
        // release instead of getIntValue's default of 0.
        req.miniprogramType = options.containsKey("miniprogramType")
                ? options.getIntValue("miniprogramType") : WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        // sendReq only tells whether the request was handed to WeChat, not whether the mini
        // program opened. That boolean becomes status 1 or 0.
        boolean sent = api.sendReq(req);
        if (callback != null) {
            Map<String, Object> res = new HashMap<>();
            res.put("status", sent ? 1 : 0);
            callback.invoke(res);
        }
    }
}
