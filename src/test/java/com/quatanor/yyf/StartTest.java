/*
 * Launches the app once and checks its start: the engine has the app's modules and components
 * registered, MWXStorage is the SDK's storage adapter, and the custom appName option is set. It
 * then checks that the launch page is the home fragment on top of the stack, that the background
 * service was started, and prints what is on screen to standard output.
 */
package com.quatanor.yyf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quatanor.weex.impl.MService;
import com.quatanor.weex.impl.MWXStorage;
import com.quatanor.weex.impl.WeexFragment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKManager;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void applicationStartsEngineAndLauncherShowsLaunchPage() throws Exception {
        SplashFragmentActivity activity = launch();

        // Checks the listed names are registered, and allows other modules too.
        assertTrue(WXSDKEngine.getModules().keySet().containsAll(java.util.Arrays.asList(
                "event", "navigatorAndroid", "navigator", "Network", "JoinQQGroup", "SocialSharing", "Transfer", "Wechat",
                "FileOpener", "Config", "GPS", "QRCode", "imageCropPicker", "MCalendar")));
        assertTrue(WXSDKEngine.getComponents().keySet().containsAll(java.util.Arrays.asList(
                "MWebView", "scroller", "QRCode", "MPlayer", "LoadingImage", "MInput", "WrapText")));
        // The SDK's storage adapter is the same object that MWXStorage hands out.
        assertSame(MWXStorage.getInstance(null), WXSDKManager.getInstance().getIWXStorageAdapter());
        assertEquals("YYF", WXSDKEngine.getCustomOptions().get("appName"));

        // The fragment shown in the container is the one on top of the navigator's stack.
        WeexFragment page = (WeexFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertSame(top(), page);
        assertEquals("file://assets/dist/index.js", page.getUrl());
        assertTrue(page.homePage);
        assertTrue(page.isVisible());
        assertSame(activity, WXApplication.getMainActivity());
        // Started services are consumed as they are read, so this sees those started by launch.
        assertTrue(startedServices().contains(MService.class.getName()));

        System.out.println("[screen] activity: " + activity.getClass().getName());
        System.out.println("[screen] page on top: " + page.getClass().getSimpleName() + " in fragment_container, visible=" + page.isVisible());
        System.out.println("[screen] url: " + page.getUrl());
        System.out.println("[screen] modules: " + WXSDKEngine.getModules().keySet());
        System.out.println("[screen] components: " + WXSDKEngine.getComponents().keySet());
    }
}
