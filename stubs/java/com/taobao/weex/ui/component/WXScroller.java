// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

/** A scrolling container: the host is a ScrollView, its children go into the inner view. */
public class WXScroller extends WXVContainer<ViewGroup> {
    private FrameLayout innerView;

    public WXScroller(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected ViewGroup initComponentHostView(Context context) {
        ScrollView scrollView = new ScrollView(context);
        innerView = new FrameLayout(context);
        scrollView.addView(innerView);
        return scrollView;
    }

    @Override
    public ViewGroup getRealView() {
        return innerView;
    }
}
