// Stand-in for the JPush client (cn.jpush.android.api), a push service that no reachable registry serves.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/** Registers the device for push at init; the registration id exists only after that. */
public class JPushInterface {
    private static boolean debugMode;
    private static String registrationId;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void init(Context context) {
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        if (debugMode) Log.d("JPush", "registered as " + registrationId);
    }

    public static synchronized String getRegistrationID(Context context) {
        return registrationId;
    }
}
