// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC
}
