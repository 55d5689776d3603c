// Stand-in for the Nielsen App SDK's AppSdk, not served by any registry. It sends nothing: it keeps
// the calls it gets in CALLS (oldest first) and reports the startup event 2001 once on the main thread.
package com.nielsen.app.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppSdk {
    public static final int EVENT_STARTUP = 2001;
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());
    private final JSONObject config;

    public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
        this.config = config;
        new Handler(Looper.getMainLooper()).post(() ->
                notifier.onAppSdkEvent(System.currentTimeMillis() / 1000, EVENT_STARTUP, "AppSdk started"));
    }

    public void loadMetadata(JSONObject metadata) {
        CALLS.add("loadMetadata " + metadata);
    }

    public void play(JSONObject channel) {
        CALLS.add("play " + channel);
    }

    public void setPlayheadPosition(long position) {
        CALLS.add("setPlayheadPosition " + position);
    }

    public void end() {
        CALLS.add("end");
    }

    public void stop() {
        CALLS.add("stop");
    }

    public String userOptOutURLString() {
        return "https://optout.invalid/" + config.optString("sfcode") + "?appid=" + config.optString("appid");
    }
}
