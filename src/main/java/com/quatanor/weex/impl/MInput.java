/*
 * Extends the stock Weex input with two script-callable methods that set the text of its host
 * view: emptyInput clears it, and setInputVal replaces it with the given string.
 */
package com.quatanor.weex.impl;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXInput;
import com.taobao.weex.ui.component.WXVContainer;

public class MInput extends WXInput {

    public MInput(WXSDKInstance instance, WXVContainer wxvContainer, boolean isLazy, BasicComponentData basicComponentData) {
        super(instance, wxvContainer, isLazy, basicComponentData);
    }

    @JSMethod
    public void emptyInput(){
        this.getHostView().setText("");
    }
    @JSMethod
    public void setInputVal(String v){
        this.getHostView().setText(v);
    }
}
