/*
 * Base activity that hosts one Weex page. loadUrl creates a WXSDKInstance and renders the URL
 * asynchronously, and onViewCreated puts the rendered view into mContainer, replacing whatever was
 * there. The lifecycle overrides forward resume, destroy and activity results to the current
 * instance, so modules such as the picker and scanner get their results.
 */
package com.quatanor.yyf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;

/**
 * Activity that renders one weex page into mContainer. Subclasses set mContainer before loadUrl.
 */
public abstract class AbsWeexActivity extends Activity implements IWXRenderListener {
    protected ViewGroup mContainer;
    protected WXSDKInstance mInstance;
    private String mUrl;

    protected void loadUrl(String url) {
        mUrl = url;
        // Loading again destroys the previous instance first, so only one page instance stays
        // alive.
        if (mInstance != null) {
            mInstance.onActivityDestroy();
        }
        mInstance = new WXSDKInstance(this);
        mInstance.registerRenderListener(this);
        // The package name is passed as the page name, with no options or JSON data.
        mInstance.renderByUrl(getPackageName(), url, null, null, WXRenderStrategy.APPEND_ASYNC);
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // Clearing first keeps a reload from stacking a second page view over the old one.
        mContainer.removeAllViews();
        mContainer.addView(view);
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mInstance != null) {
            mInstance.onActivityResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mInstance != null) {
            mInstance.onActivityDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mInstance != null) {
            // Forwarding reaches the onActivityResult of the instance's modules, such as
            // ImageCropPickerModule2 and QRCodeModule.
            mInstance.onActivityResult(requestCode, resultCode, data);
        }
    }
}
