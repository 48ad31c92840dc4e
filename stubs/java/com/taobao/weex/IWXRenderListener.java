// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex;

import android.view.View;

public interface IWXRenderListener {
    void onViewCreated(WXSDKInstance instance, View view);

    void onRenderSuccess(WXSDKInstance instance, int width, int height);
}
