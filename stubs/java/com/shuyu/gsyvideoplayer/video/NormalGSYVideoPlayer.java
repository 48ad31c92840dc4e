// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), a video player that no reachable registry serves: no video decodes here.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class NormalGSYVideoPlayer extends GSYBaseVideoPlayer {
    public NormalGSYVideoPlayer(Context context) {
        super(context);
    }
}
