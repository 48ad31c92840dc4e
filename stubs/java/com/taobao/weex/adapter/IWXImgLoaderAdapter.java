// Stand-in for the Weex engine (com.taobao.weex), which no reachable registry serves: no JavaScript runs.
package com.taobao.weex.adapter;

import android.widget.ImageView;

/** Loads the image at url into view for the engine's image elements. */
public interface IWXImgLoaderAdapter {
    void setImage(String url, ImageView view);
}
