// Stand-in for the Weex plugin loader (com.alibaba.weex.plugin.loader), which no reachable registry serves.
package com.alibaba.weex.plugin.loader;

import android.content.Context;

/** Registers the plugins an app ships; this app ships none, so there is nothing to load. */
public class WeexPluginContainer {
    public static void loadAll(Context context) {
    }
}
