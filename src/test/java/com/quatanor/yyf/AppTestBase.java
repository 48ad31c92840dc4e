package com.quatanor.yyf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.quatanor.weex.impl.MWXNavigatorFragmentModule;
import com.quatanor.weex.impl.WeexFragment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXModuleManager;
import com.taobao.weex.ui.WXComponentFactory;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts the app as Android does and calls into it as a page's script would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<SplashFragmentActivity> controller;

    @Before
    public void freshProcess() {
        // static state outlives a test in Robolectric's sandbox, not a process
        MWXNavigatorFragmentModule.fragmentStack.clear();
        WXApplication.emptyPage();
    }

    @SuppressWarnings("unchecked")
    protected SplashFragmentActivity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<SplashFragmentActivity> launcher = (Class<SplashFragmentActivity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, intent).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main thread's tasks, until the condition holds or the time is out. */
    protected static boolean eventually(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            if (condition.call()) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The classes of the services started since the last call. */
    protected static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }

    protected static WeexFragment top() {
        return MWXNavigatorFragmentModule.fragmentStack.peek();
    }

    protected static WXSDKInstance instance() {
        return top().mInstance;
    }

    /** weex.requireModule(module)[method](args...) from the page on top. */
    protected static Object call(String module, String method, Object... args) throws Exception {
        return callFrom(instance(), module, method, args);
    }

    /** weex.requireModule(module)[method](args...) from the given page. */
    protected static Object callFrom(WXSDKInstance page, String module, String method, Object... args) throws Exception {
        return WXModuleManager.callModuleMethod(page.getInstanceId(), module, method, new JSONArray(Arrays.asList(args)));
    }

    /** navigatorAndroid.push({url}) from the page on top, run through. */
    protected static Answers push(String url) throws Exception {
        Answers answers = new Answers();
        call("navigatorAndroid", "push", "{\"url\":\"" + url + "\"}", answers);
        idle();
        return answers;
    }

    /** An element of the registered type in the page on top, with its attributes set. */
    @SuppressWarnings("unchecked")
    protected static <T extends WXComponent> T component(String type, Object... props) throws Exception {
        WXComponent c = WXComponentFactory.newInstance(instance(), instance().getRootComponent(),
                new BasicComponentData(type + System.nanoTime(), type, "_root"));
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < props.length; i += 2) map.put((String) props[i], props[i + 1]);
        c.updateProperties(map);
        return (T) c;
    }

    /** A script-side callback that keeps what it was answered. */
    public static class Answers implements JSCallback, IWXStorageAdapter.OnResultReceivedListener {
        public final List<Object> values = new ArrayList<>();
        /** Answers after an invoke, which the engine would drop: invoke releases the callback. */
        public int late;
        private boolean released;

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (released) late++;
            values.add(data);
        }

        @Override
        public void onReceived(Map<String, Object> data) {
            values.add(data);
        }

        public Map<?, ?> map() {
            return (Map<?, ?>) last();
        }

        public Object last() {
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }
    }
}
