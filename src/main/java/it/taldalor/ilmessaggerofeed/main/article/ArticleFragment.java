/*
 * One page of the article pager: it shows a feed item's title and HTML body in a WebView,
 * downloading the item first when only its id is known. Pages are driven by local broadcasts:
 * initItemPosition names the page now on screen, and that page calls show. show passes the share
 * text to Article, then either unlocks the body or starts a metering check with the paywall
 * visible. The MeteringEvents callbacks and onPurchased clear the pending flag and unlock on
 * success, and the two flags keep the body from loading twice and checks from overlapping.
 */
package it.taldalor.ilmessaggerofeed.main.article;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.MailTo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.taldalor.Config;
import it.taldalor.downloader.DownloadJSON;
import it.taldalor.downloader.inferfaces.IParser;
import it.taldalor.ilmessaggerofeed.CEDWebView;
import it.taldalor.ilmessaggerofeed.R;
import it.taldalor.ilmessaggerofeed.WebChildActivity;
import it.taldalor.ilmessaggerofeed.application.DSApplication;
import it.taldalor.ilmessaggerofeed.application.InAppPurchases;
import it.taldalor.ilmessaggerofeed.application.MeteringHandler;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed;
import it.taldalor.ilmessaggerofeed.downloader.ResponseFeed.Box.Item;
import it.taldalor.ilmessaggerofeed.main.article.metering.PaywallOverlay;
import it.taldalor.utility.ArticleText;

import java.util.LinkedList;

/**
 * One page of Article. The page on screen (initItemPosition) gives Article its text to share and,
 * for a pay article, runs metering with the paywall; the article's body is loaded only once the
 * article may be read.
 */
public class ArticleFragment extends Fragment implements CEDWebView.ArticleListener, CEDWebView.WebChildListener, MeteringHandler.MeteringEvents {

    /**
     * Action of the page-selection broadcast; the position travels in the ARG_POSITION extra.
     */
    public static final String ACTION_ITEM_POSITION = "ArticleFragment.ITEM_POSITION";
    /**
     * ARG_BY_ID marks a page whose item holds only the id, that is, a related or push article.
     */
    private static final String ARG_ITEM = "item", ARG_POSITION = "position", ARG_BY_ID = "by_id";
    /**
     * Reference size for the text zoom: a delta of +4 gives (16 + 4) * 100 / 16 = 125 percent.
     */
    private static final int BASE_TEXT_SIZE = 16;

    private ArticleItem article;
    private int position;
    private WebView webView;
    private ProgressBar progressBar;
    private PaywallOverlay paywallOverlay;
    private MeteringHandler meteringHandler;
    private DownloadJSON downloadJSON;
    /**
     * unlocked means the body has been loaded into the WebView; metering means a metering check is
     * pending. onCreateView does not reset either flag.
     */
    private boolean unlocked, metering;

    /**
     * A push or related page holds only the article's id: it downloads the article.
     */
    static ArticleFragment newInstance(Item item, int position, boolean correlato, boolean push) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_POSITION, position);
        // A related or push article is downloaded by id instead of being shown from the passed
        // item.
        args.putBoolean(ARG_BY_ID, correlato || push);
        ArticleFragment fragment = new ArticleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static void initItemPosition(Context context, int position) {
        // Every registered page receives this broadcast, but only the page whose position matches
        // calls show.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_ITEM_POSITION).putExtra(ARG_POSITION, position));
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Text size broadcasts reach every live page, so all pages keep the same zoom.
            if (ArticleText.ACTION_TEXT_SIZE.equals(intent.getAction()))
                setTextSize(intent.getIntExtra(ArticleText.EXTRA_DELTA, 0));
            else if (ACTION_ITEM_POSITION.equals(intent.getAction())) {
                // The default of -1 never equals a real position, so a broadcast without the extra
                // shows no page.
                if (intent.getIntExtra(ARG_POSITION, -1) == position)
                    show();
            }
            // Article re-broadcasts the billing activity's result: a purchase goes to its verification.
            else if (isCurrent() && intent.getIntExtra(InAppPurchases.EXTRA_RESULT_CODE, 0) == Activity.RESULT_OK)
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent).setAction(InAppPurchases.ACTION_PURCHASE));
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        // The position is read before the receiver is registered, so every broadcast is compared
        // against this page's index.
        position = requireArguments().getInt(ARG_POSITION);
        webView = view.findViewById(R.id.article_webview);
        progressBar = view.findViewById(R.id.article_progress);
        paywallOverlay = view.findViewById(R.id.article_paywall);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CEDWebView(null, this, this));
        // The saved zoom is applied before any content loads.
        setTextSize(ArticleText.getDelta(requireContext()));
        // The handler is bound to this view's paywall overlay, so a new one is made with each
        // view.
        meteringHandler = new MeteringHandler(requireActivity(), paywallOverlay);

        IntentFilter filter = new IntentFilter(ACTION_ITEM_POSITION);
        filter.addAction(ArticleText.ACTION_TEXT_SIZE);
        filter.addAction(InAppPurchases.FEED_ACTION_PURCHASE);
        // Registered before the article is set, so a selection broadcast can arrive during a
        // download. show then simply returns while article is null, and setArticle shows the page
        // later.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter);

        Item item = (Item) requireArguments().getSerializable(ARG_ITEM);
        // A page marked by id downloads its article; otherwise the passed item already holds the
        // body.
        if (requireArguments().getBoolean(ARG_BY_ID))
            download(item.getId());
        else
            setArticle(new ArticleItem(item));
        return view;
    }

    private void download(String id) {
        showProgress(true);
        downloadJSON = new DownloadJSON(requireContext(), ((Article) requireActivity()).getFeedUrl(),
                Config.getParamsArticle(requireContext(), id), new ResponseFeed());
        downloadJSON.setiParser(new IParser() {
            @Override
            public void parseCompleted(Object result) {
                showProgress(false);
                // Only the first filtered item is used. An empty result leaves article null, so
                // show does nothing and the page stays blank.
                LinkedList<Item> items = ((ResponseFeed) result).getItemsFiltered();
                if (!items.isEmpty())
                    setArticle(new ArticleItem(items.getFirst()));
            }

            @Override
            public void parseError(boolean connectionError) {
                showProgress(false);
            }
        });
        downloadJSON.start();
    }

    private void setArticle(ArticleItem article) {
        this.article = article;
        // A free article is unlocked at once, even off screen, so swiping to it shows the body
        // without a metering check.
        if (!article.isPay())
            unlock();
        // A page that is already current when its article arrives gets no further position
        // broadcast, so it shows itself here.
        if (isCurrent())
            show();
    }

    private boolean isCurrent() {
        // False when the fragment is detached or hosted by another activity, so callbacks from a
        // finished download do not call into Article.
        return getActivity() instanceof Article && ((Article) getActivity()).getCurrentPosition() == position;
    }

    /**
     * The page is now on screen. A pay article that may not be read yet is checked with metering,
     * one check at a time.
     */
    private void show() {
        // A page loaded by id can become current before its download ends; setArticle calls show
        // again once the article exists.
        if (article == null)
            return;
        Article activity = (Article) requireActivity();
        // Only a downloaded article is handed to Article as the push article.
        if (requireArguments().getBoolean(ARG_BY_ID))
            activity.setPushArticle(article);
        // HTML tags are stripped for sharing; a null body gives null share text for this position.
        activity.setShareText(article.getTesto() == null ? null : Html.fromHtml(article.getTesto()).toString().trim(), position);
        // A subscriber, or an article already unlocked, skips metering; unlock still hides the
        // overlay.
        if (unlocked || DSApplication.getInstance().isAbbonato()) {
            unlock();
        } else if (!metering) {
            // The flag is set before the call, so a repeated position broadcast during the check
            // starts no second check.
            metering = true;
            paywallOverlay.setVisibility(View.VISIBLE);
            meteringHandler.getMetering(activity, article.getId(), Config.getUserId(activity), null, false, this);
        }
    }

    private void unlock() {
        // The overlay is hidden before the early return, so a repeated unlock still removes a
        // paywall that show made visible.
        paywallOverlay.setVisibility(View.GONE);
        if (unlocked)
            return;
        unlocked = true;
        // The title is prepended as an h1 heading. The deploy URL is used as base so that relative
        // links and images in the body resolve.
        webView.loadDataWithBaseURL(Config.getUrlDeploy(requireContext()),
                "<h1>" + article.getTitolo() + "</h1>" + article.getTesto(), "text/html", "utf-8", null);
    }

    private void setTextSize(int delta) {
        // Integer arithmetic truncates: a delta of -2 gives 14 * 100 / 16 = 87 percent.
        webView.getSettings().setTextZoom((BASE_TEXT_SIZE + delta) * 100 / BASE_TEXT_SIZE);
    }

    public boolean canGoBack() {
        // Lets the host check for back navigation within this page's own WebView history.
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Unlike buyCompleted, this also dismisses the metering handler's UI before unlocking.
     */
    public void onPurchased() {
        metering = false;
        meteringHandler.dismiss();
        unlock();
    }

    @Override
    public void buyCompleted() {
        metering = false;
        unlock();
    }

    @Override
    public void alreadyRead() {
        metering = false;
        unlock();
    }

    @Override
    public void error() {
        // A failed check only clears the flag, so the overlay stays up and the next show starts a
        // new check.
        metering = false;
    }

    @Override
    public void hidePaywall() {
        // Closing the paywall leaves the article locked; the next show checks again.
        metering = false;
        meteringHandler.dismiss();
    }

    @Override
    public void returnView(View view) {
    }

    @Override
    public void onPageFinished(@NonNull WebView view) {
    }

    @Override
    public void openShareActivity() {
        ((Article) requireActivity()).getFabButton().performClick();
    }

    @Override
    public void loadUrl(@NonNull String s) {
        webView.loadUrl(s);
    }

    @Override
    public void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void openMailActivity(@NonNull MailTo mt) {
        // The fields of the mailto link are passed to WebChildActivity's email intent.
        startActivity(WebChildActivity.newEmailIntent(requireContext(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));
    }

    @Override
    public void onDestroyView() {
        // This matches the registration in onCreateView, so a page whose view is gone gets no more
        // broadcasts.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        // downloadJSON exists only for a page loaded by id.
        if (downloadJSON != null)
            downloadJSON.onDestroy();
        meteringHandler.dismiss();
        meteringHandler.destroy();
        webView.destroy();
        super.onDestroyView();
    }
}
