/*
 * Base fragment hosting one Weex page in a FrameLayout that it creates itself. setUrl has to come
 * before the view is created, because onCreateView builds a new WXSDKInstance and renders mUrl at
 * that point. onViewCreated swaps the rendered view into the frame. Lifecycle, activity-result and
 * permission callbacks are forwarded to the instance, and noticeRefresh lets the host tell a shown
 * page to reload through a global event.
 */
package com.quatanor.yyf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment that renders the weex page at getUrl() into its view.
 */
public abstract class AbsWeexFragment extends Fragment implements IWXRenderListener {
    /**
     * Null until onCreateView runs, which is why every forwarder checks it first.
     */
    protected WXSDKInstance mInstance;
    private FrameLayout mContainer;
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = new FrameLayout(getActivity());
        // Each view creation makes a new instance and renders again, so a recreated view starts
        // the page from scratch.
        mInstance = new WXSDKInstance(getActivity());
        mInstance.registerRenderListener(this);
        mInstance.renderByUrl(getActivity().getPackageName(), mUrl, null, null, WXRenderStrategy.APPEND_ASYNC);
        return mContainer;
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // Removing the old views first keeps exactly one page view in the frame.
        mContainer.removeAllViews();
        mContainer.addView(view);
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
    }

    /**
     * Tells the page to reload its data, as WeexActivity does on a new intent. A page not yet
     * rendered loads fresh data anyway.
     */
    public void noticeRefresh() {
        if (mInstance == null) {
            return;
        }
        Map<String, Object> props = new HashMap<>();
        props.put("status", 1);
        props.put("url", mUrl);
        // The page receives refreshData with status 1 and its URL, and decides for itself what to
        // reload.
        mInstance.fireGlobalEventCallback("refreshData", props);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mInstance != null) {
            mInstance.onActivityResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInstance != null) {
            mInstance.onActivityDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mInstance != null) {
            // The fragment only receives these results when its host forwards them, as
            // SplashFragmentActivity does for the top page.
            mInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mInstance != null) {
            // Permission results reach the modules that asked for them through the instance.
            mInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
