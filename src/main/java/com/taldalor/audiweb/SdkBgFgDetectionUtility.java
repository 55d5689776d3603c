/*
 * Tells the Nielsen launch-measurement manager when the app as a whole enters the foreground or
 * background. handleSdkLifecycleEvents registers one activity lifecycle callback on the
 * application that counts started activities: the first start reports foreground, and the stop
 * that brings the count back to zero reports background. Nothing is registered before API 14 or
 * without an application.
 */
package com.taldalor.audiweb;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.nielsen.app.sdk.AppLaunchMeasurementManager;

public class SdkBgFgDetectionUtility
{
    private Application app;

    public SdkBgFgDetectionUtility(Application app)
    {
        this.app = app;
    }

    // Calls AppLaunchMeasurementManager appInForeground and appInBackground to notify AppSdk when app is launched and when it is closed.

    public void handleSdkLifecycleEvents()
    {
        // API level 14 for Ice Cream Sandwich release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && app != null)
        {
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
            {
                // Number of activities currently started; when one activity opens another, the new
                // one starts before the old one stops, so the count stays above zero and no
                // background report is sent.
                private int startedCount = 0;

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState)
                {
                }

                @Override
                public void onActivityDestroyed(Activity activity)
                {
                }

                @Override
                public void onActivityPaused(Activity activity)
                {
                }

                @Override
                public void onActivityResumed(Activity activity)
                {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState)
                {
                }

                @Override
                public void onActivityStarted(Activity activity)
                {
                    // Example: A starts (0 to 1, foreground reported), B starts (2), A stops (1),
                    // B stops (0, background reported).
                    if (startedCount == 0)
                    {
                        AppLaunchMeasurementManager.appInForeground(app.getApplicationContext());
                        Log.d("SdkBgFgDetectionUtility", "App running in foreground");
                        startedCount++;
                    }
                    else if (startedCount > 0)
                    {
                        startedCount++;
                    }
                }

                @Override
                public void onActivityStopped(Activity activity)
                {
                    // Decrements before comparing, so the background report fires on the stop that
                    // takes the count from 1 to 0.
                    if (--startedCount == 0)
                    {
                        AppLaunchMeasurementManager.appInBackground(app.getApplicationContext());
                        Log.d("SdkBgFgDetectionUtility", "App going to background");
                    }
                }
            });
        }
        else
        {
            Log.w("SdkBgFgDetectionUtility", "Cannot detect background/foreground states automatically as the android version is below ICS(API Level 14)");
        }
    }
}
