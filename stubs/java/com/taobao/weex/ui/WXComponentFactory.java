// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.ui;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

/** Makes the element a page declares from the component registered under its type, inside parent. */
public class WXComponentFactory {
    public static WXComponent newInstance(WXSDKInstance instance, WXVContainer parent, BasicComponentData data)
            throws ReflectiveOperationException {
        SimpleComponentHolder holder = WXSDKEngine.getComponents().get(data.mComponentType);
        if (holder == null) throw new ClassNotFoundException("no component registered as " + data.mComponentType);
        WXComponent component = holder.createInstance(instance, parent, data);
        component.createView();
        parent.addChild(component);
        return component;
    }
}
