// Stand-in for the Nielsen App SDK's AppLaunchMeasurementManager, not served by any registry: it logs.
package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

public final class AppLaunchMeasurementManager {
    public static void appInForeground(Context context) {
        Log.i("AppSdk", "app in foreground");
    }

    public static void appInBackground(Context context) {
        Log.i("AppSdk", "app in background");
    }
}
