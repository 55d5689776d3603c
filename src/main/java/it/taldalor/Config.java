package it.taldalor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.gartetro.iab.GartetroCMP;

import java.util.HashMap;

import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.sso.ResponseLoginSSO;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utilities;

/**
 * The server's URLs and the form fields of each request. Every URL starts from the string
 * resource server_url, which ends in "/".
 */
public class Config {

    private static String base(Context ctx) {
        return ctx.getString(R.string.server_url);
    }

    /**
     * The fields every request carries to tell the app and the device.
     */
    private static HashMap<String, String> deviceParams(Context ctx) {
        HashMap<String, String> params = new HashMap<>();
        params.put("appid", ctx.getPackageName());
        params.put("appversion", Utilities.getAppVersion(ctx));
        params.put("deviceplatform", "android");
        params.put("deviceid", UUIDHandler.getDeviceId(ctx));
        params.put("devicetype", Utilities.isNormalScreen(ctx) ? "MOBILE" : "TABLET");
        return params;
    }

    /**
     * Whose choices and reads the server keeps: the logged-in user, else this device.
     */
    public static String getUserId(Context ctx) {
        ResponseLoginSSO login = DSApplication.getInstance().getResponseLoginSSO();
        return login != null && login.getUsername() != null ? login.getUsername() : UUIDHandler.getDeviceId(ctx);
    }

    public static String getUrlMenu(Context ctx) {
        return base(ctx) + "menu";
    }

    public static HashMap<String, String> getParamsMenu(Context ctx) {
        return deviceParams(ctx);
    }

    public static String getUrlServices(Context ctx) {
        return base(ctx) + "services";
    }

    public static HashMap<String, String> getParamsServices(Context ctx) {
        return deviceParams(ctx);
    }

    public static String getUrlFeed(Context ctx) {
        return base(ctx) + "feed";
    }

    public static HashMap<String, String> getParamsFeedRead(Context ctx, String action, String feedType) {
        HashMap<String, String> params = deviceParams(ctx);
        params.put("action", action);
        params.put("feedtype", feedType);
        params.put("user", getUserId(ctx));
        return params;
    }

    /**
     * menu "0": section is a box name; "1": section is a menu action.
     */
    public static HashMap<String, String> getParamsFeedRead(Context ctx, String section, String feedType, String menu) {
        HashMap<String, String> params = getParamsFeedRead(ctx, section, feedType);
        params.put("menu", menu);
        return params;
    }

    /**
     * Asks the feed service for the web page of a menu action.
     */
    public static HashMap<String, String> getParamsFeedService(Context ctx, String action) {
        HashMap<String, String> params = deviceParams(ctx);
        params.put("action", action);
        params.put("service", "url");
        return params;
    }

    /**
     * Asks the feed service for one article by its id.
     */
    public static HashMap<String, String> getParamsArticle(Context ctx, String articleId) {
        HashMap<String, String> params = deviceParams(ctx);
        params.put("article", articleId);
        return params;
    }

    public static String getUrlTemi(Context ctx) {
        return base(ctx) + "themes";
    }

    /**
     * chosen: the ids of the themes the user picks, comma separated; null only reads them.
     */
    public static HashMap<String, String> getParamsTemi(Context ctx, String user, String chosen) {
        HashMap<String, String> params = deviceParams(ctx);
        params.put("user", user);
        params.put("chosen", chosen);
        return params;
    }

    public static String getUrlApnsRegister(Context ctx) {
        return base(ctx) + "push/register";
    }

    public static HashMap<String, String> getParamsPushRegister(Context ctx, String token) {
        HashMap<String, String> params = deviceParams(ctx);
        params.put("token", token);
        return params;
    }

    public static String getUrlNewsstand(Context ctx) {
        return base(ctx) + "newsstand";
    }

    public static String getUrlArchive(Context ctx) {
        return base(ctx) + "archive";
    }

    public static HashMap<String, String> getParamsNewsstand(Context ctx) {
        return deviceParams(ctx);
    }

    public static String getUrlEdicolaTablet(Context ctx) {
        return base(ctx) + "edicola_tablet.html";
    }

    /**
     * The base that the newsstand's cover paths are relative to.
     */
    public static String getUrlDeploy(Context ctx) {
        return base(ctx);
    }

    /**
     * The base that an issue's file paths are relative to.
     */
    public static String getUrlDeployTimone(Context ctx) {
        return base(ctx) + "issues/";
    }

    public static String getNewUrlGetTimone(Context ctx) {
        return getUrlDeployTimone(ctx) + "@NEWSPAPER/@EDITION/@ISSUE/timone.json?devicemodel=@DEVICEMODEL&appid=@APPID"
                + "&devicetype=@DEVICETYPE&deviceid=@DEVICEID&appversion=@APPVERSION&environment=@ENVIRONMENT";
    }

    public static String getNewUrlHydra(Context ctx) {
        return base(ctx) + "hydra/";
    }

    public static String getSecretPdf(Context ctx) {
        return ctx.getString(R.string.pdf_secret);
    }

    /**
     * AdMob's extras: non-personalised ads unless the consent allows personalised ones.
     */
    public static Bundle getADVBundle() {
        Bundle extras = new Bundle();
        if (!GartetroCMP.isGooglePersonalized())
            extras.putString("npa", "1");
        return extras;
    }
}
