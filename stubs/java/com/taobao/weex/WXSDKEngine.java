// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.adapter.IWXJSExceptionAdapter;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.SimpleComponentHolder;
import com.taobao.weex.ui.component.WXComponent;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Engine entry: keeps the init config, the custom options handed to pages, and the registered
 * module and component names.
 */
public class WXSDKEngine {
    static final Map<String, Class<? extends WXModule>> modules = new TreeMap<>();
    static final Map<String, SimpleComponentHolder> components = new TreeMap<>();
    static final Map<String, String> customOptions = new ConcurrentHashMap<>();
    static IWXJSExceptionAdapter jsExceptionAdapter;

    /**
     * This stub only stores the application and the config; the real engine also loads its
     * JavaScript framework and registers its built-in modules and components.
     */
    public static void initialize(Application application, InitConfig config) {
        WXEnvironment.sApplication = application;
        WXSDKManager.getInstance().config = config;
    }

    public static void registerModule(String name, Class<? extends WXModule> clazz) throws WXException {
        if (name == null || clazz == null) throw new WXException("module name or class is null");
        modules.put(name, clazz);
    }

    public static void registerComponent(String type, Class<? extends WXComponent> clazz) throws WXException {
        registerComponent(new SimpleComponentHolder(clazz), true, type);
    }

    public static void registerComponent(SimpleComponentHolder holder, boolean appendTree, String... names) throws WXException {
        if (holder == null || names.length == 0) throw new WXException("component holder or name is missing");
        for (String name : names) {
            components.put(name, holder);
        }
    }

    public static void addCustomOptions(String key, String value) {
        customOptions.put(key, value);
    }

    public static void setJSExcetptionAdapter(IWXJSExceptionAdapter adapter) {
        jsExceptionAdapter = adapter;
    }

    public static Map<String, Class<? extends WXModule>> getModules() {
        return modules;
    }

    public static Map<String, SimpleComponentHolder> getComponents() {
        return components;
    }

    public static Map<String, String> getCustomOptions() {
        return customOptions;
    }
}
