// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.appfram.navigator;

import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/** The engine's navigator module: the app supplies how pages are pushed and popped. */
public abstract class WXNavigatorModule extends WXModule {
    public abstract void push(String param, JSCallback callback);

    public abstract void pop(String param, JSCallback callback);
}
