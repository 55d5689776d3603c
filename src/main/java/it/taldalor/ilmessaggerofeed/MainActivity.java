/*
 * Hosts the app's navigation drawer and single fragment container, and sends the user to feed
 * sections, newsstand and archive screens, profile, tutorial, multimedia or web pages. Drawer
 * entries are built from the menu held by DSApplication; picking one goes through openMenuItem and
 * openSectionItem, which choose a fragment by the item's Type and FeedType, place it with
 * openFragment, and record the current section, action and types so the same screen is not
 * reopened. A local broadcast receiver lets other components ask this activity to open sections,
 * articles, multimedia or promo links, or to finish a purchase. The online flag comes from the
 * launching intent and is updated when ReloadActivity returns, and it switches between the full
 * menu and a small offline menu. The static currentSwitch remembers whether the last automatic
 * choice opened the newsstand or the first feed, so openFasceOrarie acts only when the time-window
 * result changes.
 */
package it.taldalor.ilmessaggerofeed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.gartetro.iab.GartetroCMP;

import it.taldalor.BGActivity;
import it.taldalor.BGApplication;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.hydra.model.Edition;
import it.taldalor.hydra.model.Newsstand;
import it.taldalor.hydra.model.NewsstandContainer;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.application.InAppPurchases;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.main.article.Article;
import it.taldalor.ilmessaggerofeed.main.article.metering.PaywallOverlay;
import it.taldalor.ilmessaggerofeed.main.edicola.FragmentArretrati;
import it.taldalor.ilmessaggerofeed.main.edicola.FragmentAuth;
import it.taldalor.ilmessaggerofeed.main.edicola.FragmentEdicola;
import it.taldalor.ilmessaggerofeed.main.edicola.preferiti.FragmentPreferiti;
import it.taldalor.ilmessaggerofeed.main.edicola.tablet.FragmentArretratiTablet;
import it.taldalor.ilmessaggerofeed.main.edicola.tablet.FragmentEdicolaTablet;
import it.taldalor.ilmessaggerofeed.main.impostazioni.GestioneTemi;
import it.taldalor.ilmessaggerofeed.main.multimedia.Multimedia;
import it.taldalor.ilmessaggerofeed.main.profile.Profile;
import it.taldalor.ilmessaggerofeed.mainfeedlist.SectionListFragment;
import it.taldalor.ilmessaggerofeed.mainfeedlist.holders.items.ViewHolderItemReadAll;
import it.taldalor.ilmessaggerofeed.mainsection.MainFragment;
import it.taldalor.ilmessaggerofeed.sso.ResponseRicevutaAcquistoSSO;
import it.taldalor.ilmessaggerofeed.tutorial.TutorialFragment;
import it.taldalor.statistiche.DSAnalytics;
import it.taldalor.utility.AnimationUtilities;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utilities;
import it.taldalor.utility.network.AsyncNetworkCheck;
import it.taldalor.utility.network.CheckNetworkConnection;
import it.elemedia.webtrekk.WebtrekkHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's selection listener, as the SpinnerHandler callback (openFeed, openWebview)
 * and as the back stack listener that swaps the drawer icon for an up arrow.
 */
public class MainActivity extends BGActivity implements NavigationView.OnNavigationItemSelectedListener,
        SpinnerHandler.OnSpinnerSelected, FragmentManager.OnBackStackChangedListener
{
    /**
     * Extra action
     */
    public static final String ARGUMENT_ACTION = "SECTION";

    /**
     * Boolean extra read in onCreate. When it is false and Splashscreen.startOffline is also
     * false, onCreate relaunches Splashscreen at once. onActivityResult rewrites it after each
     * refresh, so the intent always carries the current mode.
     */
    public static final String ARGUMENT_ONLINE = "ONLINE";

    /**
     * TAG
     */
    public static final String TAG = "MainActivity";

    /**
     * Filter read all
     */
    public static final String FILTER_READ_ALL = "FILTER_READ_ALL";

    /**
     * Filter update action
     */
    public static final String FILTER_ACTION_UPDATE = "FILTER_ACTION_UPDATE";

    /**
     * Open promo
     */
    public static final String FILTER_OPEN_PROMO = "FILTER_OPEN_PROMO";

    /**
     * Open multimedia
     */
    public static final String FILTER_OPEN_MULTIMEDIA = "FILTER_OPEN_MULTIMEDIA";

    /**
     * CURRENT SELECTED SECTION
     */
    private static final String ARG_CURRENT_SECTION = "CURRENT_SECTION";

    /**
     * CURRENT SELECTED ACTION
     */
    private static final String ARG_CURRENT_ACTION = "CURRENT_ACTION";

    /**
     * CURRENT SELECTED TYPE
     */
    private static final String ARG_CURRENT_TYPE = "CURRENT_TYPE";

    /**
     * Last refresh time
     */
    public static final String LAST_REFRESH_TIME = "LAST_REFRESH_TIME";

    /**
     * Static, so a value survives activity recreation. onCreate overwrites it only when the
     * "ACTION" extra is present. While it is non-null on a fresh start it stops the automatic
     * newsstand, feed or tutorial opening. It is consumed once, 250 ms after onCreate, and then
     * reset to null.
     */
    public static String ACTION_TO_OPEN = null;

    /**
     * Set to 0 by openEdicola and to 1 by openHomePage, openMyHomePage and openFirstFeed.
     * openExternalArticle reads it to rebuild the matching screen behind a pushed article. As an
     * uninitialised static int it starts at 0.
     */
    public static int currentActivity;

    /**
     * -1 means no automatic choice yet, 1 means the newsstand was opened because the time window
     * is open, 2 means the first feed was opened because it is closed. It is static and is also
     * written to the saved instance state.
     */
    public static int currentSwitch = -1;

    /**
     * True between onResume and onPause. The purchase branch of the receiver and the login
     * callbacks do nothing while it is false.
     */
    boolean isResumed = false;

    /**
     * Group index (menu section index) of the screen on display, or -1 for none. openSectionItem
     * compares it with the requested group to skip or refresh instead of reopening.
     */
    private int mCurrentSection = -1;

    /**
     * Action string of the screen on display. A null value turns off the first same-screen check
     * in openSectionItem.
     */
    private String mCurrentAction = "";

    private NavigationView navigationView;

    private ActionBarDrawerToggle actionBarDrawerToggle;

    private TextView txtUsername;

    private Toolbar toolbar;

    private Toolbar toolbarPreferiti;

    private TabLayout toolbarTablayout;

    private View navbarProfilo;

    /**
     * Together with mCurrentFeedType, lets openSectionItem tell whether a requested SECTION item
     * matches the one already shown, so it can refresh it in place.
     */
    private FeedMenu.SectionItem.Type mCurrentType;

    private FeedMenu.SectionItem.FeedType mCurrentFeedType;

    /**
     * Static. When set, openArticle copies its box name, description and menu into the article
     * intent.
     */
    public static ResponseFeed.Box.Item articleItemOpened;

    private SpinnerHandler mSpinnerHandler;

    /**
     * Set by onActivityResult when the article screen returns the login response action.
     * onResumeFragments then opens the profile and clears the flag.
     */
    private boolean openProfile = false;

    /**
     * True when running with the loaded online menu, false in offline mode. It changes the profile
     * header, the newsstand toolbar button and the opening screen, and it is recomputed from
     * ReloadActivity's result code.
     */
    private boolean online = false;

    /**
     * The newsstand or archive fragment most recently opened by openEdicola or openArretrati.
     * After a successful purchase and login, its reloadCheckAuth is called if the activity is
     * still resumed.
     */
    private FragmentAuth currentFragmentAuth;

    /**
     * Holds this same activity, so the anonymous receiver can call startActivityForResult on it.
     */
    private MainActivity mainActivity;

    /**
     * Profile header click. When online it opens the profile and closes the drawer. When offline
     * it restarts Splashscreen if a network is available, and otherwise shows a connection error
     * dialog.
     */
    private final View.OnClickListener onProfileClick = view ->
    {

        if (online) {
            AnimationUtilities.fadeIn(view, 100);
            openFragmentProfile();
            closeMenu(true);
        } else {
            if (CheckNetworkConnection.isNetworkAvailable(this)) {
                Intent returnIntent = new Intent(MainActivity.this, Splashscreen.class);
                // NEW_TASK together with CLEAR_TASK removes this activity and its task, so
                // Splashscreen starts from an empty stack.
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(returnIntent);
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogMetering);
                dialog.setTitle(R.string.app_name);
                dialog.setMessage(R.string.connection_error);
                dialog.setPositiveButton(R.string.ok, null);
                dialog.setCancelable(false);
                dialog.show();
            }
        }

    };

    /**
     * Item id of the last checked drawer entry, paired with selectedSubMenu (its group id). Both
     * are saved in onSaveInstanceState and passed to selectMenuItem(int, int) after recreation.
     */
    private int selectedItemPosition = -1;

    private int selectedSubMenu = -1;

    /**
     * Handles the actions registered in onCreate. FILTER_ACTION_UPDATE is registered but has no
     * branch here, so it has no effect in this receiver.
     */
    private final BroadcastReceiver mainActivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            FeedMenu.SectionItem item;

            if (FILTER_READ_ALL.equals(intent.getAction())) {

                // Clearing the action skips the first same-screen check, and section -1 can never
                // equal a real group index, so openSectionItem always builds a fresh fragment for
                // the requested item and subsection.
                mCurrentAction = null;
                mCurrentSection = -1;

                item = (FeedMenu.SectionItem) intent.getSerializableExtra("SECTION_ITEM");
                int position = intent.getIntExtra("SECTION_POSITION", 0);
                FeedMenu.SectionItem subSection = (FeedMenu.SectionItem) intent.getSerializableExtra("SUB_SECTION_ITEM");
                // getMenuItem looks up the drawer entry by title, falling back to the first entry,
                // so the checked item follows the opened section.
                openSectionItem(item, subSection, item.getGroupId(), false, position);
                selectMenuItem(getMenuItem(item), false);

            } else if ("filter_open_article".equals(intent.getAction())) {
                // openArticle builds this intent with the Article class as its component, so
                // rebroadcasting it here starts Article. The result comes back to onActivityResult
                // under Article.REQUEST_CODE.
                mainActivity.startActivityForResult(intent, Article.REQUEST_CODE);
            } else if (FILTER_OPEN_MULTIMEDIA.equals(intent.getAction())) {
                // The subsection position given to the Multimedia fragment: 2 for video, 1
                // otherwise. It travels through openMenuItem and openSectionItem into
                // openMultimediaFragment's SECTION_POSITION.
                int position = intent.getBooleanExtra("isVideo", false) ? 2 : 1;
                item = DSApplication.getInstance().getHydraMenu().getTypeItem("MULTIMEDIA");
                if (item != null) {
                    openMenuItem(getMenuItem(item), item.getGroupId(), item.getItemId(), false, position);
                }
            } else if (intent.getAction().equals(FILTER_OPEN_PROMO)) {
                String url = intent.getStringExtra("ARGUMENT_PROMO_LINK");
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    WebChildActivity.openUrl(MainActivity.this, "", url);
                } else if (url.startsWith("dsh://openedicola/")) {
                    mSpinnerHandler.hideSectionSpinner();
                    ViewHolderItemReadAll.openType(MainActivity.this, FeedMenu.SectionItem.FeedType.EDICOLA);
                } else if (url.startsWith("dsh://opensection/")) {
                    String[] sections = url.replaceAll("dsh://opensection/", "").split("/");
                    ViewHolderItemReadAll.openByName(
                            context,
                            sections.length > 0 ? sections[0] : null,
                            sections.length > 1 ? sections[1] : null,
                            sections.length > 2 ? sections[2] : null);
                }
            } else if (intent.getAction().equals("ACTION_PURCHASE")) {

                // Controlla se mainactivity è in foregroud
                if (!isResumed)
                    return;

                // The purchase is checked first. On a positive response the purchase JSON from
                // INAPP_PURCHASE_DATA is parsed and login is restarted, and its completion reloads
                // the current newsstand fragment's auth check. On a negative response a dialog
                // shows the server message or a default text. A JSON error is only printed, and
                // parseError does nothing.
                DSApplication.getInstance().checkPurchase(MainActivity.this, intent, new IParser()
                {
                    @Override
                    public void parseCompleted(Object object)
                    {

                        ResponseRicevutaAcquistoSSO res = (ResponseRicevutaAcquistoSSO) object;

                        try {
                            if (res.isResponseOk()) {

                                JSONObject purchases = new JSONObject(intent.getStringExtra("INAPP_PURCHASE_DATA"));

                                // When getSkuType() returns false, the purchaseToken from the
                                // purchase JSON is consumed before login. When it returns true,
                                // only login runs.
                                if (!DSApplication.getInstance().getSkuType()) {

                                    String token = purchases.getString("purchaseToken");
                                    DSApplication.getInstance().consumePurchase(getBaseContext(), token);
                                    DSApplication.getInstance().startLogin(MainActivity.this, new IParser()
                                    {
                                        @Override
                                        public void parseCompleted(Object object)
                                        {

                                            if (isResumed && currentFragmentAuth != null) {
                                                currentFragmentAuth.reloadCheckAuth();
                                            }
                                        }

                                        @Override
                                        public void parseError(boolean hasErrors)
                                        {
                                        }
                                    });
                                    DSLog.e("CONSUME PURCHASE: ", "");
                                } else {
                                    DSApplication.getInstance().startLogin(MainActivity.this, new IParser()
                                    {
                                        @Override
                                        public void parseCompleted(Object object)
                                        {
                                            if (isResumed && currentFragmentAuth != null) {
                                                currentFragmentAuth.reloadCheckAuth();
                                            }
                                        }

                                        @Override
                                        public void parseError(boolean hasErrors)
                                        {
                                        }
                                    });
                                }
                            } else {
                                // The dialog is built and shown through runOnUiThread, whatever
                                // thread delivers this callback.
                                runOnUiThread(() ->
                                {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this, R.style.CustomAlertDialogMetering);
                                    dialog.setTitle(R.string.app_name);
                                    dialog.setCancelable(false);
                                    dialog.setPositiveButton(R.string.ok, (dialogInterface, i) ->
                                    {
                                    });
                                    if (res.getMsg() != null) {
                                        dialog.setMessage(res.getMsg());
                                    } else {
                                        dialog.setMessage("Impossibile completare l'acquisto");
                                    }
                                    dialog.show();
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void parseError(boolean hasErrors)
                    {
                    }
                });
            }

        }
    };

    /**
     * Returns true when the current time-window result disagrees with the stored switch: inside
     * the window it expects 1, outside it expects 2. For example, currentSwitch -1 always gives
     * true, and 1 with the window closed also gives true.
     */
    public static boolean needsReloading(final Activity activity)
    {
        if (checkFasceOrarie(activity)) {
            if (currentSwitch != 1) {
                return true;
            }
        } else {
            if (currentSwitch != 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Controlla se ci troviamo in fascia oraria di edicola o meno
     *
     * @return true se le fasce sono aperte
     */
    private static boolean checkFasceOrarie(final Activity activity)
    {
        DSApplication application = DSApplication.getInstance();
        NewsstandContainer newsstandContainer = application.getNewsstandContainer();
        // Returns false when there is no container, no newsstand, or the newsstand reports no
        // hours.
        if (newsstandContainer != null && newsstandContainer.getEdicola() != null && newsstandContainer.getEdicola().hasOrari()) {
            Newsstand edicola = newsstandContainer.getEdicola();
            String openEdicolaStart = edicola.getOpenEdicolaStart();
            String openEdicolaEnd = edicola.getOpenEdicolaEnd();

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                // Formatting now as "HH:mm:ss" and parsing it back drops the date, so all three
                // Dates fall on the same base day and compare by time of day only. With start
                // 06:00:00, end 12:00:00 and now 09:30:00 the result is true. Exactly at 06:00:00
                // it is false, because before and after are strict. A start later than the end
                // never matches.
                Date currentTime = sdf.parse(sdf.format(new Date()));
                Date openStart = sdf.parse(openEdicolaStart);
                Date openEnd = sdf.parse(openEdicolaEnd);

                if (openStart.before(currentTime) && openEnd.after(currentTime)) {
                    return true;
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainActivity = this;
        WebtrekkHandler.trackView(this, "APERTURA APP", null);
        ((DSApplication) getApplicationContext()).setCurrentActivity(this);

        try {

            String actionExtra = getIntent().getStringExtra("ACTION");

            // Keeps any previously pending static action when this intent has no "ACTION" extra.
            ACTION_TO_OPEN = actionExtra == null ? ACTION_TO_OPEN : actionExtra;
            online = getIntent().getBooleanExtra(ARGUMENT_ONLINE, false);

            // Neither offline start nor online mode: hand control back to Splashscreen and return
            // before any layout is used. The return also skips the consent request at the end of
            // the method.
            if (!Splashscreen.startOffline && !online) {
                Intent returnIntent = new Intent(this, Splashscreen.class);
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(returnIntent);
                return;
            }

            // Normal-size screens are locked to portrait. The same isNormalScreen test later
            // chooses the phone or the tablet newsstand and archive fragments.
            if (Utilities.isNormalScreen(this)) {
                Utilities.lockOrientationPortrait(this);
            }

            // Static fields are lost when the process is recreated, so the saved switch value is
            // restored from the bundle.
            if (savedInstanceState != null) {
                currentSwitch = savedInstanceState.getInt("CURRENT_SWITCH", -1);
            }
            // SpinnerHandler restores its own state from the same bundle and calls back openFeed
            // or openWebview on this activity.
            mSpinnerHandler = new SpinnerHandler(this, savedInstanceState);
            mSpinnerHandler.setOnItemSelected(this);

            getSupportFragmentManager().addOnBackStackChangedListener(this);

            toolbar = findViewById(R.id.toolbar);
            toolbarPreferiti = findViewById(R.id.edit_toolbar);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(null);
            }

            toolbarTablayout = findViewById(R.id.toolbar_tablayout);

            DrawerLayout drawer = findViewById(R.id.drawer_layout);

            // The toggle links the toolbar's navigation icon to the drawer. setPreferitiSelected
            // rebuilds it whenever the main toolbar comes back.
            actionBarDrawerToggle =
                    new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(actionBarDrawerToggle);
            actionBarDrawerToggle.syncState();

            navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // In offline mode the profile header shows a reload icon and text. Its click handler
            // then restarts Splashscreen instead of opening the profile.
            View headerLayout = navigationView.getHeaderView(0);
            navbarProfilo = headerLayout.findViewById(R.id.navbar_profilo);
            txtUsername = navbarProfilo.findViewById(R.id.navbar_profilo_username);

            if (!online) {
                ((ImageView) navbarProfilo.findViewById(R.id.icon_profilo)).setImageResource(R.drawable.ic_autorenew);
                ((ImageView) navbarProfilo.findViewById(R.id.icon_profilo)).setColorFilter(Color.WHITE);
                txtUsername.setText("Offline - Ricarica");
            }

            navbarProfilo.setOnClickListener(onProfileClick);

            // Passes reload only on a fresh start. A recreated activity then rebuilds the drawer
            // and username but keeps the fragments restored by the system.
            loadMain(savedInstanceState == null);

            // The refresh timestamp lives in this activity's own intent extras. onResumeFragments
            // compares against it to trigger a refresh after 30 minutes.
            getIntent().putExtra(LAST_REFRESH_TIME, System.currentTimeMillis());

            // This second automatic open does nothing after loadMain's own openFasceOrarie,
            // because currentSwitch already matches the window. On first run the tutorial is shown
            // instead, and offline the archive opens.
            if (savedInstanceState == null && ACTION_TO_OPEN == null) {
                if (!TutorialFragment.firstTime(this)) {
                    if (online) {
                        openFasceOrarie();
                    } else {
                        openArretrati(true, false);
                    }
                } else {
                    // Resetting to -1 makes a later openFasceOrarie choose a screen again once the
                    // tutorial is left.
                    currentSwitch = -1;
                    TutorialFragment.clearFirstTime(this);
                    openFragmentTutorial(true);
                }
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("filter_open_article");
            filter.addAction(FILTER_ACTION_UPDATE);
            filter.addAction(FILTER_OPEN_PROMO);
            filter.addAction(FILTER_OPEN_MULTIMEDIA);
            filter.addAction(FILTER_READ_ALL);
            filter.addAction("ACTION_PURCHASE");

            // These literal keys match the ARG_ constants and the other names written in
            // onSaveInstanceState. selectMenuItem(int, int) then checks the drawer entry whose
            // group and item ids match the saved pair.
            if (savedInstanceState != null) {
                mCurrentSection = savedInstanceState.getInt("CURRENT_SECTION");
                mCurrentAction = savedInstanceState.getString("CURRENT_ACTION");
                mCurrentType = (FeedMenu.SectionItem.Type) savedInstanceState.getSerializable("CURRENT_TYPE");
                selectedItemPosition = savedInstanceState.getInt("CURRENT_POSITION_ITEM");
                selectedSubMenu = savedInstanceState.getInt("CURRENT_SUB_MENU_POSITION_ITEM");
                selectMenuItem(selectedSubMenu, selectedItemPosition);
            }

            // Registered only after setup succeeds, and unregistered in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(mainActivityReceiver, filter);

            // Runs the pending action 250 ms after creation, then clears it so it is used only
            // once.
            new Handler().postDelayed(() ->
            {
                if (ACTION_TO_OPEN != null) {
                    ViewHolderItemReadAll.openByName(this, ACTION_TO_OPEN);
                    ACTION_TO_OPEN = null;
                }
            }, 250);

        } catch (Exception e) {
            // Any failure during setup resets the switch, so the next openFasceOrarie opens a
            // screen again.
            currentSwitch = -1;
            e.printStackTrace();
            DSLog.e(TAG, "Errore onCreate loadMain");
        }
        GartetroCMP.askConsent(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isResumed = false;
    }

    /**
     * Same as loadMain(reload, true): on reload it also opens the starting screen.
     */
    private void loadMain(final boolean reload)
    {
        loadMain(reload, true);
    }

    /**
     * Primo avvio e recupero dell'app in memoria,
     * reload ci protegge da chiamate multiple erroneamente
     */
    private void loadMain(final boolean reload, final boolean openSection)
    {
        // The drawer is rebuilt on every call. When no menu is loaded it ends up empty, and the
        // method returns false.
        setNavigationViewItems();
        if (reload && openSection) {

            if (online) {
                openFasceOrarie();
            } else if (Splashscreen.startOffline) {
                NavigationView navigationView = findViewById(R.id.nav_view);
                Menu menu = navigationView.getMenu();
                Menu offlineSubMenu = menu.addSubMenu(Html.fromHtml("<font color='#000000'><b>" + getResources().getString(R.string.app_name) + "</b></font>"));

                MenuItem itemArchivio = offlineSubMenu.add("Archivio");
                itemArchivio.setIcon(R.drawable.ic_nav_label);

                selectMenuItem(itemArchivio, false);

                MenuItem itemPreferiti = offlineSubMenu.add("Preferiti");
                itemPreferiti.setIcon(R.drawable.ic_nav_label);
                openArretrati(true, false);
            }

        }
        setUsername();
    }

    /**
     * The hardware menu key opens the action bar's options menu instead of the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {

        if (keyCode == KeyEvent.KEYCODE_MENU && getSupportActionBar() != null) {
            getSupportActionBar().openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Marks the activity as resumed before super.onResume, so purchase broadcasts received from
     * then on are handled.
     */
    @Override
    protected void onResume()
    {
        setUsername();
        isResumed = true;

        // A tab layout with no tabs is hidden, so a screen without tabs shows no empty strip.
        if (toolbarTablayout != null && toolbarTablayout.getTabCount() == 0) {
            toolbarTablayout.setVisibility(View.GONE);
        }

        // Online mode with no loaded menu cannot build the drawer or route sections. The mode is
        // dropped, the switch is reset and Splashscreen is restarted on a cleared task.
        if (online && DSApplication.getInstance().getHydraMenu() == null) {

            online = false;
            currentSwitch = -1;

            Intent returnIntent = new Intent(this, Splashscreen.class);
            returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(returnIntent);
        }

        super.onResume();
    }

    /**
     * Ritorna la tabLayout delle sezioni da TABBAR dei Fragment per collegare
     * il ViewPager
     */
    public TabLayout getToolbarTablayout()
    {
        return toolbarTablayout;
    }

    /**
     * Mostra lo spinner delle sezioni per il fragment indicato
     */
    public void updateSpinner(final SectionListFragment sectionListFragment, final FeedMenu.SectionItem sectionItem, final int position)
    {
        toolbarTablayout.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mSpinnerHandler.showSectionSpinner(sectionListFragment, sectionItem, position);
            }
        }, 50);
    }

    @Override
    protected void onDestroy()
    {
        // Deregistra ricevitore
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainActivityReceiver);
        ((DSApplication) getApplicationContext()).setCurrentActivity(null);

        WebtrekkHandler.stopSession(this);
        super.onDestroy();
    }

    /**
     * Riempie il menu con gli items
     */
    public boolean setNavigationViewItems()
    {
        FeedMenu feedMenu = DSApplication.getInstance().getHydraMenu();

        Menu menu = navigationView.getMenu();
        menu.clear();

        Menu smActual = menu;
        navbarProfilo.setVisibility(View.VISIBLE);
        if (feedMenu != null) {
            for (int i = 0; i < feedMenu.getSections().size(); i++) {
                FeedMenu.MenuSection section = feedMenu.getSections().get(i);

                if (!section.getName().equals("main")) {
                    smActual = menu.addSubMenu(Html.fromHtml("<font color='#000000'><b>" + section.getName() + "</b></font>"));
                } else {
                    smActual = menu;
                }
                smActual.setGroupCheckable(R.id.item_exp_group, true, true);

                for (int c = 0; c < section.getSectionItemsCount(); c++) {
                    FeedMenu.SectionItem item = section.getSectionItems().get(c);
                    if (!item.isMenuVisible()) {
                        continue;
                    }
                    item.setGroupId(i);
                    item.setItemId(c);
                    MenuItem menuItem = smActual.add(item.getGroupId(), item.getItemId(), i, item.getName());
                    // WEBVIEW items open a separate activity, so they are never shown as checked.
                    menuItem.setCheckable(item.getFeedType() != FeedMenu.SectionItem.FeedType.WEBVIEW);
                    int icon = Utilities.getIcon(getApplicationContext(), item.getIcon());
                    // Utilities.getIcon returns -1 when no icon matches, and the empty placeholder
                    // icon is used instead.
                    if (icon == -1) {
                        icon = R.drawable.ic_empty_icon;
                    }
                    menuItem.setIcon(icon);

                    // Sub-items inherit their parent's group and item id, so a subsection maps
                    // back to the same drawer entry.
                    for (FeedMenu.SectionItem subItem : item.getSectionItems()) {
                        subItem.setGroupId(i);
                        subItem.setItemId(c);
                    }
                }
            }

            String appVersion = Utilities.getAppVersion(this);

            // A final grey submenu shows the version name and code, with the device id as its only
            // item. onNavigationItemSelected copies that id to the clipboard when its title starts
            // with "android".
            smActual = menu.addSubMenu(Html.fromHtml(
                    "<font color='#a8a8a8'>" + String.format(Locale.getDefault(), "Versione: %s (%d)", appVersion, Utilities.getVersionCode(this)) +
                            "</font>"));
            smActual.add(Html.fromHtml("<font color='#a8a8a8'>" + UUIDHandler.getDeviceId(this) + "</font>").toString()).setEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * Back first closes an open drawer, then pops the fragment back stack when it holds more than
     * one entry, and only then asks for confirmation to exit.
     */
    @Override
    public void onBackPressed()
    {
        boolean goBack = true;

        // Controllo se il drawer è aperto
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            goBack = false;
        }

        if (goBack) {
            goBack = !goBackStack();
        }

        if (goBack) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.CustomAlertDialogMetering);
            alert.setTitle(R.string.app_name);
            alert.setMessage(R.string.retry_exit);

            alert.setPositiveButton(R.string.ok, (dialog, which) ->
            {
                // Confirming ends the whole process, not just this activity.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            });
            alert.setNegativeButton(R.string.annulla, null);
            alert.setOnCancelListener(null);
            alert.setCancelable(true);
            alert.show();
        }
    }

    /**
     * Pops only when more than one entry exists, so the bottom entry is never popped here. Returns
     * whether a pop was requested. onBackStackChanged uses the same count to show the up arrow.
     */
    public boolean goBackStack()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The newsstand button opens the newsstand when online and starts a refresh when offline. The
     * feed button opens the home page and restarts Splashscreen if that throws. The reload button
     * restarts Splashscreen only when a network is available.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.btn_edicola) {
            if (online) {
                mSpinnerHandler.hideSectionSpinner();
                ViewHolderItemReadAll.openType(this, FeedMenu.SectionItem.FeedType.EDICOLA);
            } else {
                refresh(false);
            }
        } else if (id == R.id.btn_feed) {
            try {
                openHomePage();
            } catch (Exception e) {
                Intent returnIntent = new Intent(MainActivity.this, Splashscreen.class);
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(returnIntent);
            }
        } else if (id == R.id.btn_reload) {
            if (CheckNetworkConnection.isNetworkAvailable(this)) {
                Intent returnIntent = new Intent(this, Splashscreen.class);
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(returnIntent);
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogMetering);
                dialog.setTitle(R.string.app_name);
                dialog.setMessage(R.string.connection_error);
                dialog.setPositiveButton(R.string.ok, null);
                dialog.setCancelable(false);
                dialog.show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Apre il MainFragment
     */
    private void openMainFragment(final int sectionPosition, final FeedMenu.SectionItem item, final FeedMenu.SectionItem subItem,
            boolean showAnimation, int subItemPosition)
    {
        MainFragment mainFragment = new MainFragment();

        Bundle args = new Bundle();
        args.putSerializable("SECTIONITEM", item);
        args.putSerializable("SUBSECTIONITEM", subItem);
        args.putInt("SECTION_POSITION", sectionPosition);
        args.putInt("SECTION_SUB_POSITION", subItemPosition);

        mainFragment.setArguments(args);

        // Inserisco il fragment nella activity
        openFragment(mainFragment, showAnimation);
        mCurrentSection = sectionPosition;
    }

    /**
     * Only the subsection position is passed to Multimedia. For example, 2 comes from a video
     * request in the receiver.
     */
    private void openMultimediaFragment(final int sectionPosition, boolean showAnimation)
    {

        Multimedia mainFragment = new Multimedia();
        Bundle args = new Bundle();
        args.putInt("SECTION_POSITION", sectionPosition);
        mainFragment.setArguments(args);
        // Inserisco il fragment nella activity
        openFragment(mainFragment, showAnimation);
    }

    /**
     * Aggiunge una transaction con un nuovo Fragment
     */
    public void openFragment(Fragment fragment)
    {
        openFragment(fragment, null, false);
    }

    /**
     * Aggiunge il fragment alla back stack prendendo l'ultimo fragment visto
     */
    public void openFragment(Fragment fragment, final String backstackName)
    {
        openFragment(fragment, backstackName, true);
    }

    /**
     * Aggiunge il fragment alla back stack prendendo l'ultimo fragment visto
     */
    public void openFragment(Fragment fragment, final boolean animation)
    {
        openFragment(fragment, null, animation);
    }

    /**
     * Aggiunge il fragment alla back stack prendendo l'ultimo fragment visto
     */
    public void openFragment(Fragment fragment, final String backstackName, final boolean animation)
    {
        toolbarTablayout.setVisibility(View.GONE);

        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        if (backstackName != null || animation) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }

        boolean clearBackstack = true;
        if (backstackName != null) {
            // Worked example: opening "PROFILO" on an empty stack compares "" with "PROFILO", so
            // the stack is cleared and the count becomes 1. Opening it again finds "PROFILO" on
            // top, keeps the entry and pushes a second one, so the count becomes 2 and the up
            // arrow appears.
            clearBackstack = !getLastBackstack().equals(backstackName);
            transaction.addToBackStack(backstackName);
        }

        if (clearBackstack) {
            clearBackstack();
        }

        transaction.replace(R.id.fragment_container, fragment);
        // commitAllowingStateLoss lets this run after the state has been saved, for example from
        // broadcasts or onActivityResult, without throwing.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Apre il TutorialFragment
     */
    public void openFragmentTutorial(boolean showNext)
    {
        openFragment(TutorialFragment.newInstance(showNext));
        mCurrentAction = "action.tutorial";
        mCurrentType = FeedMenu.SectionItem.Type.FRAGMENT;
    }

    /**
     * Apre il ProfileFragment
     */
    public void openFragmentProfile()
    {
        openFragmentProfile(null, 0, false);
    }

    /**
     * Apre il ProfileFragment
     */
    public void openFragmentProfile(final String articleId)
    {
        mSpinnerHandler.hideSectionSpinner();
        Profile fragment = new Profile();
        if (articleId != null) {
            Bundle args = new Bundle();
            args.putString("ARTICLE_ID", articleId);
            fragment.setArguments(args);
        }
        openFragment(fragment);
        mCurrentAction = "action.profile";
        mCurrentType = FeedMenu.SectionItem.Type.FRAGMENT;
        selectMenuItem(null, true);
    }

    /**
     * Apre il ProfileFragment
     */
    public void openFragmentProfile(final Edition item, final int position, boolean openIssue)
    {
        mSpinnerHandler.hideSectionSpinner();
        Profile fragment = new Profile();
        if (item != null) {
            Bundle args = new Bundle();
            args.putSerializable("PROFILE_EDIITON", item);
            args.putInt("PROFILE_EDITION_POSITION", position);
            args.putBoolean("PROFILE_OPEN_ISSUE", openIssue);
            fragment.setArguments(args);
        }
        if (openIssue) {
            openFragment(fragment, "PROFILO", false);
        } else {
            openFragment(fragment);
        }
        mCurrentAction = "action.profile";
        mCurrentType = FeedMenu.SectionItem.Type.FRAGMENT;
    }

    /**
     * Returns "" when the stack is empty, so openFragment can always call equals on the result.
     */
    private String getLastBackstack()
    {
        return getSupportFragmentManager().getBackStackEntryCount() > 0 ?
                getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName() : "";
    }

    /**
     * Rimuove tutte le transaction dalla backstack
     */
    public void clearBackstack()
    {
        try {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

    }

    private boolean openMenuItem(final MenuItem item)
    {
        return openMenuItem(item, false);
    }

    /**
     * @return true if the section has been selected
     */
    public boolean openMenuItem(MenuItem item, final boolean animation)
    {
        return openMenuItem(item, item.getGroupId(), item.getItemId(), animation, 0);
    }

    /**
     * @return true if the section has been selected
     */
    public boolean openMenuItem(MenuItem selectedMenu, int groupId, int itemId, boolean animation, int subSectionPosition)
    {
        mSpinnerHandler.hideSectionSpinner();
        FeedMenu.SectionItem item = DSApplication.getInstance().getHydraMenu().getSectionItem(groupId, itemId);

        boolean success = openSectionItem(item, groupId, animation, subSectionPosition);

        if (item.getFeedType() != FeedMenu.SectionItem.FeedType.WEBVIEW) {
            if (selectedMenu != null) {
                selectMenuItem(selectedMenu, false);
            } else {
                selectMenuItem(getMenuItem(item), false);
            }

        }
        return success;
    }

    private boolean openSectionItem(final FeedMenu.SectionItem item, int groupId, boolean animation, int subSectionPosition)
    {
        return openSectionItem(item, null, groupId, animation, subSectionPosition);
    }

    /**
     * Returns false only when the same action, type and group are already on display. WEBVIEW
     * items open a web activity and leave the recorded state unchanged. A SECTION item on the same
     * group and feed type is refreshed in place, and other SECTION items get a new fragment.
     * FRAGMENT items map their FeedType to a screen, and any unmatched FeedType opens
     * FragmentPreferiti. The state fields are updated last, even when no branch opened anything.
     */
    private boolean openSectionItem(final FeedMenu.SectionItem item, final FeedMenu.SectionItem subItem, int groupId, boolean animation,
            int subSectionPosition)
    {
        DSLog.d(TAG, String.format("openMenuItem: item Action: [%s] Type[%s]", item.getAction(), item.getType()));

        // Controllo se dobbiamo aprire la webview
        if (item.getFeedType() == FeedMenu.SectionItem.FeedType.WEBVIEW) {
            WebChildActivity.openAction(this, item.getName(), item.getAction());
            return true;
        }

        // Controllo sul riaprire la stessa activity
        if (mCurrentAction != null && item.getType() == mCurrentType) {
            if (mCurrentAction.equals(item.getAction()) && mCurrentSection == groupId) {
                return false;
            }
        }

        if (item.getType() == FeedMenu.SectionItem.Type.SECTION) {
            // Worked example: FEED action "a" of group 0 is shown and FEED action "b" of group 0
            // is requested. The first check fails because the actions differ, this one matches, so
            // FILTER_ACTION_UPDATE is broadcast with "b" and no fragment is replaced.
            if (mCurrentType == item.getType() && mCurrentSection == groupId && mCurrentFeedType == item.getFeedType()) {
                if (item.getFeedType() == FeedMenu.SectionItem.FeedType.FEED || item.getFeedType() == FeedMenu.SectionItem.FeedType.FEED_HEAD ||
                        item.getFeedType() == FeedMenu.SectionItem.FeedType.IN_EDICOLA) {
                    // Sono sempre tutte sezioni qua, aggiorniamo il contenuto
                    Intent intent = new Intent(FILTER_ACTION_UPDATE);
                    intent.putExtra("action", item.getAction());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else if (item.getFeedType() == FeedMenu.SectionItem.FeedType.MULTIMEDIA) {
                    openMultimediaFragment(subSectionPosition, animation);
                }

            } else {
                if (item.getFeedType() == FeedMenu.SectionItem.FeedType.MULTIMEDIA) {
                    openMultimediaFragment(subSectionPosition, animation);
                } else if (item.getFeedType() == FeedMenu.SectionItem.FeedType.IN_EDICOLA) {
                    openMainFragment(groupId, item, subItem, animation, subSectionPosition);
                } else if (item.getFeedType() == FeedMenu.SectionItem.FeedType.FEED ||
                        item.getFeedType() == FeedMenu.SectionItem.FeedType.FEED_HEAD) {
                    openMainFragment(groupId, item, subItem, animation, subSectionPosition);
                }
            }
        } else if (item.getType() == FeedMenu.SectionItem.Type.FRAGMENT) {

            if (item.getFeedType() == FeedMenu.SectionItem.FeedType.GESTIONE_TEMI) {
                openFragment(new GestioneTemi(), animation);
            } else if (item.getFeedType() == FeedMenu.SectionItem.FeedType.EDICOLA) {
                // EDICOLA and SPECIALI both open the newsstand, differing only in the speciale
                // flag. ARRETRATI and ARCHIVIO both open the archive screen, differing only in the
                // archivio flag.
                openEdicola(false, animation);
            } else if (item.getFeedType() == FeedMenu.SectionItem.FeedType.SPECIALI) {
                openEdicola(true, animation);
            } else if (item.getFeedType() == FeedMenu.SectionItem.FeedType.ARRETRATI) {
                openArretrati(false, animation);
            } else if (item.getFeedType() == FeedMenu.SectionItem.FeedType.ARCHIVIO) {
                openArretrati(true, animation);
            } else if (item.getFeedType() == FeedMenu.SectionItem.FeedType.PROFILO) {
                openFragmentProfile();
            } else if (item.getFeedType() == FeedMenu.SectionItem.FeedType.TUTORIAL) {
                openFragmentTutorial(false);
            } else {
                openFragment(new FragmentPreferiti(), animation);
            }
        }

        mCurrentSection = groupId;
        mCurrentAction = item.getAction();
        mCurrentType = item.getType();
        mCurrentFeedType = item.getFeedType();
        return true;
    }

    /**
     * Triggers a refresh when more than 1,800,000 ms (30 minutes) have passed since
     * LAST_REFRESH_TIME. For example, a timestamp 31 minutes old starts ReloadActivity. A missing
     * extra defaults to now, so it never triggers. A pending profile request is opened here and
     * cleared.
     */
    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();

        long lastRefreshTime = getIntent().getLongExtra(LAST_REFRESH_TIME, System.currentTimeMillis());

        if (System.currentTimeMillis() - lastRefreshTime > (1000 * 60 * 30)) {
            refresh(false);
            DSLog.d(TAG, "Chiamato refresh OnResumeFragment");
        }

        if (openProfile) {
            openFragmentProfile();
            openProfile = false;
        }
    }

    /**
     * archivio selects the ARCHIVIO type and otherwise ARRETRATI. Phone and tablet fragments both
     * receive the type, and the opened fragment becomes currentFragmentAuth for purchase reloads.
     */
    public void openArretrati(final boolean archivio, boolean animation)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("EDICOLA_TYPE",
                archivio ? FragmentArretrati.Type.ARCHIVIO : FragmentArretrati.Type.ARRETRATI);

        if (Utilities.isNormalScreen(this)) {

            FragmentArretrati arretratiFragment = new FragmentArretrati();
            arretratiFragment.setArguments(bundle);
            openFragment(arretratiFragment, animation);
            currentFragmentAuth = arretratiFragment;
        } else {

            FragmentArretratiTablet arretratiTabletFragment = new FragmentArretratiTablet();
            arretratiTabletFragment.setArguments(bundle);
            openFragment(arretratiTabletFragment, animation);
            currentFragmentAuth = arretratiTabletFragment;
        }
    }

    /**
     * Only the phone fragment receives the type argument, so speciale has no effect on the tablet
     * fragment. Marks currentActivity as 0 so pushed articles reopen the newsstand behind them.
     */
    public void openEdicola(boolean speciale, boolean animation)
    {
        if (Utilities.isNormalScreen(this)) {
            FragmentEdicola edicolaFragment = new FragmentEdicola();
            Bundle bundle = new Bundle();
            bundle.putSerializable("EDICOLA_TYPE", speciale ? FragmentEdicola.Type.SPECIALI : FragmentEdicola.Type.EDICOLA);
            edicolaFragment.setArguments(bundle);
            openFragment(edicolaFragment, animation);
            currentFragmentAuth = edicolaFragment;
        } else {
            FragmentEdicolaTablet edicolaFragment = new FragmentEdicolaTablet();
            openFragment(edicolaFragment, animation);
            currentFragmentAuth = edicolaFragment;
        }
        currentActivity = 0;
    }

    /**
     * Apre il fragment della gestione dei temi
     */
    public void openGestioneTemi()
    {
        FeedMenu feedMenu = DSApplication.getInstance().getHydraMenu();
        if (feedMenu != null) {
            FeedMenu.MenuSection section = DSApplication.getInstance().getHydraMenu().getSection(0);
            if (section != null) {
                LinkedList<FeedMenu.SectionItem> sections = section.getSectionItems();
                FeedMenu.SectionItem item = null;
                for (int i = 0; i < sections.size(); i++) {
                    if (sections.get(i).getFeedType() == FeedMenu.SectionItem.FeedType.GESTIONE_TEMI) {
                        item = sections.get(i);
                    }
                }

                if (item != null) {
                    openMenuItem(getMenuItem(item), item.getGroupId(), item.getItemId(), false, 0);
                }
            }
        }
    }

    /**
     * Switches to the home page first, then broadcasts an intent whose component is Article. The
     * receiver starts it for result, and the optional article id and box details are carried as
     * extras.
     */
    public void openArticle(final String articleId)
    {
        openHomePage();
        Intent intentArticle = new Intent(this, Article.class);
        intentArticle.setAction("filter_open_article");

        if (articleId != null) {
            intentArticle.putExtra("article_id", articleId);
        }

        if (articleItemOpened != null) {
            intentArticle.putExtra("article_box", articleItemOpened.getBox().getName());
            intentArticle.putExtra("article_box_description", articleItemOpened.getBox().getDescription());
            intentArticle.putExtra("article_menu", articleItemOpened.getBox().getMenu());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intentArticle);
    }

    /**
     * Rebuilds the screen last recorded in currentActivity (0 for the newsstand, 1 for the first
     * feed). It then starts Article with a one-item list holding only the id, marked as a push.
     */
    public void openExternalArticle(final String articleId)
    {

        if (currentActivity == 0) {
            openEdicola(false, false);
        } else if (currentActivity == 1) {
            openFirstFeed();
        }

        // Create array of article
        LinkedList<ResponseFeed.Box.Item> articles = new LinkedList<>();
        ResponseFeed.Box.Item articleItem = new ResponseFeed.Box.Item();
        articleItem.setId(articleId);
        articles.add(articleItem);

        // Create intent activity article
        Intent intent = Article.openActivity(getApplicationContext(), 0, articles, "Indietro");
        intent.putExtra("ARGUMENT_ARTICLE_PUSH", true);
        startActivity(intent);
    }

    public void openHomePage()
    {
        ViewHolderItemReadAll.openSection(this, FeedMenu.SectionItem.ViewType.HOMEPAGE);
        currentActivity = 1;
    }

    public void openMyHomePage()
    {
        ViewHolderItemReadAll.openSection(this, FeedMenu.SectionItem.ViewType.MY_HOMEPAGE);
        currentActivity = 1;
    }

    /**
     * Picks the last FEED item in section 0 and opens it without a MenuItem, so the drawer entry
     * is found by title. Without a menu the archive opens instead, and currentActivity is still
     * set to 1.
     */
    public void openFirstFeed()
    {
        FeedMenu feedMenu = DSApplication.getInstance().getHydraMenu();
        if (feedMenu != null) {
            FeedMenu.MenuSection section = DSApplication.getInstance().getHydraMenu().getSection(0);
            if (section != null) {
                LinkedList<FeedMenu.SectionItem> sections = section.getSectionItems();
                FeedMenu.SectionItem item = null;
                for (int i = 0; i < sections.size(); i++) {
                    if (sections.get(i).getFeedType() == FeedMenu.SectionItem.FeedType.FEED) {
                        item = sections.get(i);
                    }
                }

                if (item != null) {
                    openMenuItem(null, item.getGroupId(), item.getItemId(), false, 0);
                }
            }
        } else {
            openArretrati(true, false);
        }
        currentActivity = 1;
    }

    /**
     * Checked in order: the reload id, then the offline menu by title, then the device id entry
     * (title starting with "android", copied to the clipboard), then a normal section. The drawer
     * closes only when openMenuItem reports a new selection, so picking the current screen leaves
     * it open. Always returns true so the item is handled.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item)
    {
        if (item.getItemId() == R.id.btn_reload) {
            refresh(false);
            DSLog.d(TAG, "Chiamato refresh BtnReload");
        } else if (Splashscreen.startOffline) {
            if (item.getTitle().equals("Preferiti")) {
                openFragment(new FragmentPreferiti(), false);
            } else {
                openArretrati(true, false);
            }
            selectMenuItem(item, false);
            closeMenu(true);
        } else if (item.getTitle().toString().startsWith("android")) {

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("device id", item.getTitle().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Device id copiato", Toast.LENGTH_LONG).show();

        } else {
            boolean sectionSelected = openMenuItem(item);
            closeMenu(sectionSelected);
        }

        return true;
    }

    /**
     * Avvia il reload dei dati tramite ReloadActivity
     */
    private void refresh(boolean forceReload)
    {
        Intent returnIntent = new Intent(this, ReloadActivity.class);
        returnIntent.putExtra("force_reload", forceReload);
        startActivityForResult(returnIntent, 120);
        closeMenu(true);
    }

    /**
     * Chiude il drawer se richiesto
     */
    private void closeMenu(boolean selected)
    {
        if (selected) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * The drawer ids are stored as serialized Integers, and onCreate reads them back with getInt.
     * SpinnerHandler adds its own state when it exists.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(ARG_CURRENT_SECTION, mCurrentSection);
        outState.putString(ARG_CURRENT_ACTION, mCurrentAction);
        outState.putSerializable(ARG_CURRENT_TYPE, mCurrentType);
        outState.putInt("CURRENT_SWITCH", currentSwitch);
        outState.putSerializable("CURRENT_POSITION_ITEM", selectedItemPosition);
        outState.putSerializable("CURRENT_SUB_MENU_POSITION_ITEM", selectedSubMenu);

        if (mSpinnerHandler != null) {
            mSpinnerHandler.onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Changes the label only when online, so the offline reload text set in onCreate stays.
     */
    public void setUsername()
    {
        if (txtUsername != null && online) {
            String profileName = DSApplication.getInstance().getPlaceHolderUsername();
            txtUsername.setText(profileName);
        }
    }

    /**
     * Controllare la connessione internet prima di refreshare l'app
     */
    public void checkConnection(final DialogInterface.OnClickListener onClickListener)
    {
        new AsyncNetworkCheck(this, hasInternet ->
        {

            if (!hasInternet) {

                Splashscreen.connectionError(this,
                        (dialog, which) -> checkConnection(onClickListener),
                        (dialog, which) -> ViewHolderItemReadAll.openType(this, FeedMenu.SectionItem.FeedType.ARCHIVIO)
                );
            } else {
                onClickListener.onClick(null, 0);
            }
        }
        ).start();
    }

    /**
     * Ritorno da ogni activity che può causare il reload pagine grazie ad interazioni dell'utente
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (data != null) {
            if (requestCode == Article.REQUEST_CODE && resultCode == RESULT_OK) {

                boolean switchEdicola = data.getBooleanExtra("SWITCH_EDICOLA", false);
                if (switchEdicola) {
                    openFasceOrarie();
                } else {
                    String articleId = data.getStringExtra("article_id");
                    if (articleId != null) {
                        openFragmentProfile(articleId);
                    } else {
                        openProfile = PaywallOverlay.RESPONSE_LOGIN.equals(data.getAction());
                    }
                }
            } else if (requestCode == InAppPurchases.RESPONSE_GOOGLE_PAYMENT) {
                data.setAction("ACTION_PURCHASE");
                data.putExtra("EXTRA_RESULT_CODE", resultCode);
                LocalBroadcastManager.getInstance(this).sendBroadcast(data);
            } else if (requestCode == 120) { // Requestcode di refresh data
                boolean forceReload = data.getBooleanExtra("force_reload", false);
                getIntent().putExtra(LAST_REFRESH_TIME, System.currentTimeMillis());
                boolean previousMode = online;
                online = resultCode == RESULT_OK;
                // The screen is reopened only when the mode changed or a forced reload was
                // requested. For example, online before and after without force rebuilds the
                // drawer but keeps the current fragment.
                boolean updateMenu = online != previousMode || forceReload;
                loadMain(true, updateMenu);
                getIntent().removeExtra(ARGUMENT_ONLINE);
                getIntent().putExtra(ARGUMENT_ONLINE, online);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * SpinnerHandler callback. It tells MainFragment to update its section list with the chosen
     * item's action.
     */
    @Override
    public void openFeed(FeedMenu.SectionItem item)
    {
        MainFragment.updateSectionListFragment(getApplicationContext(), item.getAction());
    }

    @Override
    public void openWebview(final FeedMenu.SectionItem item)
    {
        WebChildActivity.openAction(this, item.getName(), item.getAction());
    }

    /**
     * Its parameters are a group id and an item id. It checks matching entries at top level and
     * one submenu level, and unchecks nothing.
     */
    public void selectMenuItem(int selectedSubMenu, int selectedItem)
    {
        // Solo una sottovoce del menu deve essere checkata
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem item = navigationView.getMenu().getItem(i);
            setChecked(item, selectedSubMenu, selectedItem);
            if (item.getSubMenu() != null) {
                for (int k = 0; k < item.getSubMenu().size(); k++) {
                    MenuItem subItem = item.getSubMenu().getItem(k);
                    setChecked(subItem, selectedSubMenu, selectedItem);
                }
            }
        }
    }

    private void setChecked(MenuItem item, int groupId, int itemId)
    {
        if (item.getGroupId() == groupId && item.getItemId() == itemId) {
            item.setChecked(true);
        }
    }

    /**
     * Records the item's group and item id for saving, unchecks every entry at both levels, then
     * checks the item unless onlyUnselect is set or the item is null.
     */
    public void selectMenuItem(MenuItem item, boolean onlyUnselect)
    {

        if (item != null) {
            selectedSubMenu = item.getGroupId();
            selectedItemPosition = item.getItemId();
        }

        // Solo una sottovoce del menu deve essere checkata
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
            if (navigationView.getMenu().getItem(i).getSubMenu() != null) {
                for (int k = 0; k < navigationView.getMenu().getItem(i).getSubMenu().size(); k++) {
                    navigationView.getMenu().getItem(i).getSubMenu().getItem(k).setChecked(false);
                }
            }
        }

        if (!onlyUnselect && item != null) {
            item.setChecked(true);
        }
    }

    /**
     * Matches by title and returns the first hit, testing each top-level entry before its submenu.
     * With no match it returns the first top-level entry.
     */
    public MenuItem getMenuItem(FeedMenu.SectionItem item)
    {

        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            if (navigationView.getMenu().getItem(i).getTitle().equals(item.getName())) {
                return navigationView.getMenu().getItem(i);
            }
            if (navigationView.getMenu().getItem(i).getSubMenu() != null) {
                for (int k = 0; k < navigationView.getMenu().getItem(i).getSubMenu().size(); k++) {
                    if (navigationView.getMenu().getItem(i).getSubMenu().getItem(k).getTitle().equals(item.getName())) {
                        return navigationView.getMenu().getItem(i).getSubMenu().getItem(k);
                    }
                }
            }
        }

        return navigationView.getMenu().getItem(0);
    }

    /**
     * With more than one entry (the same threshold as goBackStack), the toolbar shows an up arrow
     * that pops the stack. Otherwise the drawer icon returns.
     */
    @Override
    public void onBackStackChanged()
    {

        FragmentManager fm = getSupportFragmentManager();

        if (getSupportActionBar() != null) {
            if (fm.getBackStackEntryCount() > 1) {
                actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                actionBarDrawerToggle.setToolbarNavigationClickListener(null);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // show back button on toolbar
                // on back button press, it pops the fragment back stack
                actionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        goBackStack();
                    }
                });
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            }
        }
    }

    /**
     * fasce edicola, controlla il valore corrente
     */
    public void openFasceOrarie()
    {

        boolean openEdicola = checkFasceOrarie(this);

        DSLog.d(TAG, "Check fasce orarie currentSwitch " + currentSwitch + " openEdicola " + openEdicola);
        if (openEdicola && currentSwitch != 1) {
            // Apertura fasce orarie
            currentSwitch = 1;
            openEdicola(false, false);
        } else if (currentSwitch != 2 && !openEdicola) {
            // Chiusura fasce orarie
            currentSwitch = 2;
            // Apre il primo feed
            DSAnalytics.openFeed(this);
            openFirstFeed();
        }
    }

    /**
     * A count above zero shows the edit toolbar titled with the count as the action bar. Zero
     * restores the main toolbar and creates a fresh drawer toggle on it. The options menu is
     * invalidated in both cases so it is rebuilt for the active toolbar.
     */
    public void setPreferitiSelected(int selected)
    {
        if (selected > 0) {
            toolbarPreferiti.setTitle(String.valueOf(selected));

            if (toolbarPreferiti.getVisibility() == View.GONE) {
                toolbar.setVisibility(View.GONE);
                setSupportActionBar(toolbarPreferiti);
                toolbarPreferiti.setVisibility(View.VISIBLE);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        } else {
            if (toolbarPreferiti.getVisibility() == View.VISIBLE) {
                toolbarPreferiti.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);

                setSupportActionBar(toolbar);

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.removeDrawerListener(actionBarDrawerToggle);
                actionBarDrawerToggle =
                        new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawer.addDrawerListener(actionBarDrawerToggle);
                actionBarDrawerToggle.syncState();
            }
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * True while the edit toolbar set by setPreferitiSelected is visible.
     */
    public boolean isEditOpen()
    {
        return toolbarPreferiti.getVisibility() == View.VISIBLE;
    }

    /**
     * When the app returns from the background, the time window is checked again before
     * super.onStart, so the newsstand or feed can switch. Any exception is only printed.
     */
    @Override
    protected void onStart()
    {

        if (BGApplication.wasInBackground(this)) {
            try {
                openFasceOrarie();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
