// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.ArrayList;
import java.util.List;

/** An element holding others; their host views go into getRealView. */
public class WXVContainer<T extends ViewGroup> extends WXComponent<T> {
    private final List<WXComponent> children = new ArrayList<>();

    public WXVContainer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T initComponentHostView(Context context) {
        return (T) new FrameLayout(context);
    }

    public ViewGroup getRealView() {
        return getHostView();
    }

    public void addChild(WXComponent child) {
        children.add(child);
        getRealView().addView(child.getHostView());
    }

    public List<WXComponent> getChildren() {
        return children;
    }
}
