// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One rendered page. renderByUrl hands the render listener a plain root container in place of the
 * page's views; the modules made for this page and its components get the activity and permission
 * results passed to it. Events go to the listeners that the page's script side added.
 */
public class WXSDKInstance {
    private static final AtomicInteger ids = new AtomicInteger();
    static final Map<String, WXSDKInstance> instances = new ConcurrentHashMap<>();

    private final Context context;
    private final String instanceId = String.valueOf(ids.incrementAndGet());
    private IWXRenderListener renderListener;
    private WXVContainer rootComponent;
    private final Map<String, WXModule> modules = new ConcurrentHashMap<>();
    private final Map<String, List<JSCallback>> eventListeners = new ConcurrentHashMap<>();

    public WXSDKInstance(Context context) {
        this.context = context;
        instances.put(instanceId, this);
    }

    public static WXSDKInstance getInstance(String instanceId) {
        return instances.get(instanceId);
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public WXVContainer getRootComponent() {
        return rootComponent;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        renderListener = listener;
    }

    /**
     * The url, options, init data and strategy are ignored. Weex loads and runs the script at the
     * url, but this stub renders the same empty root div for every page.
     */
    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        rootComponent = new WXVContainer(this, null, new BasicComponentData("_root", "div", null));
        rootComponent.createView();
        if (renderListener != null) {
            renderListener.onViewCreated(this, rootComponent.getHostView());
            renderListener.onRenderSuccess(this, getWeexWidth(), getWeexHeight());
        }
    }

    public int getWeexWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public int getWeexHeight() {
        return getDisplayMetrics().heightPixels;
    }

    private DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    /** The module of this name made for this page, made from its registered class on first use. */
    public WXModule getModule(String name) throws ReflectiveOperationException {
        WXModule module = modules.get(name);
        if (module == null) {
            Class<? extends WXModule> clazz = WXSDKEngine.modules.get(name);
            if (clazz == null) throw new ClassNotFoundException("no module registered as " + name);
            module = clazz.getDeclaredConstructor().newInstance();
            module.mWXSDKInstance = this;
            modules.put(name, module);
        }
        return module;
    }

    /** The page's script side listening to a global or component event. */
    public void addEventListener(String eventName, JSCallback callback) {
        List<JSCallback> list = eventListeners.get(eventName);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            eventListeners.put(eventName, list);
        }
        list.add(callback);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        List<JSCallback> list = eventListeners.get(eventName);
        if (list == null) return;
        for (JSCallback callback : list) {
            callback.invokeAndKeepAlive(params);
        }
    }

    /**
     * elementRef is ignored here and the data goes to the listeners of the global event named by
     * type, where Weex sends it to that element's handler in the page script.
     */
    public void fireEvent(String elementRef, String type, Map<String, Object> data) {
        fireGlobalEventCallback(type, data);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
        for (WXComponent component : components()) {
            component.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXModule module : modules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResume() {
        for (WXComponent component : components()) {
            component.onActivityResume();
        }
    }

    public void onActivityDestroy() {
        for (WXComponent component : components()) {
            component.destroy();
        }
        modules.clear();
        instances.remove(instanceId);
    }

    /** The page's components, the root first. */
    private List<WXComponent> components() {
        return allComponents(rootComponent, new ArrayList<WXComponent>());
    }

    private static List<WXComponent> allComponents(WXComponent component, List<WXComponent> out) {
        if (component == null) return out;
        out.add(component);
        if (component instanceof WXVContainer) {
            for (Object child : ((WXVContainer<?>) component).getChildren()) {
                allComponents((WXComponent) child, out);
            }
        }
        return out;
    }
}
