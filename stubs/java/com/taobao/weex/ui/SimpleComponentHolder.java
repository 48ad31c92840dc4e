// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.ui;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

/** A registered component class and the creator that builds it. */
public class SimpleComponentHolder {
    private final Class<? extends WXComponent> clazz;
    private final ComponentCreator creator;

    public SimpleComponentHolder(Class<? extends WXComponent> clazz) {
        this(clazz, new ClazzComponentCreator());
    }

    public SimpleComponentHolder(Class<? extends WXComponent> clazz, ComponentCreator creator) {
        this.clazz = clazz;
        this.creator = creator;
    }

    public WXComponent createInstance(WXSDKInstance instance, WXVContainer parent, BasicComponentData data)
            throws ReflectiveOperationException {
        return creator.createInstance(clazz, instance, parent, data);
    }

    /** Builds the class through its (instance, parent, data) or (instance, parent, isLazy, data) constructor. */
    public static class ClazzComponentCreator implements ComponentCreator {
        @Override
        public WXComponent createInstance(Class<? extends WXComponent> type, WXSDKInstance instance, WXVContainer parent,
                                          BasicComponentData data) throws ReflectiveOperationException {
            try {
                return type.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                        .newInstance(instance, parent, data);
            } catch (NoSuchMethodException e) {
                return type.getConstructor(WXSDKInstance.class, WXVContainer.class, boolean.class, BasicComponentData.class)
                        .newInstance(instance, parent, false, data);
            }
        }
    }
}
