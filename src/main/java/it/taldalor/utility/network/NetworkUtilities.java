package it.taldalor.utility.network;

import android.content.Context;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkUtilities {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Map<String, OkHttpClient> userAgentClients = new HashMap<>();
    private static Picasso coverPicasso;

    /**
     * One client per package name, sending "http.agent packageName" as User-Agent.
     */
    public static synchronized OkHttpClient getUserAgentClient(String packageName) {
        OkHttpClient c = userAgentClients.get(packageName);
        if (c == null) {
            c = client.newBuilder()
                    .addInterceptor(new UserAgentInterceptor(System.getProperty("http.agent") + " " + packageName))
                    .build();
            userAgentClients.put(packageName, c);
        }
        return c;
    }

    /**
     * One Picasso for the issue covers, built on first use, loading through the user-agent client
     * of the app's package.
     */
    public static synchronized Picasso getCoverPicasso(Context context) {
        if (coverPicasso == null)
            coverPicasso = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(getUserAgentClient(context.getPackageName())))
                    .build();
        return coverPicasso;
    }

    /**
     * Blocking POST with an empty body. Returns the reply body, or null when the status is not 2xx.
     */
    public static String post(String url) throws IOException {
        Request request = new Request.Builder().url(url).post(RequestBody.create(null, new byte[0])).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        }
    }
}
