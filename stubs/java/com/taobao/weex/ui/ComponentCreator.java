// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.ui;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

public interface ComponentCreator {
    WXComponent createInstance(Class<? extends WXComponent> type, WXSDKInstance instance, WXVContainer parent,
                               BasicComponentData data) throws ReflectiveOperationException;
}
