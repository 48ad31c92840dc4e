// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), a video player that no reachable registry serves: no video decodes here.
package com.shuyu.gsyvideoplayer.listener;

public interface GSYVideoProgressListener {
    void onProgress(int progress, int secProgress, int currentPosition, int duration);
}
