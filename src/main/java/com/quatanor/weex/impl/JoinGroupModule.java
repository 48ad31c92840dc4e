/*
 * Opens chat links by URI from script. openQQ builds a one-to-one chat URI from the "qqNum" value.
 * open builds a join URI whose inner address is already percent-encoded, with the "key" value
 * appended. Both launch on the hosting activity's UI thread and drop every failure silently, so
 * the script gets no sign of whether an app opened.
 */
package com.quatanor.weex.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

public class JoinGroupModule extends WXModule {
    @JSMethod
    public void openQQ(JSONObject data) {
        // The value is concatenated unencoded; a missing key puts the text "null" into the URI.
        String qqNum = data.getString("qqNum");
        String chatUri = "mqqwpa://im/chat?chat_type=crm&uin=" + qqNum + "&version=1&src_type=web&web_src=http://wpa.b.qq.com";
        final Intent intent = new Intent();
        intent.setData(Uri.parse(chatUri));
        // The outer try covers the cast and the posting; the inner one a missing chat app, which
        // startActivity reports later on the UI thread.
        try{
            ((Activity)mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWXSDKInstance.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }

                }
            });
        }catch (Exception e){

        }
    }

    @JSMethod
    public void open(JSONObject data) {
        String key = data.getString("key");
        final Intent intent = new Intent();
        // The key is appended after an already percent-encoded query, so it must be URL-safe
        // itself to stay inside the inner address.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try{
            ((Activity)mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWXSDKInstance.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }

                }
            });
        }catch (Exception e){

        }
    }
}
