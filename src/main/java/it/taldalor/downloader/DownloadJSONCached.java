package it.taldalor.downloader;

import android.content.Context;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Network first: each reply that parses is kept under url + params, and that copy is served only
 * when the network fails.
 */
public class DownloadJSONCached extends DownloadJSON {
    public DownloadJSONCached(Context ctx, String url, HashMap<String, String> params, Object parseTarget) {
        super(ctx, url, params, parseTarget);
    }

    private String key() {
        return url + new TreeMap<>(params);
    }

    @Override
    protected void replyParsed(String body) {
        CacheDownloader.write(context, key(), body);
    }

    @Override
    protected void connectionFailed() {
        String cached = CacheDownloader.read(context, key());
        if (cached == null)
            super.connectionFailed();
        else
            parse(cached, false);
    }
}
