/*
 * Shows one news-feed section as a RecyclerView list, using a phone or a tablet adapter depending
 * on screen size, with an optional banner ad in a container below. The fragment arguments give the
 * section item and its position. A feed download starts from checkDownload, onRefresh or an update
 * broadcast, unless a feed restored from saved state can be shown. A finished parse goes through
 * initAdv, which on the homepage may insert a native ad item into the first box, and then through
 * initView or initList, which bind the boxes to the adapter. Other screens reach a specific
 * instance through local broadcasts that carry its position, and clear() releases the adapters,
 * receiver, downloader and ad views when the view is destroyed.
 */
package it.taldalor.ilmessaggerofeed.mainfeedlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.taldalor.Config;
import it.taldalor.downloader.DownloadJSONCached;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.statistiche.DSAnalytics;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utilities;
import it.elemedia.webtrekk.WebtrekkHandler;

import java.util.HashMap;

/**
 * Implements OnRefreshListener so the swipe-to-refresh gesture lands in onRefresh and restarts the
 * download.
 */
public class SectionListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument key for the serialized FeedMenu.SectionItem that defines which feed this fragment
     * shows.
     */
    public final static String EXTRA_SECTION_ITEM = "SECTION_ITEM";
    /**
     * Used both as an argument key and as a broadcast extra; the receiver acts only when the
     * broadcast's position equals mPosition.
     */
    public final static String EXTRA_ITEM_POSITION = "ITEM_POSITION";
    private static final String TAG = "SectionListFragment";
    /**
     * Bundle key under which the downloaded ResponseFeed is saved and restored across recreation.
     */
    private static final String EXTRA_FEED = "EXTRA_FEED";

    /**
     * Registered in the IntentFilter alongside the other two actions, but initReceiver only
     * branches on the reselect and update actions.
     */
    public static final String FILTER_INIT_FRAGMENT = "INIT_FRAGMENT";
    public static final String FILTER_RESELEC_FRAGMENT = "INIT_RESELECT_FRAGMENT";
    public static final String FILTER_UPDATE_FRAGMENT = "UPDATE_FRAGMENT";
    public final static String FILTER_UPDATE_ACTION = "UPDATE_ACTION";

    private FeedMenu.SectionItem mSectionItem;
    private SectionAdapter sectionAdapter;
    private SectionAdapterTablet sectionAdapterTablet;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ResponseFeed responseFeed;
    /**
     * Stays -1 until onViewCreated reads it from the arguments; -1 is also the default for a
     * broadcast without a position.
     */
    private int mPosition = -1;
    /**
     * Action string sent with the feed request; checkDownload(int, boolean) compares it with the
     * newly selected one to decide whether to discard the current list.
     */
    private String mAction = null;
    private String mFeedType = null;
    private DownloadJSONCached downloadJSON;
    private View pullToRefreshError;
    /**
     * Attached only in the tablet branch of onCreateView; when scrolling settles it notifies the
     * tablet adapter, and any exception is printed rather than propagated.
     */
    private final RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                try {
                    sectionAdapterTablet.scrollStop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private ViewGroup viewMyTheme;
    private FloatingActionButton fabAddTheme;
    private boolean isMyHomePage = false;
    private boolean isHomePage = false;
    /**
     * The native ad item inserted into the first box; while non-null, a second ad is not inserted,
     * and it must be removed from the feed before saving state or downloading again.
     */
    private ResponseFeed.Box.Item advItem;
    private int currentSubPosition = -1;
    /**
     * Column count handed to the tablet adapter in initList; reset to 3 whenever the view is
     * created.
     */
    private int numColumn = 3;
    /**
     * Ignores broadcasts meant for other positions; reselect smoothly scrolls to the top, and
     * update switches to the broadcast's action, shows the spinner and downloads again.
     */
    private final BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int position = intent.getIntExtra(EXTRA_ITEM_POSITION, -1);
                if (position == mPosition) {
                    if (intent.getAction().equals(FILTER_RESELEC_FRAGMENT)) {
                        recyclerView.smoothScrollToPosition(0);
                    } else if (intent.getAction().equals(FILTER_UPDATE_FRAGMENT)) {
                        progressBar.setVisibility(View.VISIBLE);
                        mAction = intent.getStringExtra(FILTER_UPDATE_ACTION);
                        startDownload();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    PublisherAdView publisherAdView;
    private LinearLayout publisherAdViewContainer;

    /**
     * Sends a local broadcast that makes the instance at that position scroll back to its first
     * item.
     */
    public static void reselectFragment(Context context, int position) {
        Intent intent = new Intent(FILTER_RESELEC_FRAGMENT);
        intent.putExtra(EXTRA_ITEM_POSITION, position);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast that makes the instance at that position reload its feed with the
     * given action.
     */
    public static void updateFragment(Context context, String action, int position) {
        Intent intent = new Intent(FILTER_UPDATE_FRAGMENT);
        intent.putExtra(FILTER_UPDATE_ACTION, action);
        intent.putExtra(EXTRA_ITEM_POSITION, position);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sectionlist, container, false);
        numColumn = 3;
        progressBar = rootView.findViewById(R.id.progressBar);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        recyclerView = rootView.findViewById(R.id.listRecyclerView);
        viewMyTheme = rootView.findViewById(R.id.viewMyTheme);
        pullToRefreshError = rootView.findViewById(R.id.pulltorefresh_error);
        publisherAdViewContainer = rootView.findViewById(R.id.adv_section_container);

        swipeRefreshLayout.setOnRefreshListener(this);
        pullToRefreshError.setVisibility(View.GONE);

        // Lets the RecyclerView save its own state, such as the scroll position, with the view
        // hierarchy.
        recyclerView.setSaveEnabled(true);
        // Phones get a single-column SectionAdapter; other screens get SectionAdapterTablet plus
        // the idle-scroll listener, and both use a vertical LinearLayoutManager.
        if (Utilities.isNormalScreen(getContext())) {
            sectionAdapter = new SectionAdapter();
            recyclerView.setAdapter(sectionAdapter);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());
            recyclerView.setLayoutManager(mLayoutManager);
        } else {
            sectionAdapterTablet = new SectionAdapterTablet();
            recyclerView.setAdapter(sectionAdapterTablet);
            recyclerView.addOnScrollListener(listener);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());
            recyclerView.setLayoutManager(mLayoutManager);
        }
        // Needed so onCreateOptionsMenu is called and the main menu is inflated for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public int getCurrentSubPosition() {
        return currentSubPosition;
    }

    public void setCurrentSubPosition(int currentSubPosition) {
        this.currentSubPosition = currentSubPosition;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            mSectionItem = (FeedMenu.SectionItem) getArguments().getSerializable(EXTRA_SECTION_ITEM);
            if (mSectionItem != null) {
                DSAnalytics.openFeedSection(getContext(), mSectionItem.getName());
                WebtrekkHandler.trackView(getActivity(), mSectionItem.getName());
                mAction = mSectionItem.getAction();
                mFeedType = mSectionItem.getFeedTypeValue();
                // MY_HOMEPAGE and HOMEPAGE flags change later behaviour: the personal page always
                // redownloads and may show the no-theme panel, and the homepage skips the banner
                // but gets a native ad.
                if (mSectionItem.getViewType() == FeedMenu.SectionItem.ViewType.MY_HOMEPAGE) {
                    isMyHomePage = true;
                } else if (mSectionItem.getViewType() == FeedMenu.SectionItem.ViewType.HOMEPAGE) {
                    isHomePage = true;
                }
                if (mSectionItem.getViewType() == FeedMenu.SectionItem.ViewType.SECTION_PAY) {
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_section_pay));
                }
            }
            // Bundle.getInt returns 0 if the key is absent, so a fragment without this argument
            // answers broadcasts for position 0.
            mPosition = getArguments().getInt(EXTRA_ITEM_POSITION);
        }

        // A feed restored here makes checkDownload skip the network, except on the personal
        // homepage.
        if (savedInstanceState != null) {
            responseFeed = (ResponseFeed) savedInstanceState.getSerializable(EXTRA_FEED);
        }

        IntentFilter filter = new IntentFilter(FILTER_INIT_FRAGMENT);
        filter.addAction(FILTER_RESELEC_FRAGMENT);
        filter.addAction(FILTER_UPDATE_FRAGMENT);
        // Paired with the unregister in clear(), so each view lifetime registers the receiver
        // exactly once.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(initReceiver, filter);
    }

    /**
     * Controllare se il feed è diverso
     *
     * @param position
     * @param isHeader
     */
    public void checkDownload(int position, boolean isHeader) {
        try {
            String action;
            if (position <= 0 && !isHeader) {
                action = mSectionItem.getAction();
            } else {
                if (!isHeader) {
                    position -= 1;
                }

                FeedMenu.SectionItem sectionItem = mSectionItem.getSectionItems().get(position);
                action = sectionItem.getAction();
            }

            if (!action.equals(mAction)) {
                if (Utilities.isNormalScreen(getContext())) {
                    sectionAdapter.onDestroy();
                } else {
                    sectionAdapterTablet.onDestroy();
                }
                // Detaching the adapter makes initList attach it again rather than only notifying
                // it, so the list starts from the new data.
                recyclerView.setAdapter(null);
                responseFeed = null;
                mAction = action;
            }
            checkDownload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The personal homepage always clears the list and downloads again; otherwise a restored feed
     * is only rebound when the adapter is missing or empty, for example after the view was
     * recreated. The banner is requested on every call except for the homepage.
     */
    public void checkDownload() {
        // responseFeed può arrivare da savedInstanceState: in quel caso non si riscarica
        if (responseFeed == null || isMyHomePage) {
            if (isMyHomePage) {
                recyclerView.setAdapter(null);
            }
            startDownload();

        } else {
            if (Utilities.isNormalScreen(getContext())) {
                if (sectionAdapter == null || sectionAdapter.getItemCount() == 0) {
                    initAdv(false);
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                if (sectionAdapterTablet == null || sectionAdapterTablet.getItemCount() == 0) {
                    initAdv(false);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        if (!isHomePage) {
            loadADV();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Drops the native ad object and removes the ad item from the first box, so the saved feed
        // holds only feed items; resetting advItem lets a new ad be inserted after restore.
        if (advItem != null) {
            advItem.setContentAd(null);
        }

        // Rimuovo l'adv dalla lista se esiste
        if (advItem != null && responseFeed != null) {
            ResponseFeed.Box firstBox = responseFeed.getBoxes().getFirst();
            firstBox.getItems().remove(advItem);
            advItem = null;
        }
        outState.putSerializable(EXTRA_FEED, responseFeed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Downloader parsing
     */
    private void startDownload() {
        // Rimuovo l'adv dalla lista prima di riscaricare il feed
        if (advItem != null && responseFeed != null) {
            ResponseFeed.Box firstBox = responseFeed.getBoxes().getFirst();
            firstBox.getItems().remove(advItem);
            advItem = null;
        }
        progressBar.setVisibility(View.VISIBLE);
        String urlFeed = Config.getUrlFeed(getContext());
        HashMap<String, String> postData = Config.getParamsFeedRead(getActivity(), mAction, mFeedType);
        if (downloadJSON != null)
            downloadJSON.onDestroy();
        // An empty ResponseFeed is passed as the parse target, and the result delivered to
        // parseCompleted is cast back to ResponseFeed.
        downloadJSON = new DownloadJSONCached(getActivity(), urlFeed, postData, new ResponseFeed());
        downloadJSON.setiParser(new IParser() {
            @Override
            public void parseCompleted(Object item) {
                responseFeed = (ResponseFeed) item;
                try {
                    // Routed through initAdv(true) so a homepage ad can be placed before initView
                    // binds the list; failures here are printed and the list stays as it was.
                    initAdv(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void parseError(boolean noConnection) {
                error(noConnection);
            }
        });
        downloadJSON.start();
    }

    /**
     * Only the HOMEPAGE view type requests a native ad, and the list is bound from its callback,
     * so the homepage list appears after the ad request answers. With initView true, binding goes
     * through initView, which also hides the error and refresh indicators; with false, it calls
     * initList(true) directly. When an ad is already present, only the initView path rebinds.
     */
    private void initAdv(final boolean initView) {
        if (mSectionItem != null && mSectionItem.getViewType() == FeedMenu.SectionItem.ViewType.HOMEPAGE) {
            NativeADV nativeADV = new NativeADV();
            nativeADV.callADV(getActivity(), new NativeADV.NativeEvents() {
                @Override
                public void loadCompleted(boolean isCompleted, NativeContentAd contentAd) {
                    if (advItem == null) {
                        if (responseFeed != null) {
                            if (isCompleted) {
                                ResponseFeed.Box.Item nativeItem = new ResponseFeed.Box.Item();
                                nativeItem.setType(ResponseFeed.Box.TYPE.NATIVE_ADV);
                                nativeItem.setContentAd(contentAd);
                                ResponseFeed.Box firstBox = responseFeed.getBoxes().getFirst();
                                nativeItem.setBox(firstBox);

                                String position;
                                // Under the outer check the view type is HOMEPAGE, so the homepage
                                // position key is the one read here.
                                if (mSectionItem.getViewType() == FeedMenu.SectionItem.ViewType.HOMEPAGE) {
                                    position = DSApplication.getInstance().getValueService("adv_homepage_position");
                                } else {
                                    position = DSApplication.getInstance().getValueService("adv_section_position");
                                }

                                // A non-numeric value leaves pos at -1, and then no ad is
                                // inserted. If the list is shorter than pos, the ad is appended;
                                // otherwise it is inserted at index pos. For example, with 3
                                // items, pos 5 appends and pos 2 makes the ad the third item.
                                int pos = -1;
                                try {
                                    pos = Integer.parseInt(position);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // Se la posizione supera la lista, l'adv va in coda
                                nativeItem.setAdv(true);
                                if (pos != -1) {
                                    advItem = nativeItem;
                                    if (firstBox.getItems().size() < pos) {
                                        firstBox.getItems().addLast(nativeItem);
                                    } else {
                                        firstBox.getItems().add(pos, nativeItem);
                                    }
                                }
                            }

                            if (initView) {
                                initView();
                            } else {
                                initList(true);
                            }
                        }

                    } else {
                        if (initView) {
                            initView();
                        }
                    }
                }
            });
        } else {
            if (initView) {
                initView();
            } else {
                initList(true);
            }
        }
    }

    /**
     * Acts only while a downloader exists, and clear() sets it to null. It shows the
     * pull-to-refresh error view, stops both indicators and keeps the current list. On the
     * personal homepage a server error shows the no-theme panel, while a missing connection
     * empties that panel. A NullPointerException from views already released is logged instead of
     * thrown.
     */
    private void error(boolean noConnection) {
        if (downloadJSON != null) {
            pullToRefreshError.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);

            try {
                DSLog.e(TAG, String.format("parseError Action: [%s]", mAction));
                initList(false);
                if (isMyHomePage && !noConnection) {
                    checkMyTheme();
                } else {
                    viewMyTheme.removeAllViews();
                }
            } catch (NullPointerException e) {
                DSLog.e(TAG, "SectionListFragment NullPointer");
            }
        }
    }

    /**
     * Needs both a downloader and a parsed feed. On the personal homepage a feed with null or zero
     * boxes means no themes are chosen, so the no-theme panel is shown over the empty list.
     */
    private void initView() {
        if (downloadJSON != null) {
            if (responseFeed != null) {
                pullToRefreshError.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                initList(true);
                if (isMyHomePage) {
                    if (responseFeed.getBoxes() == null || responseFeed.getBoxes().size() == 0) {
                        checkMyTheme();
                    }
                }
                DSLog.d(TAG, String.format("parseCompleted Action: [%s]", mAction));
            }
        }
    }

    /**
     * With set false it only stops the refresh indicator. With set true it pushes the feed boxes
     * and the section into the adapter for the current screen size, then attaches the adapter if
     * it was detached, or else notifies it of the new data.
     */
    private void initList(boolean set) {
        progressBar.setVisibility(View.GONE);
        if (set) {
            RecyclerView.Adapter mAdapt;
            if (Utilities.isNormalScreen(getContext())) {
                sectionAdapter.setDataSet(responseFeed.getBoxes(), mSectionItem);
                mAdapt = sectionAdapter;
            } else {
                sectionAdapterTablet.setNumColumn(numColumn);
                sectionAdapterTablet.setDataSet(responseFeed.getBoxes(), mSectionItem, getContext());
                mAdapt = sectionAdapterTablet;
            }

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(mAdapt);
            } else {
                mAdapt.notifyDataSetChanged();
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // After a restart with a feed still in memory, the list is rebound through initAdv so the
        // homepage can request a new ad.
        if (responseFeed != null && responseFeed.getBoxes() != null) {
            initAdv(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        clear();
        super.onDestroyView();
    }

    /**
     * Clean object onDestroyView
     */
    public void clear() {

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
            this.swipeRefreshLayout = null;
        }

        if (sectionAdapter != null) {
            sectionAdapter.onDestroy();
            this.sectionAdapter = null;
        }

        if (sectionAdapterTablet != null) {
            sectionAdapterTablet.onDestroy();
            this.sectionAdapterTablet = null;
        }

        if (recyclerView != null) {
            recyclerView.setLayoutManager(null);
            recyclerView.setAdapter(null);
            this.recyclerView = null;
        }

        mAction = null;

        mFeedType = null;
        mSectionItem = null;

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(initReceiver);

        if (downloadJSON != null) {
            downloadJSON.onDestroy();
            downloadJSON = null;
        }

        progressBar = null;
        responseFeed = null;

        if (fabAddTheme != null) {
            fabAddTheme.setOnClickListener(null);
            this.fabAddTheme = null;
        }
        viewMyTheme = null;

        // The ad listener is removed before destroy, and the listener callbacks check
        // publisherAdView for null, which this sets.
        if (publisherAdView != null) {
            publisherAdView.setAdListener(null);
            publisherAdView.destroy();
            publisherAdView = null;
        }

        if (publisherAdViewContainer != null) {
            publisherAdViewContainer.removeAllViews();
            publisherAdViewContainer = null;
        }

        if (getView() != null) {
            unbindDrawables(getView());
        }
    }

    /**
     * Walks the hierarchy depth-first, detaching each background drawable's callback and emptying
     * each ViewGroup after its children. AdapterView is skipped because removeAllViews throws
     * UnsupportedOperationException on it.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onDetach() {
        try {
            removeFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    private void removeFragment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(this);
        // Allows the commit after the activity has saved its state, where a plain commit would
        // throw IllegalStateException.
        ft.commitAllowingStateLoss();
    }

    /**
     * Si occupa di fare il refresh di tutta la lista delle notizie
     */
    @Override
    public void onRefresh() {
        startDownload();
    }


    private void checkMyTheme() {
        viewMyTheme.removeAllViews();
        View v = LayoutInflater.from(getContext()).inflate(R.layout.fragment_nessun_tema, viewMyTheme, false);
        viewMyTheme.addView(v);
        String username = DSApplication.getInstance().getUsername();
        TextView txtNoTheme = viewMyTheme.findViewById(R.id.txt_info_no_theme);
        txtNoTheme.setText(getResources().getString(R.string.default_nessun_tema).replace("@@username@@", username));
        viewMyTheme.setVisibility(View.VISIBLE);
        fabAddTheme = viewMyTheme.findViewById(R.id.fabButtonTheme);
        fabAddTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSectionItem != null) {
                    ((MainActivity) getActivity()).openGestioneTemi();
                }
            }
        });
    }

    private void loadADV() {
        // Hidden but still laid out until an ad arrives; onAdFailedToLoad collapses it to GONE,
        // and when no request is made it stays INVISIBLE.
        publisherAdViewContainer.setVisibility(View.INVISIBLE);
        // Create an ad.
        publisherAdView = new PublisherAdView(getContext());
        // The ad unit id comes from the application's service configuration under the
        // adv_section_banner key.
        String idAdv = ((DSApplication) getActivity().getApplication()).
                getValueService("adv_section_banner");
        publisherAdView.setAdUnitId(idAdv);

        boolean loadBanner = false;
        // Phones always request a standard banner. Tablets request a leaderboard only when the
        // shorter screen side in dp, counting the navigation bar height when one is present, is at
        // least 728. For example, 800 by 1280 dp gives 800 and loads, while 600 by 960 dp gives
        // 600 and skips the request.
        if (Utilities.isNormalScreen(getContext())) {
            publisherAdView.setAdSizes(AdSize.BANNER);
            loadBanner = true;
        } else {
            publisherAdView.setAdSizes(AdSize.LEADERBOARD);
            float width = Utilities.getScreenWidthDP(getContext());
            float height;
            if (hasNavigationBar()) {
                float navigationHeight = getNavigationBarHeight(getContext());
                float heightDp = Utilities.getScreenHeightDP(getContext());
                height = (heightDp + navigationHeight);
            } else {
                height = Utilities.getScreenHeightDP(getContext());
            }

            float minimo = width < height ? width : height;
            if (minimo < 728) {
                loadBanner = false;
            } else {
                loadBanner = true;
            }
        }

        if (loadBanner) {
            publisherAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    // The null check covers callbacks that arrive after clear() has released the
                    // ad view.
                    if (publisherAdView != null) {
                        publisherAdViewContainer.setVisibility(View.GONE);
                    }
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdLoaded() {
                    if (publisherAdView != null) {
                        publisherAdViewContainer.removeAllViews();
                        publisherAdViewContainer.addView(publisherAdView);
                        publisherAdViewContainer.setVisibility(View.VISIBLE);
                        DSLog.e("ADVLOaded", "Adv loaded");
                    }
                    super.onAdLoaded();
                }
            });
            // Create an ad request.
            PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
            String testID = "75FFC4D9148F3D04B043F667F4620D72";

            // The request carries the AdMob network extras bundle built by Config.
            PublisherAdRequest adRequest = builder
                    .addTestDevice(testID)
                    .addNetworkExtrasBundle(AdMobAdapter.class, Config.getADVBundle())
                    .build();

            publisherAdView.loadAd(adRequest);
        }
    }

    /**
     * Treats the device as having an on-screen navigation bar unless both the back and home keys
     * exist as hardware keys.
     */
    private boolean hasNavigationBar() {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        return !(hasBackKey && hasHomeKey);
    }

    /**
     * Reads the platform's navigation_bar_height dimension in pixels and divides it by density to
     * get dp, for example 126 px at density 3.0 gives 42 dp. It returns 0 when the resource does
     * not exist.
     */
    private float getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return resources.getDimensionPixelSize(resourceId) / metrics.density;
        }
        return 0;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
