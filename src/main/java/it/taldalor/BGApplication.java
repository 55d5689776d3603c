package it.taldalor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Background detection: the app counts as gone to the background when, a short delay after the
 * last of its activities stopped, none of them has started again. The flag stays set until a
 * BGActivity resumes, so checks on either side of super.onStart() see it.
 */
public class BGApplication extends Application {
    private static final long BACKGROUND_DELAY_MS = 2000;
    private static BGApplication instance;
    private static int startedActivities = 0;
    private static boolean inBackground = false;
    private static Handler handler;
    private static final Runnable markBackground = () -> {
        if (startedActivities == 0) {
            inBackground = true;
            instance.onGoToBackground();
        }
    };

    public static BGApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startedActivities = 0;
        inBackground = false;
        handler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0)
                    startTimer(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static boolean wasInBackground(Activity activity) {
        return inBackground;
    }

    /**
     * (Re)starts the countdown after which the app counts as in the background, unless one of its
     * activities has started again by then.
     */
    public static void startTimer(Activity activity) {
        handler.removeCallbacks(markBackground);
        handler.postDelayed(markBackground, BACKGROUND_DELAY_MS);
    }

    /**
     * Called on the main thread once each time the app goes to the background.
     */
    protected void onGoToBackground() {
    }

    static void activityResumed() {
        handler.removeCallbacks(markBackground);
        inBackground = false;
    }
}
