// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.common;

public class WXJSExceptionInfo {
    private final String exception;

    public WXJSExceptionInfo(String exception) {
        this.exception = exception;
    }

    public String getException() {
        return exception;
    }
}
