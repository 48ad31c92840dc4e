// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXModuleManager;
import com.taobao.weex.ui.action.BasicComponentData;

import java.lang.reflect.Method;
import java.util.Map;

/** One element of a page, shown by its host view. */
public abstract class WXComponent<T extends View> {
    private final WXSDKInstance instance;
    private final BasicComponentData data;
    private T hostView;

    /**
     * The parent argument is dropped here, while Weex's WXComponent keeps it as the element's
     * parent.
     */
    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        this.instance = instance;
        this.data = basicComponentData;
    }

    /**
     * isLazy is ignored in this stub, whereas Weex records it so the component can report whether
     * it is lazy.
     */
    public WXComponent(WXSDKInstance instance, WXVContainer parent, boolean isLazy, BasicComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        hostView = initComponentHostView(getContext());
    }

    public T getHostView() {
        return hostView;
    }

    public Context getContext() {
        return instance.getContext();
    }

    public WXSDKInstance getInstance() {
        return instance;
    }

    public String getRef() {
        return data.mRef;
    }

    /** Sets each attribute through the setter that names it; attributes with no setter are left. */
    public void updateProperties(Map<String, Object> props) throws Exception {
        for (Method method : getClass().getMethods()) {
            WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
            if (prop != null && props.containsKey(prop.name())) {
                WXModuleManager.invokeMethod(this, method, new JSONArray().fluentAdd(props.get(prop.name())));
            }
        }
    }

    /** A page's call of this element's JSMethod. */
    public Object invoke(String method, JSONArray args) throws Exception {
        return WXModuleManager.invokeMethod(this, WXModuleManager.findJSMethod(getClass(), method), args);
    }

    public void fireEvent(String type, Map<String, Object> params) {
        instance.fireEvent(getRef(), type, params);
    }

    public void updateExtra(Object extra) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityResume() {
    }

    public boolean onActivityBack() {
        return false;
    }

    public void destroy() {
    }
}
