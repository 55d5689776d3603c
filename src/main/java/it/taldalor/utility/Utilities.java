/*
 * Stateless helpers over a Context: screen class and orientation policy, an indeterminate progress
 * dialog, resource and package lookups, connection type and screen size. releaseOrientation builds
 * on isNormalScreen. The two version getters share getPackageInfo, which turns a missing package
 * into null so that they fall back to an empty string or zero.
 */
package it.taldalor.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

public class Utilities {
    /**
     * True on a phone-size screen (smallest width under 600dp), false on a tablet.
     */
    public static boolean isNormalScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static void lockOrientationPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Phones stay locked in portrait; tablets rotate freely again.
     */
    public static void releaseOrientation(Activity activity) {
        // A tablet whose smallestScreenWidthDp is 600 is not under 600, so it gets UNSPECIFIED and
        // may rotate.
        activity.setRequestedOrientation(isNormalScreen(activity) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static ProgressDialog createProgressDialog(Context context, @StyleRes int style, @StringRes int message) {
        ProgressDialog dialog = new ProgressDialog(context, style);
        dialog.setMessage(context.getString(message));
        dialog.setIndeterminate(true);
        // Back and outside touches do not close it, so the caller must dismiss it; it is returned
        // without being shown.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The drawable named iconName, or -1 when there is none.
     */
    public static int getIcon(Context context, String iconName) {
        if (iconName == null)
            return -1;
        int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        // getIdentifier returns 0 for an unknown name; that becomes -1, so callers test one value
        // for both a null and an unknown name.
        return id == 0 ? -1 : id;
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return "NONE";
        // Any connected type other than Wi-Fi, Ethernet included, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public static float getScreenWidthDP(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels divided by density: 1080 px at density 2.625 gives about 411.4 dp.
        return dm.widthPixels / dm.density;
    }

    /**
     * Without the navigation bar.
     */
    public static float getScreenHeightDP(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels / dm.density;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Raw pixels, not dp, unlike the two methods above.
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for no extra data; a NameNotFoundException yields null, which the
            // callers turn into a default.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
