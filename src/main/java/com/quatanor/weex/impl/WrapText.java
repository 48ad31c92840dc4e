/*
 * Weex text component that acts as WXText, except that a Layout passed to updateExtra also has its
 * text printed to standard output.
 */
package com.quatanor.weex.impl;

import android.text.Layout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXText;
import com.taobao.weex.ui.component.WXVContainer;

public class WrapText extends WXText{


    public WrapText(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance,parent,basicComponentData);
    }
    @Override
    public void updateExtra(Object extra) {
        super.updateExtra(extra);
        // Other extra types are handled only by the base class.
        if(extra instanceof Layout){
            String txt=((Layout) extra).getText().toString();
            System.out.println("--WrapText:updateExtra:"+txt);
        }
    }
}
