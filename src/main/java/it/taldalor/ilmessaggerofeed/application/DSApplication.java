/*
 * Application object that keeps what the app downloads at start (menu, login response, services
 * map, newsstand and back issues) and passes all purchase calls to one InAppPurchases instance.
 * Each download method builds a DownloadJSON, wraps the caller's IParser or HydraEvents so the
 * result is stored in a field before the caller hears of it, and starts it. The getters return
 * whatever the last completed download stored, so they give null, false or an empty map until
 * then. Other code reaches the shared state through getInstance, which is set in onCreate.
 */
package it.taldalor.ilmessaggerofeed.application;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.Purchase;
import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.GartetroCMPConfig;
import com.taldalor.audiweb.AudiwebHandler;
import com.taldalor.audiweb.SdkBgFgDetectionUtility;

import it.taldalor.BGApplication;
import it.taldalor.Config;
import it.taldalor.downloader.DownloadJSON;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.hydra.events.HydraEvents;
import it.taldalor.hydra.model.Newsstand;
import it.taldalor.hydra.model.NewsstandContainer;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.sso.ConfigSSO;
import it.taldalor.ilmessaggerofeed.sso.ResponseLoginSSO;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Holds what the splash chain downloads (menu, login, services, newsstand, back issues) and the
 * app-wide purchase flow, which goes through one InAppPurchases instance.
 */
public class DSApplication extends BGApplication {

    /**
     * Null until onCreate has run.
     */
    public static DSApplication appInstance;

    public interface BackgroundListener {
        void onGoToBackground();
    }

    private static final String PREFS = "sso_credentials";

    private FeedMenu hydraMenu;
    private DownloadJSON menuDownload;
    private ResponseLoginSSO responseLoginSSO;
    private HashMap<String, String> services = new HashMap<>();
    private NewsstandContainer newsstandContainer;
    private Newsstand arretrati;
    private Activity currentActivity;
    /**
     * Held weakly, so a registered listener can still be collected; setting a new one replaces the
     * old.
     */
    private WeakReference<BackgroundListener> backgroundListener = new WeakReference<>(null);
    private final InAppPurchases inAppPurchases = new InAppPurchases();
    /**
     * Holds the abbonamento flag last passed to setSkuType; false until then.
     */
    private boolean skuType;

    public static DSApplication getInstance() {
        return appInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        // The screens share the toolbar's tabs and expect a replaced fragment's view to be destroyed
        // before the next one is created, as the fragment library did before its new state manager.
        FragmentManager.enableNewStateManager(false);
        AudiwebHandler.getInstance().initService(this);
        new SdkBgFgDetectionUtility(this).handleSdkLifecycleEvents();
        GartetroCMP.initialize(this, new GartetroCMPConfig(true, true, false, null));
    }

    @Override
    protected void onGoToBackground() {
        // Nothing happens when no listener was set or it has been collected.
        BackgroundListener listener = backgroundListener.get();
        if (listener != null)
            listener.onGoToBackground();
    }

    public void setBackgroundListener(BackgroundListener listener) {
        backgroundListener = new WeakReference<>(listener);
    }

    public void startMenuDownload(Context context, IParser iParser) {
        // The previous menu download gets onDestroy and is dropped, so at most one is held at a
        // time.
        stopMenuDownload();
        // The parsed menu is not stored here; hydraMenu keeps what was last given to setHydraMenu.
        menuDownload = new DownloadJSON(context, Config.getUrlMenu(context), Config.getParamsMenu(context), new FeedMenu());
        menuDownload.setiParser(iParser);
        menuDownload.start();
    }

    public void stopMenuDownload() {
        if (menuDownload != null) {
            menuDownload.onDestroy();
            menuDownload = null;
        }
    }

    public FeedMenu getHydraMenu() {
        return hydraMenu;
    }

    public void setHydraMenu(FeedMenu hydraMenu) {
        this.hydraMenu = hydraMenu;
    }

    /**
     * Null user and password clear the stored credentials, so the next login is anonymous.
     */
    public void setCredentials(String user, String password) {
        // apply writes in the background, but a startLogin right after still reads the new values
        // from the in-memory preferences.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("user", user).putString("password", password).apply();
    }

    /**
     * Logs in with the stored credentials, or anonymously, and keeps the response.
     */
    public void startLogin(Activity activity, final IParser iParser) {
        // Null user and password when nothing is stored; both are passed on to the login
        // parameters.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        DownloadJSON download = new DownloadJSON(activity, ConfigSSO.getUrlLogin(activity),
                ConfigSSO.getLoginParams(activity, prefs.getString("user", null), prefs.getString("password", null)),
                new ResponseLoginSSO());
        download.setiParser(new IParser() {
            @Override
            public void parseCompleted(Object result) {
                // Stored before the caller is notified, so isAbbonato and getUsername already see
                // it inside the caller's callback.
                responseLoginSSO = (ResponseLoginSSO) result;
                iParser.parseCompleted(result);
            }

            @Override
            public void parseError(boolean connectionError) {
                // On error the previous login response stays in place.
                iParser.parseError(connectionError);
            }
        });
        download.start();
    }

    public ResponseLoginSSO getResponseLoginSSO() {
        return responseLoginSSO;
    }

    public boolean isAbbonato() {
        // False until a login has completed.
        return responseLoginSSO != null && responseLoginSSO.isAbbonato();
    }

    public String getUsername() {
        // Empty both when no login completed and when the response has no name;
        // getPlaceHolderUsername relies on this.
        return responseLoginSSO != null && responseLoginSSO.getName() != null ? responseLoginSSO.getName() : "";
    }

    /**
     * The drawer header label: the user's name, or an invitation to log in.
     */
    public String getPlaceHolderUsername() {
        return getUsername().isEmpty() ? "Accedi" : getUsername();
    }

    public void startServices(Context context) {
        DownloadJSON download = new DownloadJSON(context, Config.getUrlServices(context), Config.getParamsServices(context), new HashMap<String, String>());
        download.setiParser(new IParser() {
            @SuppressWarnings("unchecked")
            @Override
            public void parseCompleted(Object result) {
                // The whole map is replaced; on error the previous map, empty at start, is kept.
                services = (HashMap<String, String>) result;
            }

            @Override
            public void parseError(boolean connectionError) {
            }
        });
        download.start();
    }

    public String getValueService(String key) {
        String value = services.get(key);
        // A missing key gives an empty string, never null.
        return value == null ? "" : value;
    }

    public HashMap<String, String> getServicesList() {
        // Returns the stored map itself, so changes made by the caller affect getValueService.
        return services;
    }

    public void downloadNewsstand(Context context, final HydraEvents events) {
        downloadHydra(context, Config.getUrlNewsstand(context), new NewsstandContainer(), events);
    }

    public NewsstandContainer getNewsstandContainer() {
        return newsstandContainer;
    }

    /**
     * Back issues: every edition with its past issues.
     */
    public void downloadArchive(Context context, final HydraEvents events) {
        downloadHydra(context, Config.getUrlArchive(context), new Newsstand(), events);
    }

    /**
     * Keeps the newsstand or the back issues, whichever the target is, then tells the events.
     */
    private void downloadHydra(Context context, String url, Object target, final HydraEvents events) {
        DownloadJSON download = new DownloadJSON(context, url, Config.getParamsNewsstand(context), target);
        download.setiParser(new IParser() {
            @Override
            public void parseCompleted(Object result) {
                // The target passed in decides the branch: a NewsstandContainer target fills
                // newsstandContainer, the Newsstand target from downloadArchive fills arretrati.
                if (result instanceof NewsstandContainer)
                    newsstandContainer = (NewsstandContainer) result;
                else
                    arretrati = (Newsstand) result;
                // The field is set first, so the getters already return the new data inside
                // responseOK.
                events.responseOK(result);
            }

            @Override
            public void parseError(boolean connectionError) {
                events.responseKO();
            }
        });
        download.start();
    }

    public Newsstand getArretrati() {
        return arretrati;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void openPurchase(Activity activity, String sku, boolean abbonamento, InAppPurchases.PurchasedListener listener) {
        // All purchase methods share this one instance.
        inAppPurchases.openPurchase(activity, sku, abbonamento, listener);
    }

    public void queryPurchases(Activity activity, String sku, InAppPurchases.OnItemPurchased itemPurchased) {
        inAppPurchases.queryPurchases(activity, sku, itemPurchased);
    }

    public void checkPurchase(Context context, Intent data, IParser iParser) {
        inAppPurchases.checkPurchase(context, data, iParser);
    }

    public void checkPurchase(Context context, Purchase purchase, IParser iParser) {
        inAppPurchases.checkPurchase(context, purchase, iParser);
    }

    public void consumePurchase(Context context, String purchaseToken) {
        inAppPurchases.consumePurchase(context, purchaseToken);
    }

    public void restorePurchases(Activity activity, DialogInterface.OnClickListener onClickListener) throws JSONException, RemoteException {
        inAppPurchases.restorePurchases(activity, null, onClickListener);
    }

    public void setSkuType(boolean abbonamento) {
        skuType = abbonamento;
    }

    public boolean getSkuType() {
        return skuType;
    }
}
