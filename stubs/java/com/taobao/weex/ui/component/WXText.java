// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.text.Layout;
import android.widget.TextView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.SimpleComponentHolder;
import com.taobao.weex.ui.action.BasicComponentData;

/** A text element; the engine hands it its laid-out text as the extra. */
public class WXText extends WXComponent<TextView> {
    public WXText(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected TextView initComponentHostView(Context context) {
        return new TextView(context);
    }

    @Override
    public void updateExtra(Object extra) {
        if (extra instanceof Layout) {
            getHostView().setText(((Layout) extra).getText());
        }
    }

    public static class Creator extends SimpleComponentHolder.ClazzComponentCreator {
    }
}
