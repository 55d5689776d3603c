package com.gartetro.iab;

import android.content.Context;
import android.util.Log;

import com.gartetro.iab.internal.GartetroCMPInternal;
import com.gartetro.iab.internal.data.Cache;
import com.gartetro.iab.internal.data.Preferences;
import com.gartetro.iab.internal.platform.Network;
import com.gartetro.iab.internal.tasks.AcceptConsentTask;
import com.gartetro.iab.internal.tasks.manager.TaskManager;
import com.gartetro.iab.internal.ui.ConsentActivity;
import com.gartetro.iab.model.SubjectToGdpr;
import com.gartetro.iab.storage.CMPStorage;
import com.gartetro.iab.storage.CMPStorageV1;
import com.gartetro.iab.storage.CMPStorageV2;

import org.json.JSONObject;

/**
 * A static facade: all state lives in static fields, and isInitialized depends only on config
 * being set.
 */
@SuppressWarnings({"ForLoopReplaceableByForEach", "WeakerAccess"})
public class GartetroCMP {
    public static final String TAG = "GartetroIAB";

    private static final int SDK_ID = 123;
    private static final TaskManager taskManager = new TaskManager();

    private static int tcfVersion = -1;
    private static GartetroCMPConfig config = null;
    private static Context applicationContext = null;

    /**
     * Initialize the Gartetro object.
     *
     * @param context Application context.
     * @param con Configuration object.
     */
    public static void initialize(Context context, GartetroCMPConfig con) {
        Log.d(TAG, "Initializing Gartetro SDK");

        // Only the application context is kept, so an activity passed in is not held by the static
        // field.
        applicationContext = context.getApplicationContext();

        GartetroCMPInternal.initialize(context);
        // config must be assigned before initV1 reads it and before runPendingTasks, whose
        // accept() returns early without it.
        config = con;

        // tcfVersion has to be resolved before runPendingTasks, because accept() picks its storage
        // class through getStorage.
        tcfVersion = initTCFVersion(con);
        initV1();
        initV2();

        // run what you haven't done yet
        runPendingTasks();

        // save config so initializeFromCache can restore it later
        Cache.saveConfig(context, con);

        Log.d(TAG, "Initialized v2.4.0 tcf" + tcfVersion +"\nconfig: " +config.toString());
    }

    /**
     * @return true if Gartetro CMP is successfully initialized
     */
    public static boolean isInitialized() {
        return config != null;
    }

    /**
     * Initialize from previous configuration - used on app restart.
     *
     * @param context Application context.
     */
    public static void initializeFromCache(Context context) {
        // Does nothing once initialized. Without a cached config it stays uninitialized, and
        // callers that check isInitialized return early.
        if (isInitialized()) return;

        GartetroCMPConfig config = Cache.readConfig(context);
        if (config != null) {
            Log.d(TAG, "Loaded config from cache");
            initialize(context, config);
        }
    }

    private static void initV1() {
        CMPStorageV1 storage = new CMPStorageV1(applicationContext);

        // Both v1 and v2 storage are written on every initialize, whatever tcfVersion resolves to.
        storage.setCmpPresentValue(true);
        storage.setSubjectToGdpr(config.isGDPREnabled() ? SubjectToGdpr.GDPREnabled : SubjectToGdpr.GDPRDisabled);
    }

    private static void initV2() {
        CMPStorageV2 storage = new CMPStorageV2(applicationContext);

        storage.setSdkId(SDK_ID);
    }

    // Version 2 is returned once the first threshold has passed. Before that, the config JSON's
    // "tcfVersion" wins, and the fallback is 1 before the earlier threshold and 2 after it.
    // Unparseable JSON also gets the fallback.
    private static int initTCFVersion(GartetroCMPConfig config) {
        int defaultVersion = 2;

        // from this time on TCF v2 is always used
        if (System.currentTimeMillis() >= 1597104000_000L) {
            return 2;
        }

        if (System.currentTimeMillis() < 1595894400_000L) {
            defaultVersion = 1;
        }
        String jsonConfig = GartetroCMPInternal.getJsonConfig(config);
        if (jsonConfig == null || jsonConfig.isEmpty()) {
            return defaultVersion;
        }

        try {
            JSONObject jsonConfigObj = new JSONObject(jsonConfig);
            return jsonConfigObj.optInt("tcfVersion", defaultVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultVersion;
    }
    /**
     * @return Current configuration object passed to initialize.
     */
    public static GartetroCMPConfig getConfig() {
        return config;
    }

    /**
     * Returns the storage object matching the TCF version in use.
     *
     * @return CMPStorageV2 for TCF v2, CMPStorageV1 otherwise, or null when not initialized.
     */
    public static CMPStorage getStorage() {
        if (!isInitialized()) {
            return null;
        }

        // Builds a new storage object on each call rather than reusing one.
        return tcfVersion == 2 ? new CMPStorageV2(applicationContext) : new CMPStorageV1(applicationContext);
    }

    /**
     * Register consent change listener.
     *
     * @param listener Change listener.
     */
    public static void registerChangeListener(GartetroCMPChangeListener listener) {
        GartetroCMPInternal.registerChangeListener(listener);
    }

    /**
     * Unregister consent change listener.
     *
     * @param listener Change listener.
     */
    public static void unregisterChangeListener(GartetroCMPChangeListener listener) {
        GartetroCMPInternal.unregisterChangeListener(listener);
    }

    /**
     * Accept CMP Default Consent
     *
     * @deprecated replaced by {@link #accept()}
     */
    @Deprecated
    public static void acceptDefaultConsent() {
        accept();
    }

    /**
     * Accept CMP Default Consent
     *
     */
    public static void accept() {
        if (!isInitialized()) {
            return;
        }

        // remember the accept so runPendingTasks can replay it on the next initialize
        GartetroCMPInternal.setPendingTask("ACCEPT", true);
        // The task is given the storage for the version resolved at this moment and is queued on
        // the shared taskManager.
        AcceptConsentTask acceptConsentTask = new AcceptConsentTask(applicationContext, config, getStorage());
        taskManager.addTask(acceptConsentTask);
    }

    /**
     * Shows the consent screen if consent is still needed and can be obtained.
     *
     * @param context Activity context.
     */
    public static void askConsent(Context context) {
        Log.d(TAG, "askConsent");
        initializeFromCache(context);
        // Restoring from cache first lets askConsent work after an app restart, before the app
        // calls initialize.
        if (isInitialized() && shouldGetConsent() && canGetConsent(context))
        {
            launchConsentActivity(context);
        }
    }

    private static boolean canGetConsent(Context context) {
        // True when offline skipping is off, or when it is on and a network is available.
        boolean canGet = !config.getSkipNoticeWhenOffline() || (config.getSkipNoticeWhenOffline() && Network.isNetworkAvailable(context));
        Log.d(TAG, "canGetConsent: " + canGet);
        return canGet;
    }

    /**
     *
     * @return true if user has not accepted yet
     */
    public static boolean shouldGetConsent() {
        // All four conditions must hold. Because launchConsentActivity marks consent as shown, the
        // screen appears only once unless forceConsent is set.
        boolean shouldGet = isInitialized() && !getStorage().hasExpressedPreference() && getStorage().getConsentString().isEmpty() && (config.isForceConsent() || !GartetroCMPInternal.getConsentShown());
        Log.d(TAG, "shouldGetConsent: " + shouldGet);
        return shouldGet;
    }

    /**
     * Returns consent for given purpose.
     *
     * @param position Purpose id.
     */
    public static boolean isPurposeEnabled(int position) {
        Preferences prefsObj = GartetroCMPInternal.getPreferencesObj();
        if (prefsObj == null || prefsObj.purposes == null)
        {
            // no preferences or no purposes stored yet
            return false;
        }

        // Purposes are keyed by their id as a string; a missing or non-true entry counts as not
        // enabled.
        return Boolean.TRUE.equals(prefsObj.purposes.get(String.valueOf(position)));
    }

    /**
     * Check if user has given consent.
     *
     * @return consent from stored preferences if present, otherwise for TCF v1 whether a consent string or a pending accept exists
     */
    public static boolean isConsentGiven() {
        Log.d(TAG, "isConsentGiven?");
        Preferences prefsObj = GartetroCMPInternal.getPreferencesObj();
        if (prefsObj != null)
        {
            Log.d(TAG, "consent from json: " + prefsObj.consent);
            // Stored preferences take precedence over every storage-based check below.
            return prefsObj.consent;
        }

        // legacy TCF v1 fallback
        if (tcfVersion == 1) {
            boolean hasTotalConsent = !getStorage().getConsentString().isEmpty() || GartetroCMPInternal.getPendingTask("ACCEPT");
            Log.d(TAG, "legacy consent" + hasTotalConsent);
            return hasTotalConsent;
        }

        Log.d(TAG, "no consent found");
        return false;
    }

    /**
     * Check if user has given consent.
     *
     * @deprecated replaced by {@link #isConsentGiven()}
     * @return true if user has given consent.
     */
    @Deprecated
    public static boolean hasConsent() {
        return isConsentGiven();
    }

    /**
     * Determines if Ads should be personalized or not
     *
     * @return true if you should ask for personalized ads, non-personalized otherwise
     */
    public static boolean isGooglePersonalized() {
        if (!isInitialized()) {
            return false;
        }
        return getStorage().isGooglePersonalized();
    }

    /**
     * Opens the consent preferences screen.
     *
     * @deprecated replaced by {@link #openPreferences(Context)}
     * @param context Activity context.
     */
    @Deprecated
    public static void editConsent(Context context) {
        openPreferences(context);
    }

    /**
     * Opens the consent preferences screen.
     *
     * @param context Activity context.
     */
    public static void openPreferences(Context context) {
        launchConsentActivity(context);
    }

    /**
     * Show popup with cookie policy.
     *
     * @deprecated replaced by {@link #openCookiePolicy(Context)}
     * @param context Activity context.
     */
    @Deprecated
    public static void showCookiePolicy(Context context) {
        openCookiePolicy(context);
    }

    /**
     * Show popup with cookie policy.
     *
     * @param context Activity context.
     */
    public static void openCookiePolicy(Context context) {
        launchConsentActivity(context,"cp", false);
    }

    /**
     * Show TCF preferences popup.
     *
     * @deprecated replaced by {@link #openTcfPreferences(Context)}
     * @param context Activity context.
     */
    @Deprecated
    public static void showConsentPreferences(Context context) {
        openTcfPreferences(context);
    }

    /**
     * Show TCF preferences popup.
     *
     * @param context Activity context.
     */
    public static void openTcfPreferences(Context context) {
        launchConsentActivity(context,"tcf_pref", false);
    }

    /**
     * Show vendors popup.
     *
     * @deprecated replaced by {@link #openTcfVendorsPreferences(Context)}
     * @param context Activity context.
     */
    @Deprecated
    public static void showVendorsPreferences(Context context) {
        openTcfVendorsPreferences(context);
    }

    /**
     * Show vendors popup.
     *
     * @param context Activity context.
     */
    public static void openTcfVendorsPreferences(Context context) {
        launchConsentActivity(context,"vendors", false);
    }

    // small popup when no consent string is stored yet
    private static void launchConsentActivity(Context context) {
        // isSmall is computed before launchConsentActivity restores from cache. If that launch is
        // the one that initializes, getStorage is still null here and the full popup opens.
        launchConsentActivity(context, "", getStorage() != null && getStorage().getConsentString().isEmpty());
    }

    private static void launchConsentActivity(Context context, String action, boolean isSmall) {
        Log.d(TAG, "launchConsentActivity, action=" + action + ", smallPopup=" + isSmall);
        // openPreferences and the other openers reach this point without checking initialization,
        // so the config is restored here if it is cached.
        initializeFromCache(context);
        if (!isInitialized()) {
            Log.d(TAG, "not initialized");
            return;
        }

        context.startActivity(ConsentActivity.newIntent(context, action, isSmall));
        // Marked as shown as soon as the activity starts, whatever the user then does.
        GartetroCMPInternal.setConsentShown(true);
    }

    private static void runPendingTasks() {
        // A stored accept from an earlier accept() call is queued again once initialize has set up
        // config and storage.
        if (GartetroCMPInternal.getPendingTask("ACCEPT")) {
            accept();
        }
    }
}
