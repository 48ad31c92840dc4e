package com.quatanor.yyf.extend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quatanor.yyf.WXApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a bitmap from the app's assets (file://assets/...), a local file, or http(s).
 */
public class ImageAdapter {
    private static final String ASSETS_PREFIX = "file://assets/";

    /**
     * Returns null when the url is empty or the image cannot be read or decoded.
     */
    public static Bitmap getImage(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        InputStream in = null;
        try {
            if (url.startsWith(ASSETS_PREFIX)) {
                in = WXApplication.getAppContext().getAssets().open(url.substring(ASSETS_PREFIX.length()));
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // This is a blocking network read, so callers such as the engine image adapter run
                // it on a worker thread.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                in = conn.getInputStream();
            } else {
                // decodeFile opens and closes the file itself, so no stream is left for the
                // finally block. It returns null for a missing or undecodable file.
                return BitmapFactory.decodeFile(url.replaceFirst("^file://", ""));
            }
            // Decodes from the asset or network stream, which the finally block then closes.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            System.out.println("ImageAdapter.getImage failed:" + url + ":" + e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
