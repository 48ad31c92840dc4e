/*
 * Sets up the app when it starts in its main process: analytics and push services, and the Weex
 * engine with custom options (Wi-Fi name, status bar height, channel id), an image adapter, a web
 * socket factory and a storage adapter. It then registers the app's modules and components and
 * loads page definitions from a raw resource. It also holds process-wide static state used by
 * activities: a stack of WeexActivity pages that refuses a page of the same class as the top one,
 * the main activity, and the latest page name. Three values share one lock and are cleared when
 * read: a back-to-app flag, a push string and a query string. attachBaseContext installs MultiDex
 * before onCreate runs.
 */
package com.quatanor.yyf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.weex.plugin.loader.WeexPluginContainer;
import com.baidu.mobstat.StatService;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.adapter.IWXJSExceptionAdapter;
import com.taobao.weex.appfram.websocket.IWebSocketAdapter;
import com.taobao.weex.appfram.websocket.IWebSocketAdapterFactory;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXJSExceptionInfo;
import com.taobao.weex.ui.SimpleComponentHolder;
import com.taobao.weex.ui.component.WXText;
import com.quatanor.weex.impl.CalendarModule;
import com.quatanor.weex.impl.ConfigModule;
import com.quatanor.weex.impl.DefaultWebSocketAdapter;
import com.quatanor.weex.impl.FileOpenerModule;
import com.quatanor.weex.impl.GPSModule;
import com.quatanor.weex.impl.ImageCropPickerModule2;
import com.quatanor.weex.impl.JoinGroupModule;
import com.quatanor.weex.impl.LoadingImage;
import com.quatanor.weex.impl.MInput;
import com.quatanor.weex.impl.MPlayer;
import com.quatanor.weex.impl.MWXNavigatorFragmentModule;
import com.quatanor.weex.impl.MWXNavigatorModule;
import com.quatanor.weex.impl.MWXScroller;
import com.quatanor.weex.impl.MWXStorage;
import com.quatanor.weex.impl.MWXWeb;
import com.quatanor.weex.impl.NetworkModule;
import com.quatanor.weex.impl.QRCode;
import com.quatanor.weex.impl.QRCodeModule;
import com.quatanor.weex.impl.SocialSharingModule;
import com.quatanor.weex.impl.TransferModule;
import com.quatanor.weex.impl.WechatModule;
import com.quatanor.weex.impl.WeexActivity;
import com.quatanor.weex.impl.WrapText;
import com.quatanor.yyf.extend.ImageAdapter2;
import com.quatanor.yyf.extend.WXEventModule;
import com.quatanor.yyf.util.AppConfig;
import com.umeng.commonsdk.UMConfigure;

import java.io.InputStream;
import java.util.Stack;

public class WXApplication extends Application {
    /**
     * Set in onCreate only when running in the main process, so getAppContext returns null in any
     * other process.
     */
    private static Application ctx;
    /**
     * Pixel height computed once in onCreate and also handed to Weex as the status_height option.
     */
    public static int statusBarHeight;

    /**
     * Written by setPushString and reset to empty by each getPushString, so a stored value is
     * delivered once.
     */
    static String pushString = "";
    static String queryString = "";
    /**
     * Read-and-clear flag; every access goes through locker in setBackToApp and isBackToApp.
     */
    static boolean back_to_app;

    @Override
    public void onCreate() {

        // These statistics calls run before the process check below, so every process of the app
        // configures and auto-traces them, while StatService.start further down runs only in the
        // main process.
        StatService.setDebugOn(false);
        StatService.setAppKey("YOUR_BAIDU_STAT_APP_KEY");
        StatService.setStartType(true);
        StatService.autoTrace(this);


        super.onCreate();

        // Any process whose name differs from the package name stops here, so Weex setup, module
        // registration and push init happen only in the main process.
        if (!isMainProcess())
            return;

        ctx = this;
        System.out.println("--WXApplication.onCreate:" + getCurrentProcessName());

        if (!isMainProcess()) {
            System.out.println("--WXApplication.onCreate:" + getCurrentProcessName()  + "--ignored init weex");
            return;
        }

        if (isMainProcess()) {
            System.out.println("umeng MainProcess init");
            UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        }

        StatService.start(this);

        // The SSID is passed to Weex as the wifi_name option; if the service or connection info is
        // missing, the exception is only logged and the option stays unset.
        try {
            WifiManager wifi_service = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi_service.getConnectionInfo();
            WXSDKEngine.addCustomOptions("wifi_name", wifiInfo.getSSID());
            Log.d("wifiInfo", wifiInfo.toString());
            Log.d("SSID", wifiInfo.getSSID());
        } catch (Exception e) {
            Log.e("failed to set ssid", e.toString());
        }

        // JS exceptions from Weex pages are printed to stdout and otherwise ignored.
        WXSDKEngine.setJSExcetptionAdapter(new IWXJSExceptionAdapter() {
            @Override
            public void onJSException(WXJSExceptionInfo wxjsExceptionInfo) {
                System.out.println("---------------------------------------------------onJSException" + wxjsExceptionInfo.getException());
            }
        });

        WXSDKEngine.addCustomOptions("appName", "YYF");
        WXSDKEngine.addCustomOptions("appGroup", "YYF");
        // The height is kept in the static field and passed as a string option, e.g. 72 becomes
        // "72".
        statusBarHeight = statusBarHeight();
        WXSDKEngine.addCustomOptions("status_height", String.valueOf(statusBarHeight));


        // Reads the UMENG_CHANNEL meta-data entry; if the application declares no meta-data,
        // metaData is null, the resulting exception is caught and channel_id is simply not added.
        try {
            String channelId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
            System.out.println("--channel_id:" + channelId);
            WXSDKEngine.addCustomOptions("channel_id", channelId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //自定义实现
        WXSDKEngine.initialize(this,
                new InitConfig.Builder().setImgAdapter(new ImageAdapter2())
                        .setWebSocketAdapterFactory(new IWebSocketAdapterFactory() {
                                                        // Each call creates a new DefaultWebSocketAdapter,
                                                        // so connections do not share one adapter instance.
                                                        @Override
                                                        public IWebSocketAdapter createWebSocketAdapter() {
                                                            return new DefaultWebSocketAdapter();
                                                        }
                                                    }
                        )
                        .setStorageAdapter(MWXStorage.getInstance(getApplicationContext()))
                        .build()
        );

        // Each registration has its own try block, so a WXException from one module or component
        // is printed and the remaining ones still register.
        try {
            WXSDKEngine.registerModule("event", WXEventModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            // Both navigator modules registered here and below are later fed the pages resource in
            // initPages.
            WXSDKEngine.registerModule("navigatorAndroid", MWXNavigatorFragmentModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerModule("navigator", MWXNavigatorModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerComponent("MWebView", MWXWeb.class);
        } catch (WXException e) {
            e.printStackTrace();
        }


        try {
            WXSDKEngine.registerComponent("scroller", MWXScroller.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerModule("Network", NetworkModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerModule("JoinQQGroup", JoinGroupModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerModule("SocialSharing", SocialSharingModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerModule("Transfer", TransferModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerModule("Wechat", WechatModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerModule("FileOpener", FileOpenerModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerModule("Config", ConfigModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerModule("GPS", GPSModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
        // The name QRCode is used twice: once for this module and once for the component
        // registered next.
        try {
            WXSDKEngine.registerModule("QRCode", QRCodeModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerComponent("QRCode", QRCode.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerComponent("MPlayer", MPlayer.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerComponent("LoadingImage", LoadingImage.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerModule("imageCropPicker", ImageCropPickerModule2.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerComponent("MInput", MInput.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            WXSDKEngine.registerModule("MCalendar", CalendarModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        try {
            // WrapText is registered through a SimpleComponentHolder built with WXText's Creator,
            // so its instances are constructed the way text components are.
            WXSDKEngine.registerComponent(new SimpleComponentHolder(WrapText.class, new WXText.Creator()), false, "WrapText");
        } catch (WXException e) {
            e.printStackTrace();
        }

        // Page definitions are loaded after the navigator modules are registered; a missing or
        // unreadable resource is printed and startup continues.
        try {
            initPages();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // AppConfig, Weex plugins and JPush are initialized only after the engine and all
        // registrations.
        AppConfig.init(this);

        WeexPluginContainer.loadAll(this);

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
    }

    /**
     * Navigation stack of Weex pages shared by all activities through pushPage, popPage, pageSize
     * and emptyPage.
     */
    private static Stack<WeexActivity> pages = new Stack<WeexActivity>();

    private static Activity mainActivity;

    public static void setMainActivity(Activity _mainActivity) {
        mainActivity = _mainActivity;
    }

    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static void emptyPage() {
        pages.clear();
    }

    public static int pageSize() {
        return pages.size();
    }

    /**
     * Pushes only when the stack is empty or the top page is of a different class, compared by
     * class name; e.g. with an A on top, pushing another A instance is dropped while a B is
     * pushed.
     */
    public static void pushPage(WeexActivity page) {
        if (pages.size() > 0) {
            if (pages.peek().getClass().getName().equals(page.getClass().getName())) {
                System.out.println("WXApplication.push:same activity already on the top");
            } else {
                pages.push(page);
            }
        } else {
            pages.push(page);
        }

    }

    /**
     * Returns null instead of throwing EmptyStackException when no page is stacked.
     */
    public static WeexActivity popPage() {
        if (pages.size() > 0) {
            return pages.pop();
        }
        return null;
    }


    /**
     * Scans the running processes for the current pid; returns an empty string when none matches,
     * which makes isMainProcess false.
     */
    private String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService
                (Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }

    /**
     * The main process is the one named exactly as the package; a process whose name adds a
     * :suffix to the package name does not match.
     */
    public boolean isMainProcess() {
        return getApplicationContext().getPackageName().equals(getCurrentProcessName());
    }

    public static Application getAppContext() {
        return ctx;
    }

    private static String latestPage;

    public static String getLatestPage() {
        return latestPage;
    }

    public static void setLatestPage(String page) {
        latestPage = page;
    }

    /**
     * The raw resource is opened twice because each navigator module parses its own stream.
     */
    private void initPages() {
        InputStream inputStream = getResources().openRawResource(R.raw.pages);
        MWXNavigatorFragmentModule.initPagesXml(inputStream);
        MWXNavigatorModule.initPagesXml(getResources().openRawResource(R.raw.pages));
    }

    /**
     * MultiDex is installed here, before onCreate, so classes in secondary dex files can be loaded
     * once onCreate runs.
     */
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Looks up the platform status_bar_height dimension by name; returns 70 pixels when it is not
     * found and 0 if the lookup throws.
     */
    private int statusBarHeight() {
        try {
            Resources res = getResources();
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return res.getDimensionPixelSize(resourceId);
            } else {
                System.out.println("failed to get status bar height, default 70");
                return 70;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Single monitor guarding back_to_app, pushString and queryString.
     */
    static Object locker = new Object();

    public static void setBackToApp() {
        synchronized (locker) {
            back_to_app = true;
        }

    }

    /**
     * Test-and-clear: after one setBackToApp, the first call returns true and the next returns
     * false.
     */
    public static boolean isBackToApp() {
        synchronized (locker) {
            if (back_to_app) {
                back_to_app = false;
                return true;
            }
            return false;
        }
    }

    /**
     * Returns null when the telephony permission is missing, as the SecurityException is caught;
     * other exceptions propagate to the caller.
     */
    public static final String getIMEI(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return imei;
    }

    public static void cacheActivity() {
    }

    public static void setPushString(String value) {
        synchronized (locker) {
            pushString = value;
        }
    }

    /**
     * The finally block runs after the return value is captured, so the caller gets the stored
     * string and the field is reset; a second call returns "".
     */
    public static String getPushString() {
        synchronized (locker) {
            try {
                return pushString;
            } finally {
                pushString = "";
            }
        }
    }

    public static void setQueryString(String query) {
        synchronized (locker) {
            queryString = query;
        }
    }

    /**
     * Same read-once behaviour as getPushString, applied to the query string.
     */
    public static String getQueryString() {
        synchronized (locker) {
            try {
                return queryString;
            } finally {
                queryString = "";
            }
        }
    }

}
