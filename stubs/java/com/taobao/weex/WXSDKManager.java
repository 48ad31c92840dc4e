// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex;

import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.taobao.weex.appfram.websocket.IWebSocketAdapterFactory;

/**
 * Hands out the adapters given to WXSDKEngine.initialize and runs tasks on the main thread.
 */
public class WXSDKManager {
    private static final WXSDKManager instance = new WXSDKManager();
    InitConfig config = new InitConfig();

    public static WXSDKManager getInstance() {
        return instance;
    }

    public void postOnUiThread(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public IWXStorageAdapter getIWXStorageAdapter() {
        return config.storageAdapter;
    }

    public IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return config.imgAdapter;
    }

    public IWebSocketAdapterFactory getWebSocketAdapterFactory() {
        return config.webSocketAdapterFactory;
    }
}
