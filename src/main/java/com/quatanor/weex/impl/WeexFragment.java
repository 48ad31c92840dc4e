/*
 * Fragment form of a Weex page, carrying per-page flags that callers set directly. The copy
 * constructor clones those flags and the url into a new instance. When isVideo is set, the shared
 * GSYVideoManager is resumed and paused along with this fragment. notifyKeyboardEvent sends each
 * new keyboard height to the page as keyboardEvent.
 */
package com.quatanor.weex.impl;

import android.annotation.SuppressLint;
import android.util.Log;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.quatanor.yyf.AbsWeexFragment;
import com.quatanor.yyf.SplashFragmentActivity;

import java.util.HashMap;
import java.util.Map;

public class WeexFragment extends AbsWeexFragment {

    public boolean isTmp,homePage,touchEvent,isVideo;

    public WeexFragment(){

    }
    /**
     * Lint flags non-default fragment constructors because the system recreates fragments with the
     * no-arg one. A recreated fragment would therefore get none of these copied values.
     */
    @SuppressLint("ValidFragment")
    public WeexFragment(WeexFragment m){
        super();
        this.isTmp=m.isTmp;
        this.touchEvent=m.touchEvent;
        this.homePage=m.homePage;
        this.isVideo = m.isVideo;
        setUrl(m.getUrl());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.isVideo) {
            System.out.println("try GSYVideoManager.onResume:" + getUrl());
            // Any fullscreen player on the main activity is closed before playback resumes.
            // Failures are only logged, so the fragment still resumes.
            try {
                // 先尝试退出全屏
                MPlayer.backFromFullscreen(SplashFragmentActivity.mainActivity, true);
                GSYVideoManager.onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.isVideo) {
            System.out.println("try GSYVideoManager.onPause:" + getUrl());
            try {
                GSYVideoManager.onPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Last height sent, starting at -1 so the first call always fires.
     */
    private int lastHeight = -1;
    public void notifyKeyboardEvent(int heightDiff){

        // Repeated heights are dropped. If firing throws, lastHeight keeps its old value, so the
        // same height is tried again on the next call.
        if (lastHeight == heightDiff) {
            return;
        }

        try {
            Log.d("Keyboard Size", "Size: " + heightDiff);
            Map<String, Object> props = new HashMap<>();
            props.put("keyboard_height",heightDiff);
            mInstance.fireGlobalEventCallback("keyboardEvent",props);

            if(lastHeight!=heightDiff){
                lastHeight=heightDiff;
            }


        }catch (Exception e){
            e.printStackTrace();
        }

    }

}
