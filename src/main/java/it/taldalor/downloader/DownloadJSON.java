/*
 * start enqueues one POST on the shared OkHttp client. A network failure or non-2xx reply goes to
 * connectionFailed and any body goes to parse. Both paths end in a runnable posted to the main
 * looper that calls the parser. The parser is read at delivery time, so it may be set before or
 * after start. replyParsed and connectionFailed are the hooks a subclass overrides, as the cached
 * variant does to save good replies and to fall back to them.
 */
package it.taldalor.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.utility.DSLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * POSTs the params as form fields and parses the reply with Gson into the class of the parse
 * target. Both callbacks arrive on the main thread, and none after onDestroy.
 */
public class DownloadJSON {
    private static final String TAG = "DownloadJSON";
    /**
     * Static, so every instance shares one client and with it OkHttp's connection pool and
     * dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final Context context;
    protected final String url;
    protected final HashMap<String, String> params;
    private final Class<?> targetClass;
    /**
     * Both this and destroyed are read inside runnables posted to the main thread and may be
     * written from another thread, hence volatile.
     */
    private volatile IParser iParser;
    private volatile boolean destroyed = false;
    private Call call;

    public DownloadJSON(Context ctx, String url, HashMap<String, String> params, Object parseTarget) {
        this.context = ctx.getApplicationContext();
        this.url = url;
        this.params = params;
        // Only the class is kept: Gson builds a fresh object of it, and parseTarget itself is
        // never filled.
        this.targetClass = parseTarget.getClass();
    }

    public void setiParser(IParser iParser) {
        this.iParser = iParser;
    }

    public void start() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A null value drops the field from the form rather than sending it empty; for
            // example, a themes request with chosen null sends no chosen field.
            if (param.getValue() != null)
                form.add(param.getKey(), param.getValue());
        }
        call = client.newCall(new Request.Builder().url(url).post(form.build()).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                DSLog.w(TAG, url + ": " + e);
                connectionFailed();
            }

            @Override
            public void onResponse(Call c, Response response) {
                String body;
                try {
                    // A non-2xx status counts like a network failure, so parseError reports true
                    // for it too.
                    body = response.isSuccessful() ? response.body().string() : null;
                } catch (IOException e) {
                    body = null;
                } finally {
                    // Closing in finally releases the connection whether reading the body worked
                    // or threw.
                    response.close();
                }
                if (body == null)
                    connectionFailed();
                else
                    parse(body, true);
            }
        });
    }

    public void onDestroy() {
        destroyed = true;
        iParser = null;
        // call is null when start never ran. Cancelling makes OkHttp report a failure, but the
        // destroyed flag stops it from reaching the parser.
        if (call != null)
            call.cancel();
    }

    /**
     * Parses a body on the calling thread and delivers the result; fresh replies that parse are
     * handed to replyParsed.
     */
    protected void parse(String body, boolean fresh) {
        Object result;
        try {
            // Gson returns null for an empty body and throws on malformed JSON; both end as
            // parseError(false).
            result = new Gson().fromJson(body, targetClass);
        } catch (RuntimeException e) {
            DSLog.w(TAG, url + ": " + e);
            result = null;
        }
        if (result == null) {
            deliverError(false);
            return;
        }
        // This runs on the thread that called parse, which is OkHttp's callback thread for network
        // replies, before the result is posted. Cached replies pass fresh as false, so they are
        // not written back.
        if (fresh)
            replyParsed(body);
        final Object parsed = result;
        mainHandler.post(() -> {
            // The parser is read once, so the null check and the call use the same parser even if
            // it is cleared in between.
            IParser parser = iParser;
            if (!destroyed && parser != null)
                parser.parseCompleted(parsed);
        });
    }

    protected void replyParsed(String body) {
    }

    protected void connectionFailed() {
        deliverError(true);
    }

    protected void deliverError(boolean connectionError) {
        mainHandler.post(() -> {
            IParser parser = iParser;
            if (!destroyed && parser != null)
                parser.parseError(connectionError);
        });
    }
}
