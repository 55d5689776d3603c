/*
 * Reports app usage to the Nielsen AppSdk through one shared instance obtained from getInstance.
 * initService must run first: it reads the app id resource, disables every later call when that id
 * is empty, and otherwise builds the SDK configuration and creates the AppSdk with this object as
 * its event listener. Page views go through staticLoadMetaData; video tracking expects
 * videoLoadMetaData to describe the content, then videoPlay, videoPlayPosition updates, and
 * videoStop or videoEnd. SDK events arrive in onAppSdkEvent, which caches the user opt-out URL
 * once startup is reported.
 */
package com.taldalor.audiweb;

import android.content.Context;
import android.util.Log;

import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AudiwebHandler implements IAppNotifier
{
    private static final String TAG = "AUDIWEB";

    public static final String APERTURA_APP = "Apertura_app";
    public static final String APERTURA_FEED = "Apertura tutte le sezioni (solo feed)";
    public static final String APERTURA_EDICOLA_TAB = "Apertura edicola tab";
    public static final String APERTURA_EDICOLA_SMP = "Apertura edicola smart";
    public static final String APERTURA_WEBVIEW = "Apertura webview";
    public static final String APERTURA_ISSUE = "Apertura sfoglio (download issue)";
    public static final String APERTURA_GALLERY = "Apertura gallery (foto e video)";
    public static final String VIDEO_PLAYING = "Video playing";

    /**
     * Lazily created by getInstance; the constructor refuses to run once it is set.
     */
    private static AudiwebHandler ourInstance = null;
    private AppSdk mAppSdk;
    private Context context;
    /**
     * When true, initService registers with the test app id and adds the debug flag; otherwise the
     * production app id is used.
     */
    private boolean environment = false;
    /**
     * Starts true and is cleared only by initService when the app id string is empty; all tracking
     * methods do nothing while it is false.
     */
    private boolean enable = true;
    /**
     * Empty until the SDK reports startup, then holds the opt-out URL returned by the SDK.
     */
    private String optOutUrl = "";

    private AudiwebHandler()
    {
        if (ourInstance != null)
        {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static AudiwebHandler getInstance()
    {
        if (ourInstance == null)
        {
            ourInstance = new AudiwebHandler();
        }

        return ourInstance;
    }

    public void initService(Context context)
    {
        // An empty app id switches off tracking for the life of this instance; it returns before
        // the context is stored or the SDK is created.
        if(context.getString(R.string.nielsen_appid) == null || context.getString(R.string.nielsen_appid).equals(""))
        {
            enable = false;
            return;
        }

        try
        {
            // Kept so videoLoadMetaData can fall back to the app name when a video has no
            // description.
            this.context = context;
            JSONObject appSdkConfig;

            if(environment)
            {
                appSdkConfig = new JSONObject()
                        .put("appid", context.getString(R.string.nielsen_appid_test))
                        .put("appname", context.getString(R.string.app_name))
                        .put("appversion", "3.11")
                        .put("sfcode", "it")
                        .put("nol_devDebug", "DEBUG");
            }
            else
            {
                appSdkConfig = new JSONObject()
                        .put("appid", context.getString(R.string.nielsen_appid))
                        .put("appname", context.getString(R.string.app_name))
                        .put("appversion", "3.11")
                        .put("sfcode", "it");
            }
            // Passing this registers onAppSdkEvent as the receiver of SDK events.
            mAppSdk = new AppSdk(context, appSdkConfig, this);
        }
        catch (JSONException jsonErr)
        {
            Log.e(TAG, "Couldn\u2019t prepare JSONObject for appSdkConfig", jsonErr);
        }
    }

    public void staticLoadMetaData(String category, String page)
    {
        if(enable)
        {
            try
            {
                // Example: page "Prima Pagina" URL-encodes to "Prima+Pagina", so the section
                // becomes "Home_PrimaPagina_Android" with the plus removed, while the asset id
                // becomes "Prima_Pagina" with the plus turned into an underscore.
                String stringsection = "Home_" + URLEncoder.encode(page, "UTF-8").replace("+", "") + "_Android";
                JSONObject staticMetaData = new JSONObject()
                        .put("type", "static")
                        .put("assetid", URLEncoder.encode(page, "UTF-8").replace("+", "_"))
                        .put("section", stringsection);

                mAppSdk.loadMetadata(staticMetaData);
            }
            catch (JSONException | UnsupportedEncodingException jsonErr)
            {
                Log.e(TAG, "Couldn\u2019t prepare JSONObject for loadMetaData", jsonErr);
            }
        }
    }

    public void videoPlay(String codiceRedazionale)
    {
        if(enable)
        {
            try
            {
                JSONObject playData = new JSONObject()
                        .put("channelName", codiceRedazionale);

                mAppSdk.play(playData);
            }
            catch (JSONException jsonErr)
            {
                Log.e(TAG, "Couldn\u2019t prepare JSONObject for playData", jsonErr);
            }
        }
    }

    public void videoLoadMetaData(String idVideo, String videoUrl, String description, String title, long duration)
    {
        // Delegates with an empty airdate, which selects the fixed fallback airdate string.
        videoLoadMetaData(idVideo, videoUrl, description, title, duration, "");
    }

    public void videoLoadMetaData(String idVideo, String videoUrl, String description, String title, long duration, String airdate)
    {
        if(enable)
        {
            try
            {
                String formattedAirdate;

                // The input carries day, Italian month abbreviation and time but no year, so the
                // parsed date is moved into the current year. Example: "05 mar 14.30" becomes the
                // current year followed by "0305 14:30:00". A string that does not match throws
                // and is caught below, so no metadata is sent.
                if(!airdate.equals(""))
                {
                    SimpleDateFormat input = new SimpleDateFormat("dd MMM HH.mm", Locale.ITALY);
                    Date date = input.parse(airdate);
                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    c.setTime(date);
                    c.set(Calendar.YEAR, year);
                    date = c.getTime();
                    SimpleDateFormat output = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());
                    formattedAirdate = output.format(date);
                }
                else
                {
                    formattedAirdate = "19700101 00:00:00";
                }

                // Titles longer than 40 characters are cut to their first 40; null or empty
                // becomes an empty string.
                if(title != null && !title.equals(""))
                {
                    if (title.length() > 40)
                    {
                        title = title.substring(0, 40);
                    }
                }
                else
                {
                    title = "";
                }

                // Descriptions are cut to 25 characters, and a null or empty one is replaced by
                // the app name.
                if(description != null && !description.equals(""))
                {
                    if (description.length() > 25)
                    {
                        description = description.substring(0, 25);
                    }
                }
                else
                {
                    description = context.getString(R.string.app_name);
                }

                URI uri = new URI(videoUrl);
                String path = uri.getPath();
                // The path starts with a slash, so element 0 is empty and element 2 is the second
                // path segment; a path with fewer segments throws and is caught below.
                String[] splitted = path.split("/");

                // Removes every character other than ASCII letters, digits and hyphens. Example:
                // path "/media/clip-01.mp4" gives segment "clip-01.mp4" and asset id "clip-01mp4".
                Pattern special = Pattern.compile("([^0-9a-z-]*)", Pattern.CASE_INSENSITIVE);
                String replaced = special.matcher(splitted[2]).replaceAll("");

                JSONObject contentMetaData = new JSONObject()
                        .put("type", "content")
                        .put("assetid", replaced)
                        .put("program", description)
                        .put("title", title)
                        .put("length",  String.valueOf(duration))
                        .put("isfullepisode", "y")
                        .put("adloadtype", "2")
                        .put("airdate", formattedAirdate);

                mAppSdk.loadMetadata(contentMetaData);
            }
            catch (Exception me)
            {
                Log.e(TAG, "Couldn\u2019t prepare JSONObject for metaData", me);
            }
        }
    }

    public void videoPlayPosition(Long position)
    {
        if(enable)
        {
            // Playhead updates are skipped while the SDK instance has not been created.
            if (mAppSdk != null)
            {
                mAppSdk.setPlayheadPosition(position);
            }
        }
    }

    public void videoEnd()
    {
        if(enable)
        {
            mAppSdk.end();
        }
    }

    public void videoStop()
    {
        if(enable)
        {
            mAppSdk.stop();
        }
    }

    /**
     * Formats a duration in milliseconds as HH:MM:SS, or MM:SS when under an hour; hours wrap at
     * 24. Example: 3723000 ms is 3723 s, giving "01:02:03"; 65000 ms gives "01:05".
     */
    private String convertMillieToHMmSs(long millie)
    {
        long seconds = (millie / 1000);
        long second = seconds % 60;
        long minute = (seconds / 60) % 60;
        long hour = (seconds / (60 * 60)) % 24;

        if (hour > 0)
        {
            return String.format("%02d:%02d:%02d", hour, minute, second);
        }
        else
        {
            return String.format("%02d:%02d", minute, second);
        }
    }

    @Override
    public void onAppSdkEvent(long timestamp, int eventCode, String info)
    {
        Log.i("AppSdk", "Timestamp(" + timestamp + ") Code(" + eventCode + ") Description(" + info + ")");
        // Only the startup event fetches the opt-out URL, and only while none is cached. Once a non-empty
        // URL is stored, it is kept.
        if (eventCode == AppSdk.EVENT_STARTUP)
        {
            if(optOutUrl == null || optOutUrl.isEmpty())
            {
                if (mAppSdk != null)
                {
                    optOutUrl = mAppSdk.userOptOutURLString();
                }
            }
        }
        // Logs the cached URL after every event, including events other than startup.
        Log.d(TAG, optOutUrl);
    }
}
