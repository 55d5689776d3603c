/*
 * A Thread that the caller must start. run first asks the device for a connected network, then
 * sends a HEAD request to the deploy URL, and posts the boolean to the listener through the main
 * looper.
 */
package it.taldalor.utility.network;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import it.taldalor.Config;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks off the main thread that the app's server answers, then reports on the main thread.
 */
public class AsyncNetworkCheck extends Thread {
    public interface Listener {
        void onResult(boolean hasInternet);
    }

    /**
     * One client is shared by every check; it gives up after 5 s on connect or on read.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
    private final Activity activity;
    private final Listener listener;

    public AsyncNetworkCheck(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean reachable = false;
        if (CheckNetworkConnection.isNetworkAvailable(activity)) {
            Request request = new Request.Builder().url(Config.getUrlDeploy(activity)).head().build();
            // Any reply counts, even an error status; only an IOException, such as a timeout,
            // means unreachable.
            try (Response ignored = client.newCall(request).execute()) {
                reachable = true;
            } catch (IOException e) {
                reachable = false;
            }
        }
        final boolean result = reachable;
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(result));
    }
}
