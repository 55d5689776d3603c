package it.taldalor.ilmessaggerofeed.sso;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.utility.UUIDHandler;

/**
 * The sign-in server's URLs and requests. The metering and receipt params are built as a query
 * string, which parseParams turns into the form fields.
 */
public class ConfigSSO {

    private static String base(Context ctx) {
        return ctx.getString(R.string.server_url) + "sso/";
    }

    public static HashMap<String, String> parseParams(String query) {
        HashMap<String, String> params = new HashMap<>();
        Uri uri = Uri.parse("?" + query);
        for (String name : uri.getQueryParameterNames())
            params.put(name, uri.getQueryParameter(name));
        return params;
    }

    private static Uri.Builder query(Context ctx) {
        return new Uri.Builder().appendQueryParameter("appid", ctx.getPackageName())
                .appendQueryParameter("deviceid", UUIDHandler.getDeviceId(ctx));
    }

    public static String getUrlLogin(Context ctx) {
        return base(ctx) + "login";
    }

    /**
     * Null user and password log in anonymously.
     */
    public static HashMap<String, String> getLoginParams(Context ctx, String user, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appid", ctx.getPackageName());
        params.put("deviceid", UUIDHandler.getDeviceId(ctx));
        params.put("user", user);
        params.put("password", password);
        return params;
    }

    public static String getUrlMetering(Context ctx) {
        return base(ctx) + "metering";
    }

    /**
     * action: "GET" asks whether the article may be read, "SET" spends a free read on it.
     */
    public static String getMeteringParams(Context ctx, String action, String userId, String articleId) {
        return query(ctx).appendQueryParameter("action", action).appendQueryParameter("user", userId)
                .appendQueryParameter("article", articleId).build().getEncodedQuery();
    }

    public static String getAcquistaAbbonamento(Context ctx) {
        return base(ctx) + "receipt";
    }

    public static String getAcquistaAbbonamentoParams(Context ctx, String dataSignature, String purchaseData) {
        return query(ctx).appendQueryParameter("signature", dataSignature).appendQueryParameter("purchase", purchaseData)
                .build().getEncodedQuery();
    }
}
