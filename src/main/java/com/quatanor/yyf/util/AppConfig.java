package com.quatanor.yyf.util;

import android.content.Context;

import com.quatanor.yyf.R;

/**
 * App settings read from resources at start: the URL of the page the launcher opens first.
 */
public class AppConfig {
    private static String launchUrl;

    public static void init(Context context) {
        launchUrl = context.getString(R.string.launch_url);
    }

    public static String getLaunchUrl() {
        return launchUrl;
    }
}
