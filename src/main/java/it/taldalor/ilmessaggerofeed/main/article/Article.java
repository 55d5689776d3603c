/*
 * Shows news articles in a swipeable pager. It starts either from one feed item (with its box and
 * menu) or from a ready list of related items and a position. onCreate reads the intent extras and
 * any saved state and resolves the section action from the app menu. It then builds the pager from
 * the supplied list, or downloads the feed, whose parser callback picks the starting page and
 * builds the pager. For a push-opened article with no SSO login, login runs first. Page changes
 * update the shared position, count toward an interstitial ad and resync text size; a local
 * broadcast receiver verifies purchases and re-runs login.
 */
package it.taldalor.ilmessaggerofeed.main.article;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.taldalor.BGActivity;
import it.taldalor.BGApplication;
import it.taldalor.Config;
import it.taldalor.downloader.DownloadJSONCached;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.ilmessaggerofeed.MainActivity;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.Splashscreen;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.application.InAppPurchases;
import it.taldalor.ilmessaggerofeed.database.EventsViewModel;
import it.taldalor.ilmessaggerofeed.downloader.FeedMenu;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed.Box.Item;
import it.taldalor.ilmessaggerofeed.main.article.metering.PaywallOverlay;
import it.taldalor.ilmessaggerofeed.main.profile.ActivityProfile;
import it.taldalor.ilmessaggerofeed.sso.ResponseRicevutaAcquistoSSO;
import it.taldalor.utility.ArticleText;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utilities;
import it.taldalor.utility.image.TintMenuUtils;
import it.elemedia.webtrekk.WebtrekkHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * currentPagerPosition is the shared index into whichever list backs the pager: the downloaded
 * feed, the related list, or the push article. Sharing, share text, saved state and tracking all
 * read it.
 */
public class Article extends BGActivity implements ViewPager.OnPageChangeListener {

   public static final String ARGUMENT_ARTICLE_BOX = "article_box";
   public static final String ARGUMENT_ARTICLE_BOX_DESCRIPTION = "article_box_description";
   public static final String ARGUMENT_ARTICLE_CORRELATI = "articoli_correlati";
   public static final String ARGUMENT_IS_CORRELATO = "boolean_correlato";
   public static final String ARGUMENT_ARTICLE_MENU = "article_menu";
   public static final String ARGUMENT_ARTICLE_POSITION = "article_position";
   public static final String ARGUMENT_ARTICLE_ID = "article_id";
   public static final String ARGUMENT_ARTICLE = "article_key";
    /**
     * Read only as a boolean extra, and none of the openActivity builders below set it, so a
     * caller opening a push article must put it on the intent itself.
     */
    public static final String ARGUMENT_ARTICLE_PUSH = "ARGUMENT_ARTICLE_PUSH";

    /**
     * Keys for onSaveInstanceState; onCreate reads the same keys back, so both places must keep
     * them in step.
     */
    public static final String CURRENT_PAGER_POSITION = "current_pager_position";
   public static final String STATE_CORRELATI = "STATE_CORRELATI";
   public static final String STATE_FEED = "STATE_FEED";

    public final static String TAG = "ArticleSmartphone";

   public static final int REQUEST_CODE = 100;
   public static final String FILTER_OPEN_ARTICLE = "filter_open_article";

    private final boolean isArticleAssigne = false;
    private ResponseFeed responseFeed;

    private ProgressBar progressBar;
    private DownloadJSONCached downloadJSON;

    private ViewPager pagerArticles;
   private FloatingActionButton fabButton;
   private ArticleItemAdapter articleItemAdapter;

   /**
    * Static, so the count carries across Article instances in the same process; onPageSelected
    * resets it to 0 each time it loads an ad.
    */
   private static int interstitialCounter; //conteggio degli articoli aperti

   private String article_box;
   private Item article;
   private String startingID;

   private List<Item> items;

   private String action;

   private boolean isCorrelato = false;
   private boolean isPushArticle = false;

   private int currentPagerPosition = 0;

   private ArticleItem currentCorrelatoArticle;
   private ArticleItem currentPushArticle;



    private String mMenu;

    /**
     * Defaults used when the service values are empty. onCreate overwrites them from service
     * values, and because they are static, a value read by one instance stays for later ones.
     */
    private static int advInterstitialNum = 5;
    private static int advInterstitialNumOgury = 5;
    private static int advInterstitialNumOguryAgreement = 5;

    private String testoShare;

    private Toolbar toolbar;

    /**
     * Builds the intent for a single feed item. Box name, description and menu come from the
     * item's box, and no position is put, so onCreate reads -1 until the feed parser finds the
     * item by startingID.
     */
    public static Intent openActivity(Context context, Item article, String startingID) {

        Intent intent = new Intent(context, Article.class);
        intent.setAction(FILTER_OPEN_ARTICLE);

        intent.putExtra(ARGUMENT_ARTICLE_BOX, article.getBox().getName());
        intent.putExtra(ARGUMENT_ARTICLE_BOX_DESCRIPTION,  article.getBox().getDescription());
        intent.putExtra(ARGUMENT_ARTICLE_ID, startingID);
        intent.putExtra(ARGUMENT_ARTICLE, article);
        intent.putExtra(ARGUMENT_ARTICLE_MENU, article.getBox().getMenu());

        return intent;
    }

    /**
     * Builds the intent for a related-articles list. Menu is fixed to "1", the flag marks it as
     * related so the feed parser keeps the given position, and the toolbar title is a fixed
     * string.
     */
    public static Intent openActivity(Context context, int itemposition, LinkedList<Item> items) {

        Intent intent = new Intent(context, Article.class);
        intent.setAction(FILTER_OPEN_ARTICLE);

        intent.putExtra(ARGUMENT_ARTICLE_POSITION, itemposition);
        intent.putExtra(ARGUMENT_ARTICLE_MENU, "1");
        intent.putExtra(ARGUMENT_ARTICLE_CORRELATI, items);
        intent.putExtra(ARGUMENT_IS_CORRELATO, true);
        intent.putExtra( ARGUMENT_ARTICLE_BOX_DESCRIPTION, "Approfondimenti");

        return intent;
    }

    /**
     * Same as the related-list builder above, but the toolbar title is the caller's box
     * description.
     */
    public static Intent openActivity(Context context, int itemposition, LinkedList<Item> items, String boxDescription) {

        Intent intent = new Intent(context, Article.class);
        intent.setAction(FILTER_OPEN_ARTICLE);

        intent.putExtra(ARGUMENT_ARTICLE_POSITION, itemposition);
        intent.putExtra(ARGUMENT_ARTICLE_MENU, "1");
        intent.putExtra(ARGUMENT_ARTICLE_CORRELATI, items);
        intent.putExtra(ARGUMENT_IS_CORRELATO, true);
        intent.putExtra( ARGUMENT_ARTICLE_BOX_DESCRIPTION, boxDescription);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only records this activity when no current activity is set, so an existing one is not
        // replaced.
        if(DSApplication.getInstance().getCurrentActivity() == null)
            DSApplication.getInstance().setCurrentActivity(this);

        if (Utilities.isNormalScreen(this))
            Utilities.lockOrientationPortrait(this);

        // WebView remote debugging is switched on only when the app is built debuggable.
        if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)))
            WebView.setWebContentsDebuggingEnabled(true);


        setContentView(R.layout.activity_article);

        progressBar = findViewById(R.id.progressBar);

        // Integer.valueOf throws NumberFormatException on a non-numeric service value; a null or
        // empty value keeps the previous count.
        String advInterstitialNumString = ((DSApplication) getApplication()).getValueService("adv_num_articoli");
        if (!TextUtils.isEmpty(advInterstitialNumString))
            advInterstitialNum = Integer.valueOf(advInterstitialNumString);

        String advInterstitialNumOguryString = ((DSApplication) getApplication()).getValueService("adv_num_articoli_ogury");
        if (!TextUtils.isEmpty(advInterstitialNumOguryString))
            advInterstitialNumOgury = Integer.valueOf(advInterstitialNumOguryString);


        String advInterstitialNumOguryAgreementString = ((DSApplication) getApplication()).getValueService("adv_num_articoli_ogury_agreement");
        if (!TextUtils.isEmpty(advInterstitialNumOguryAgreementString))
            advInterstitialNumOguryAgreement = Integer.valueOf(advInterstitialNumOguryAgreementString);

        article_box = getIntent().getStringExtra(ARGUMENT_ARTICLE_BOX);
        String boxDescription = getIntent().getStringExtra(ARGUMENT_ARTICLE_BOX_DESCRIPTION);
        // -1 when the extra is absent, as with the single-item builder; the feed parser then
        // replaces it.
        currentPagerPosition = getIntent().getIntExtra(ARGUMENT_ARTICLE_POSITION, -1);
        startingID = getIntent().getStringExtra(ARGUMENT_ARTICLE_ID);
       mMenu = getIntent().getStringExtra(ARGUMENT_ARTICLE_MENU);
       // Non-null only for related-list intents (or after a state restore below); a non-null list
       // skips the download entirely.
       items = (List<Item>) getIntent().getSerializableExtra(ARGUMENT_ARTICLE_CORRELATI);
       article = (Item) getIntent().getSerializableExtra(ARGUMENT_ARTICLE);
       isCorrelato = getIntent().getBooleanExtra(ARGUMENT_IS_CORRELATO, false);
      isPushArticle = getIntent().getBooleanExtra(ARGUMENT_ARTICLE_PUSH, false);


      // Needs article_box read first, since it matches menu entries against it to set action,
      // which startDownload uses when the menu is "1".
      getSectionAction();


       toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(boxDescription);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.fabButton = findViewById(R.id.fabButton);

        DSLog.e("article_box", ": " + article_box +" - ACTION: "+action);


        pagerArticles = findViewById(R.id.viewpager_articles);
        pagerArticles.addOnPageChangeListener(this);

      fabButton.setVisibility(View.VISIBLE);


      // Saved state overrides the intent. With a restored feed, startDownload rebuilds the pager
      // from it instead of downloading again, and the restored position replaces the intent's.
      if (savedInstanceState != null) {
         responseFeed = (ResponseFeed) savedInstanceState.getSerializable(STATE_FEED);
         items = (List<Item>) savedInstanceState.getSerializable(STATE_CORRELATI);
         currentPagerPosition =  savedInstanceState.getInt(CURRENT_PAGER_POSITION);
      }

        // Registered on the base context; onDestroy unregisters the same receiver from the same
        // context.
        IntentFilter purchaseFilter = new IntentFilter( "ACTION_PURCHASE" );
        LocalBroadcastManager.getInstance( getBaseContext() ).registerReceiver( purchaseReceiver, purchaseFilter );

        // For a push article with no SSO login response, login runs first, and both outcomes take
        // the same list-or-download branch, so the article still opens when login fails.
        if(isPushArticle && DSApplication.getInstance().getResponseLoginSSO() == null){
            DSApplication.getInstance().startLogin(this, new IParser() {
                @Override
                public void parseCompleted(Object responseObj) {
                    if(items != null){
                        initArticles(getLinkedList(), currentPagerPosition);
                    }
                    else
                        startDownload();
                }

                @Override
                public void parseError(boolean isConnectionError) {
                    if(items != null){
                        initArticles(getLinkedList(), currentPagerPosition);
                    }
                    else
                        startDownload();

                }
            });
        }else if(items != null){
            initArticles(getLinkedList(), currentPagerPosition);
        }else{
            startDownload();
        }


      EventsViewModel mEventsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())
              .create(EventsViewModel.class);

    }

    /**
     * With a feed already held, the pager is built straight from it. Otherwise a null menu
     * defaults to "1" and the section action is resolved again before the request is built.
     */
    private void startDownload() {
       if(responseFeed == null){
          if(mMenu == null){
             mMenu = "1";
             getSectionAction();
          }

          // Menu "0" requests the feed by box name, "1" by the resolved action; any other menu
          // value sends an empty section.
          String sectionAction = "";
          if(mMenu.equals("0"))
             sectionAction = article_box;
          else if(mMenu.equals("1"))
             sectionAction = action;

          // The download runs asynchronously; its result or error arrives in feedParser.
          downloadJSON = new DownloadJSONCached(this, Config.getUrlFeed(getApplicationContext()), Config.getParamsFeedRead(this, sectionAction, "FEED", mMenu), new ResponseFeed());
          downloadJSON.setiParser(feedParser);
          downloadJSON.start();
       }else{
          initArticles(responseFeed.getItemsFiltered(), currentPagerPosition);
       }
    }

    public String getFeedUrl(){
        return Config.getUrlFeed(this);
    }

    /**
     * Builds a new adapter on each call and moves the pager to the given position. It is the one
     * place the progress bar is hidden on success and the share button gets its listener.
     */
    private void initArticles(LinkedList<Item> linkedList, int position) {

      articleItemAdapter = new ArticleItemAdapter(getSupportFragmentManager());
      articleItemAdapter.setItems(linkedList);
      articleItemAdapter.setArticle(article);
      articleItemAdapter.setCorrelato(isCorrelato);
      articleItemAdapter.setArticlePush(isPushArticle);

       pagerArticles.setAdapter(articleItemAdapter);
       pagerArticles.setCurrentItem(position);

       if (fabButton != null) {
         fabButton.setOnClickListener(fabListener);
      }

       // Tells the fragment side which position is showing, as onPageSelected does on later
       // swipes.
       ArticleFragment.initItemPosition(this, position);

      DSLog.d(TAG, String.format("parseCompleted Action: [%s]", action));

      progressBar.setVisibility(View.GONE);

      // Tracking reads the list at currentPagerPosition; a null field or an index out of range
      // (such as -1) only prints a stack trace instead of stopping the activity.
      try {
         WebtrekkHandler.trackView(this,
                 linkedList.get(currentPagerPosition).getSection(),
                 linkedList.get(currentPagerPosition).getTitle() + "." + linkedList.get(currentPagerPosition).getId()
         );
      }catch (NullPointerException| IndexOutOfBoundsException e){
         e.printStackTrace();
      }

   }

    /**
     * Returns 0 before the pager view exists.
     */
    public int getCurrentPosition() {
        if (pagerArticles != null) return pagerArticles.getCurrentItem();
        else return 0;
    }

   /**
    * Returns the index of the first filtered item whose id equals startingID. If startingID is
    * null it returns 0. If no id matches, it returns the number of items scanned, so with 3 items
    * and no match the result is 3, one past the last index.
    */
   private int findPositionId(ResponseFeed response, String startingID) {
      int counter = 0;
      if (startingID != null)
         for (Item item : response.getItemsFiltered()) {
            if (startingID.equals(item.getId())) {
               return counter;
            }
            counter++;
         }

      return counter;
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The menu icons are tinted after inflating; onOptionsItemSelected handles the text-size
      // entries.
      getMenuInflater().inflate(R.menu.article, menu);

       TintMenuUtils.tintAllIcons(menu, R.color.tablayoutIconSelected);

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      // Home acts like the back button; the plus and minus entries change the stored text size
      // through ArticleText. In every case super still runs.
      if (item.getItemId() == android.R.id.home) {
         onBackPressed();
      } else if (item.getItemId() == R.id.article_plus) {
         ArticleText.increaseText(this.getApplicationContext());

      } else if (item.getItemId() == R.id.article_minus) {
         ArticleText.decreaseText(this.getApplicationContext());
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onBackPressed() {

      // The current page's fragment gets the back press first, so navigation inside it is undone
      // before the activity leaves.
      ArticleFragment fragment = articleItemAdapter != null ? articleItemAdapter.getFragment(pagerArticles.getCurrentItem()) : null;

      if (fragment != null && fragment.canGoBack())
         fragment.goBack();
      else {
         // When nothing lies beneath this activity in its task, back restarts the splash screen in
         // a cleared task instead of closing the app.
         if (isTaskRoot()) {
            Intent intent = new Intent(this, Splashscreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
            finish();
         } else
            super.onBackPressed();
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Keeps the downloaded feed, the related list and the position so a recreated activity can
      // rebuild without a new download.
      outState.putSerializable(STATE_FEED, responseFeed);
      outState.putSerializable(STATE_CORRELATI, (Serializable) items);
      outState.putInt(CURRENT_PAGER_POSITION, currentPagerPosition);
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onDestroy() {

      // Dropping the feed and list here means a later startDownload on this instance would
      // download again.
      responseFeed = null;
      items = null;


       // Listeners are cleared before the adapter is removed, so no page callback runs against a
       // torn-down pager.
       if (pagerArticles != null) {
           pagerArticles.clearOnPageChangeListeners();
           pagerArticles.setAdapter(null);
           pagerArticles.removeAllViews();
       }

      if (articleItemAdapter != null) {
         articleItemAdapter.destroy();
         articleItemAdapter = null;
      }

      // The download is told to stop and loses its parser, so feedParser is detached from this
      // destroyed activity.
      if (downloadJSON != null) {
         downloadJSON.onDestroy();
         downloadJSON.setiParser(null);
         downloadJSON = null;
      }


      if (toolbar != null) {
         toolbar = null;
      }

      // Nulling fabListener matters because initArticles reads it; any later initArticles call
      // would set a null listener.
      if (fabButton != null) {
         fabButton.setOnClickListener(null);
          fabListener = null;
          fabButton = null;
      }

       // Pairs with the registration in onCreate.
       LocalBroadcastManager.getInstance( getBaseContext() ).unregisterReceiver( purchaseReceiver );

       super.onDestroy();
   }

   @Override
   public void finish() {
     super.finish();

   }

   /**
    * Only logs the settled page; selection logic lives in onPageSelected.
    */
   @Override
   public void onPageScrollStateChanged(int state) {
      if (state == ViewPager.SCROLL_STATE_IDLE) {
         DSLog.d(TAG, String.format("onPageScrollStateChanged Idle: %s", pagerArticles.getCurrentItem()));
      }
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   /**
    * Each selection pre-increments the static counter. With advInterstitialNum 5, the fifth
    * selection reaches 5, loads an ad and resets the counter to 0. The position is then stored for
    * sharing and setShareText, and the current text-size delta is broadcast so every fragment
    * matches.
    */
   @Override
   public void onPageSelected(int position) {

      if (++interstitialCounter >= advInterstitialNum) {

            loadInterstitial();

         interstitialCounter = 0;
      }

      currentPagerPosition = position;
      ArticleFragment.initItemPosition(this, position);
      ArticleText.sendUpdateBroadcast(this, ArticleText.getDelta(this)); //sync all the fragments text size
      DSLog.d(TAG, String.format("onPageSelected: %s", position));
   }

    public FloatingActionButton getFabButton() {
        return fabButton;
    }

    /**
     * Picks the share source in order: the push article set by setPushArticle, then the downloaded
     * feed, then the related list. Each list is bounds-checked against currentPagerPosition, and
     * if none applies, the link and title stay empty strings.
     */
    View.OnClickListener fabListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         String linkArticle = "", textItem = "";

         if(currentPushArticle != null){
             linkArticle = currentPushArticle.getShare_ur();
             textItem = currentPushArticle.getTitolo();
         }
         else if (responseFeed != null) {
            if (responseFeed.getItemsFiltered() != null && responseFeed.getItemsFiltered().size() > currentPagerPosition) {
               linkArticle = responseFeed.getItemsFiltered().get(currentPagerPosition).getShare();
               textItem = responseFeed.getItemsFiltered().get(currentPagerPosition).getTitle();
            }
         }else{
            if (items != null && items.size() > currentPagerPosition) {
               linkArticle = items.get(currentPagerPosition).getShare();
               textItem = items.get(currentPagerPosition).getTitle();
            }
         }

         Intent intent = new Intent();
         intent.setAction(Intent.ACTION_SEND);
         String text = "";
         if(testoShare!= null){
            // A share text of 400 characters is cut to its first 250; one of exactly 250 is kept
            // whole, as substring(0, 250) returns the full string.
            if(testoShare.length()>=250) {
               text = testoShare.substring(0, 250);
            }else{
               text = testoShare;
            }
         }

         // Html.fromHtml turns the title's markup into plain styled text before it is formatted
         // with the link, and the trimmed share text is appended after.
         String testo = String.format(Locale.getDefault(), getString(R.string.share_text), Html.fromHtml(textItem), linkArticle) + text;

         intent.putExtra(Intent.EXTRA_TEXT, testo);
         intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + Html.fromHtml(textItem));
         intent.setType("text/plain");
         startActivity(intent);

      }
   };


   /**
    * Receives the downloaded feed. The feed is stored so sharing and saved state can use it, and
    * for non-related opens the start page is found by startingID.
    */
   private final IParser feedParser = new IParser() {

      @Override
      public void parseCompleted(Object responseObj) {
         responseFeed = (ResponseFeed) responseObj;

         if (!isCorrelato){
           currentPagerPosition = findPositionId(responseFeed, startingID);
         }

         //IMPOSTA ADAPTER
         initArticles(responseFeed.getItemsFiltered(), currentPagerPosition);
      }

      // On failure, hides the progress bar and shows a dialog whose message depends on whether the
      // connection failed. Retry shows progress and downloads again; the other button closes the
      // activity.
      @Override
      public void parseError(boolean isConnectionError) {
         progressBar.setVisibility(View.GONE);
         try {
            DSLog.e("ArticleSmartphone", String.format("parseError Action: [%s]", action));
         }
         catch (NullPointerException npe){
            DSLog.e("ArticleSmartphone", "SectionListFragment NullPointer");
         }


         Splashscreen.connectionError(
                 Article.this,
                 (isConnectionError ? getResources().getString(R.string.connection_error) : getResources().getString(R.string.service_error)),
                 new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                       progressBar.setVisibility(View.VISIBLE);
                       startDownload();
                    }

                 },
                 new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finish();

                    }

                 }
         );
      }
   };


    /**
     * Handles the local purchase broadcast. checkPurchase verifies the data and answers through
     * the parser below.
     */
    private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {

		   @Override
		   public void onReceive( final Context context, final Intent data) {
		    	DSLog.d(TAG, "onPurchase: ");

			        DSApplication.getInstance().checkPurchase(Article.this, data, new IParser() {
						@SuppressLint("LongLogTag")
						@Override
						public void parseCompleted(Object responseObj) {
							DSLog.d(TAG, "onPurchase: ");

							ResponseRicevutaAcquistoSSO ricevutaAcquistoSSO = (ResponseRicevutaAcquistoSSO) responseObj;

							JSONObject object = null;
							try {
								// The purchase JSON is parsed before the response is checked, so a
								// JSONException here skips both the success path and the failure
								// dialog.
								object = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));

								// On success the current page is told first, then login re-runs so
								// the fragments get the new entitlement through initItemPosition.
								if(ricevutaAcquistoSSO.isResponseOk()){
									if(articleItemAdapter != null) ((ArticleFragment)articleItemAdapter.getItem(pagerArticles.getCurrentItem())).onPurchased();

									// When getSkuType is false, the purchase token is consumed
									// before login re-runs; the other branch only re-runs login.
									if(!DSApplication.getInstance().getSkuType()){
										final String purchaseToken = object.getString("purchaseToken");
										DSApplication.getInstance().consumePurchase(getBaseContext(), purchaseToken);
										DSApplication.getInstance().startLogin(Article.this, new IParser() {
											@Override
											public void parseCompleted(Object responseObj) {

												ArticleFragment.initItemPosition(Article.this, pagerArticles.getCurrentItem());
											}

											@Override
											public void parseError(boolean isConnectionError) {
												DSLog.e( "CONSUME PURCHASE ERROR ", "" );
											}
										});

										DSLog.e( "CONSUME PURCHASE: ", "" );
									}
									else {

										DSApplication.getInstance().startLogin(Article.this, new IParser() {
											@Override
											public void parseCompleted(Object responseObj) {

												ArticleFragment.initItemPosition(Article.this, pagerArticles.getCurrentItem());

											}

											@Override
											public void parseError(boolean isConnectionError) {
											}
										});
									}
								}else{
									// The failure dialog is posted to the main thread, since views
									// must be built there.
									runOnUiThread(()-> {
										AlertDialog.Builder builder = new AlertDialog.Builder(Article.this, R.style.CustomAlertDialogMetering);
										builder.setTitle(R.string.app_name);
										builder.setCancelable(false);
										builder.setPositiveButton(R.string.ok, (di, i) -> {
										});

										builder.setMessage("Impossibile completare l'acquisto");
										builder.show();
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						@SuppressLint("LongLogTag")
                        @Override
                        public void parseError(boolean isConnectionError) {
                            DSLog.e( "CONSUME PURCHASE: ", "" + isConnectionError );
                        }
                    } );
		   }
		};


		/**
		 * Searches the app menu for an entry whose box equals article_box, at three depths under
		 * each section. The first match sets action and returns; with no menu or no match, action
		 * keeps its previous value, null on first use.
		 */
		private void getSectionAction(){
		   if(((DSApplication) getApplication()).getHydraMenu() != null) {
				LinkedList<FeedMenu.MenuSection> sezioni = ((DSApplication) getApplication()).getHydraMenu().getSections();

				if(sezioni != null){
					for(int i = 0; i < sezioni.size(); i++){
						for(int j = 0; j < sezioni.get(i).getSectionItemsCount(); j++){
							FeedMenu.SectionItem si = sezioni.get(i).getSectionItems().get(j);

							if(si.getBox().equals(article_box)){
								action = si.getAction();
								return;
							}
							else {
								for (FeedMenu.SectionItem sec : si.getSectionItems()) {
									if(sec.getBox().equals(article_box)){
										action = sec.getAction();
										return;
									}
									for (FeedMenu.SectionItem sectionItem : sec.getSectionItems()) {
                                        if(sectionItem.getBox().equals(article_box)){
                                            action = sectionItem.getAction();
                                            return;
                                        }
									}

								}
							}
						}
					}
				}
		   }
		}

		/**
		 * Opens the profile for a result, which onActivityResult receives under
		 * ActivityProfile.REQUEST_CODE.
		 */
		public void openProfileActivity() {
			startActivityForResult(new Intent(this, ActivityProfile.class), ActivityProfile.REQUEST_CODE);
		}

		/**
		 * Once set, the share button uses this item instead of the feed or related list.
		 */
		public void setPushArticle(ArticleItem item) {
			currentPushArticle = item;
		}

		/**
		 * Copies the list item by item into a new LinkedList, since initArticles takes a
		 * LinkedList while the list read from the intent or saved state is only typed as List.
		 */
		private LinkedList<Item> getLinkedList(){
			LinkedList<Item> result = new LinkedList<Item>();
			for(int i =0;i<items.size();i++) result.add(items.get(i));

			return result;
		}

		@Override protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // A payment result is re-sent as a local broadcast with action "FEED_ACTION_PURCHASE" and
        // the result code added, for any receiver listening on that action.
        if ( requestCode == InAppPurchases.RESPONSE_GOOGLE_PAYMENT && data != null ) {
            data.setAction( "FEED_ACTION_PURCHASE" );
            data.putExtra( "EXTRA_RESULT_CODE", resultCode );

            LocalBroadcastManager.getInstance( this ).sendBroadcast( data );
        }
        else if ( requestCode == ActivityProfile.REQUEST_CODE && data != null ) {
				if( data.getAction() != null && data.getAction().equals(PaywallOverlay.RESPONSE_LOGIN)
						&& DSApplication.getInstance().isAbbonato()) {

					ArticleFragment fragment = articleItemAdapter.getFragment(currentPagerPosition);

				}
			}

			super.onActivityResult( requestCode, resultCode, data );
		}

    /**
     * Only text from the page at the current position is kept, so text from pages the pager
     * prepares beside it cannot replace it.
     */
    public void setShareText(String text, int position) {
      if(position==currentPagerPosition) testoShare = text;
    }

    /**
     * Creates a new interstitial on each call, with its unit id from the service values, and shows
     * it as soon as it loads. The request carries the ad extras bundle from Config.
     */
    private void loadInterstitial(){

        final PublisherInterstitialAd mPublisherInterstitialAd = new PublisherInterstitialAd(this);
        mPublisherInterstitialAd.setAdUnitId(((DSApplication) getApplication()).getValueService("adv_interstitial_feed"));
        mPublisherInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                mPublisherInterstitialAd.show();
                super.onAdLoaded();

            }

            @Override
            public void onAdClosed() {
            }
        });

        mPublisherInterstitialAd.loadAd(new PublisherAdRequest.Builder()
                .addTestDevice("75F240B7D30AFA222F349228E5F053B2")
                .addNetworkExtrasBundle(AdMobAdapter.class, Config.getADVBundle())
                .build());

    }

    @Override
    protected void onStart() {
        super.onStart();

        // After a return from background, if the main screen needs reloading, this activity closes
        // with RESULT_OK and SWITCH_EDICOLA true so the caller can act on it.
        if(BGApplication.wasInBackground(this)) {
            if (MainActivity.needsReloading(this)) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("SWITCH_EDICOLA", true);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }

        // The background timer is started here on every start, whether or not the activity is
        // closing.
        BGApplication.startTimer(this);
    }

    @Override
    protected void onStop() {
        // The same timer call is made on stop, before super.onStop runs.
        BGApplication.startTimer(this);
        super.onStop();
    }
}
