// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
    static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
