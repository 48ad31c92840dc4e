package com.quatanor.yyf.extend;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine's image adapter: loads the image off the main thread with ImageAdapter.getImage and
 * sets it on the view on the main thread.
 */
public class ImageAdapter2 implements IWXImgLoaderAdapter {
    private static final ExecutorService loader = Executors.newFixedThreadPool(2);

    @Override
    public void setImage(final String url, final ImageView view) {
        if (view == null) {
            return;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = ImageAdapter.getImage(url);
                WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(bmp);
                    }
                }, 0);
            }
        });
    }
}
