/*
 * Shows one newspaper issue page by page in a ViewPager, built once the view model publishes a
 * Timone for the newspaper, edition and issue taken from the launching Intent. Pager indexes and
 * 1-based page numbers are converted by getRealPagePosition and convertPosition: one page per item
 * in portrait, spreads in landscape. Thumbnails, sections, search results and bookmarks all end up
 * moving the pager, and each idle pager state counts toward an interstitial ad. Opening, closing,
 * page changes, backgrounding, zoom and pan are recorded through the events view model; zoom and
 * pan also measure how much of each article's area is in view.
 */
package it.taldalor.ilmessaggerofeed.flipper

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.Region
import android.graphics.RegionIterator
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd
import com.google.gson.Gson
import it.taldalor.Config
import it.taldalor.flipper.models.ArticleRaw
import it.taldalor.flipper.models.Bookmark
import it.taldalor.flipper.models.Favorite
import it.taldalor.flipper.models.Page
import it.taldalor.flipper.models.Section
import it.taldalor.flipper.models.Timone
import it.taldalor.flipper.models.enrichments.Enrichment
import it.taldalor.flipper.models.geometry.GeometryElement
import it.taldalor.flipper.pager.FlipperAdapter
import it.taldalor.flipper.pager.FlipperSurface
import it.taldalor.flipper.pager.IFlipperSurfaceClickListener
import it.taldalor.flipper.pager.IFlipperSurfacePanListener
import it.taldalor.flipper.pager.IFlipperSurfaceZoomListener
import it.taldalor.flipper.thumbnail.IThumbnailEvents
import it.taldalor.flipper.thumbnail.ThumbnailContainer
import it.taldalor.ilmessaggerofeed.R
import it.taldalor.ilmessaggerofeed.TrackArticle
import it.taldalor.ilmessaggerofeed.application.DSApplication
import it.taldalor.ilmessaggerofeed.database.EventsViewModel
import it.taldalor.ilmessaggerofeed.flipper.article.ArticleActivity
import it.taldalor.ilmessaggerofeed.flipper.article.ArticleSmartphone
import it.taldalor.ilmessaggerofeed.flipper.enrichment.gallery.EGalleryOldSfogliatore
import it.taldalor.ilmessaggerofeed.flipper.enrichment.gallery.EGalleryTablet
import it.taldalor.ilmessaggerofeed.flipper.enrichment.link.ELinkOldSfogliatore
import it.taldalor.ilmessaggerofeed.flipper.enrichment.video.EVideoOldSfogliatore
import it.taldalor.ilmessaggerofeed.flipper.enrichment.video.EVideoTablet
import it.taldalor.ilmessaggerofeed.flipper.search.Search
import it.taldalor.ilmessaggerofeed.flipper.thumbnail.ThumbnailAdapterCed
import it.taldalor.ilmessaggerofeed.flipper.utils.SQLiteHelper
import it.taldalor.ilmessaggerofeed.flipper.utils.toFavoriteArticle
import it.taldalor.statistiche.DSAnalytics
import it.taldalor.utility.DSLog
import it.taldalor.utility.SQLiteTimoneHelper
import it.taldalor.utility.Utilities
import it.taldalor.utility.Utility
import it.elemedia.webtrekk.WebtrekkHandler
import java.io.Serializable
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_issue_reader.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registered as the listener for page changes, thumbnail and section clicks, surface clicks, zoom,
 * pan and app backgrounding, so each user interaction arrives here as a callback.
 */
class IssueReaderActivity : AppCompatActivity(),
        ViewPager.OnPageChangeListener,
        IThumbnailEvents,
        IFlipperSurfaceClickListener,
        IFlipperSurfaceZoomListener, IFlipperSurfacePanListener,
        DSApplication.BackgroundListener {

    private val mViewModel: IssueReaderViewModel by viewModels()
    /**
     * Built with AndroidViewModelFactory.create rather than through a ViewModelProvider, so a new
     * instance is made on first use and is not kept in this activity's ViewModelStore.
     */
    private val eventsViewModel: EventsViewModel by lazy { ViewModelProvider.AndroidViewModelFactory(application).create(EventsViewModel::class.java) }

    /**
     * Set in onCreate from the Intent extras, falling back to an empty string, so the tracking
     * calls always get a non-null value.
     */
    private lateinit var newspaper: String
    private lateinit var edition: String
    private lateinit var issue: String

    private var mAdapterFlipper: FlipperAdapter? = null
    private var mBookmark: Bookmark? = null
    private var mTimone: Timone? = null
    /**
     * Read once in onCreate; every position conversion in this class is interpreted against this
     * value.
     */
    private var mOrientation: Int = 0
    /**
     * Pager index that initPager applies; it is computed from saved state, the PAGE extra or a
     * bookmark, with the bookmark taking precedence.
     */
    private var mCurrentPosition: Int = 0
    private var mThumbnailContainer: ThumbnailContainer? = null
    /**
     * Key-value settings passed as the SERVICES extra and read only through getValueService.
     */
    private var servicesList: HashMap<String, String>? = null
    /**
     * Number of idle pager states between interstitial ads; the default of 20 is replaced by the
     * "adv_num_sfogli" service when one is set.
     */
    private var advNumSfogli: Int = 20

    /**
     * Keys for the launching Intent extras and for the saved instance state.
     */
    companion object {
        const val TAG = "IssueReaderActivity"

        const val ISSUE = "issue"
        const val PAGE = "page"
        const val NEWSPAPER = "newspaper"
        const val EDITION = "edition"
        const val SERVICES = "services"

        const val ARG_CURRENT_POSITION = "ARG_CURRENT_POSITION"
        const val ARG_ORIENTATION = "ARG_ORIENTATION"
        const val ARG_THUMBNAIL_OPEN = "ARG_THUMBNAIL_OPEN"
    }

    /**
     * Order matters: the layout must be set before the synthetic views are used, the extras must
     * be read before tracking and start, and the observers are registered before mViewModel.start
     * so they receive its results.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue_reader)

        if (Utility.isNormalScreen(this))
            // When Utility.isNormalScreen reports true, only the two portrait orientations are
            // allowed, so mOrientation stays portrait.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        newspaper = intent.getStringExtra(NEWSPAPER) ?: ""
        edition = intent.getStringExtra(EDITION) ?: ""
        issue = intent.getStringExtra(ISSUE) ?: ""
        // The SERVICES extra must be present, because a null result fails the cast to the non-null
        // HashMap type.
        servicesList = intent.getSerializableExtra(SERVICES) as HashMap<String, String>
        // A missing or blank value keeps the default; any other value must be numeric for toInt,
        // e.g. "10" makes an interstitial load every 10 idle states.
        var value = getValueService("adv_num_sfogli")
        if(!value.isNullOrBlank()) {
            advNumSfogli = value.toInt()
        }

        mOrientation = resources.configuration.orientation

        mThumbnailContainer = ThumbnailContainer(
            this,
            thumbnails_recyclerview,
            sections_recyclerview,
            false,
            ThumbnailAdapterCed()
        )
        mThumbnailContainer!!.setThumbnailEvents(this)
        // mTimone is still null here; initPager passes the loaded Timone to the container later.
        mThumbnailContainer!!.setTimone(mTimone)

        // The title is null at this point and is replaced with the Timone's description in
        // initPager.
        toolbar.title = mTimone?.newspaperDescription
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The saved position is a pager index in the old orientation; e.g. index 5 saved in
        // portrait becomes convertPosition(5, LANDSCAPE) = 6 / 2 = 3 after rotating to landscape.
        if (savedInstanceState != null) {
            val orientation = savedInstanceState.getInt(ARG_ORIENTATION)
            mCurrentPosition = savedInstanceState.getInt(ARG_CURRENT_POSITION, 0)
            if (orientation != mOrientation) {
                DSLog.i(TAG, "ORIENTATION CHANGE - POSITION: $mCurrentPosition")
                mCurrentPosition = convertPosition(mCurrentPosition, mOrientation)
                DSLog.i(TAG, "ORIENTATION CHANGE - NEW POSITION: $mCurrentPosition")
            }
        } else if (intent.getIntExtra(PAGE, 0) > 0) mCurrentPosition = getRealPagePosition(intent.getIntExtra(PAGE, 0))

        WebtrekkHandler.trackViewSfoglio(this, "SFOGLIO", newspaper, edition, issue, null)
        DSAnalytics.openFlipper(this, issue, edition)

        mViewModel.updateProgress.observe(this, mUpdateProgressObserver)
        mViewModel.timoneLive.observe(this, mTimoneReadyObserver)
        mViewModel.status.observe(this,mWorkerObserver)

        mViewModel.start(newspaper, edition, issue)

        // Records the opening of the reader on page 1 with action "APRI".
        eventsViewModel.createEvent(
            edition,
            issue,
            1,
            "SFOGLIO",
            "APRI",
            "",
            0,
                null)

        // No adapter exists yet, so getRealPosition falls back to 0 and the label shows "01" until
        // pages load.
        setTextCurrentPage()

        // Registered here and cleared in onDestroy so onGoToBackground only fires while this
        // activity exists.
        DSApplication.appInstance.setBackgroundListener(this)
    }

    /**
     * Releases the thumbnail container, the surfaces' images and the view model's task, and clears
     * the background listener, before the superclass tears the activity down.
     */
    override fun onDestroy() {
        WebtrekkHandler.stopSession(this)
        mThumbnailContainer?.onDestroy()
        FlipperSurface.destroyImages()
        mViewModel.stopTask()
        DSApplication.appInstance.setBackgroundListener(null)
        super.onDestroy()
    }

    /**
     * Stores the pager index together with the orientation it belongs to, so onCreate can convert
     * it if the new orientation differs.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_ORIENTATION, mOrientation)
        outState.putInt(ARG_CURRENT_POSITION, pager_flipper.currentItem)
        outState.putBoolean(ARG_THUMBNAIL_OPEN, mThumbnailContainer?.isOpen() ?: false)
    }

    /**
     * Back first closes an open thumbnail strip; only when the strip is closed is "CHIUDI"
     * recorded and the activity finished.
     */
    override fun onBackPressed() {
        if (mThumbnailContainer?.isOpen() == true) mThumbnailContainer?.hideThumbnail()
        else {
            eventsViewModel.createEvent(
                edition,
                issue,
                0,
                "SFOGLIO",
                "CHIUDI",
                "",
                0,
                    null)
            super.onBackPressed()
        }
    }

    /**
     * Runs for each non-null Timone the view model emits and builds a new adapter each time; a
     * saved bookmark overrides any position restored from state or the PAGE extra.
     */
    private fun initPager(timone: Timone) {
        val bookmark: Bookmark? = mViewModel.getBookmark(timone)
        if (null != bookmark) mCurrentPosition = getBookmarkPosition(bookmark, mOrientation)
        mBookmark = bookmark
        mTimone = timone
        mThumbnailContainer?.setTimone(timone)
        supportActionBar?.title = timone.newspaperDescription

        mAdapterFlipper = FlipperAdapter(mTimone, mOrientation)
        mAdapterFlipper!!.setBookmark(mBookmark)
        mAdapterFlipper!!.setSurfaceClickListener(this)
        mAdapterFlipper!!.setSurfaceZoomListener(this)
        mAdapterFlipper!!.setSurfacePanListener(this)

        // The adapter is attached before the starting position and current item are set, so the
        // pager has pages to move to.
        pager_flipper.adapter = mAdapterFlipper
        pager_flipper.addOnPageChangeListener(this)
        pager_flipper.setStartingPosition(mCurrentPosition)
        pager_flipper.currentItem = mCurrentPosition
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.flipper, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar Up arrow goes through onBackPressed, so it also closes the thumbnails first.
        if (id == android.R.id.home) onBackPressed()
        else if (id == R.id.btn_thumbnail) {
            // Before the Timone loads this does nothing, but the click is still consumed.
            if (null != mTimone && null != mThumbnailContainer)
                mThumbnailContainer?.toggleThumbnail(mAdapterFlipper?.getRealPosition(pager_flipper.currentItem) ?: 0)
            return true
        } else if (id == R.id.btn_bookmark) {
            if (null != mTimone) {
                // toggleBookmark returns null when the current page was already bookmarked, and
                // that null is passed on to the adapter and to the visible surfaces.
                val bookmark = toggleBookmark(mTimone!!, mBookmark)
                mAdapterFlipper?.setBookmark(bookmark)
                notifyBookmarkChange(bookmark)
                mBookmark = bookmark
            } else DSLog.e(TAG, "Timone IS NULL")
            return true
        } else if (id == R.id.btn_search) {
            if (null != mTimone) {
                val i = Intent(this, Search::class.java)
                i.putExtra(ArticleActivity.ARGS_EDITION, mTimone?.edition)
                i.putExtra(ArticleActivity.ARGS_NEWSPAPER, mTimone?.newspaper)
                i.putExtra(ArticleActivity.ARGS_ISSUE, mTimone?.issue)
                // Request code 107 is matched in onActivityResult to jump to the page the search
                // returns.
                startActivityForResult(i, 107)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The pair is (done, total); equal values, including (0, 0), hide the download bar. E.g. (3,
     * 12) sets the bar to 3 of 12 and shows "Download: 25 %".
     */
    private val mUpdateProgressObserver: Observer<Pair<Int, Int>> = Observer {
        if (it.first == it.second) progress_bar_download.visibility = View.GONE
        else {
            download_progress.progress = it.first
            download_progress.max = it.second
            val progress = ((it.first.toDouble() / it.second) * 100).roundToInt()
            download_text.text = "Download: $progress %"
            if (progress_bar_download.visibility != View.VISIBLE) progress_bar_download.visibility = View.VISIBLE
        }
    }

    /**
     * Null values are ignored; a filled Timone builds the pager and removes the start loader.
     */
    private val mTimoneReadyObserver: Observer<Timone?> = Observer {
        if (null != it) {
            DSLog.i(TAG, "Timone ready $it")
            DSLog.i(TAG, "TIMONE FILLED WITH GEOMETRIES")
            initPager(it)
            setStartLoaderVisibility(false)
        }
    }

    /**
     * Reacts only to DownloadingTimone, CoverCompleted and HideStartLoader; other or null statuses
     * change nothing.
     */
    private val mWorkerObserver: Observer<IssueReaderViewModel.Status?> = Observer {
        if(null != it) {
            if(it is IssueReaderViewModel.Status.DownloadingTimone)
                setStartLoaderVisibility(true)
            else if(it is IssueReaderViewModel.Status.CoverCompleted)
                setCoverImg(it.imageCover)
            else if(it is IssueReaderViewModel.Status.HideStartLoader)
                setStartLoaderVisibility(false)
        }
    }

    private fun setStartLoaderVisibility(visibility: Boolean) {
        start_loader.visibility = if(visibility) View.VISIBLE else View.GONE
    }

    /**
     * The decode and the assignment are posted to the view's queue so they run on the main thread;
     * an unreadable file makes decodeFile return null, which clears the image.
     */
    private fun setCoverImg(imageCover: String) {
        loader_imageview.post {
            loader_imageview.setImageBitmap(BitmapFactory.decodeFile(imageCover))
        }
    }

    /**
     * Labels are 1-based and zero-padded. E.g. in landscape, real index 3 on a spread that is not
     * a single page gives "04 / 05"; in portrait it gives "04".
     */
    private fun setTextCurrentPage() {
        val page = mAdapterFlipper?.getRealPosition(pager_flipper.currentItem) ?: 0
        var pageText = String.format(Locale.getDefault(), "%02d", page + 1)
        val isSinglePage: Boolean = mAdapterFlipper?.isSinglePage(page, pager_flipper.currentItem) ?: false

        // In landscape two pages are shown side by side
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && !isSinglePage)
            pageText += " / " + String.format(Locale.getDefault(), "%02d", page + 2)

        text_flipper.text = pageText
    }

    /**
     * Keeps at most one bookmark: any existing one is deleted first. If it was on the current page
     * (e.g. bookmark "5" with real position 4) nothing is added and null is returned; otherwise a
     * new bookmark for the current page is created.
     */
    private fun toggleBookmark(timone: Timone, bookmark: Bookmark?): Bookmark? {
        val currentSurface: FlipperSurface? = mAdapterFlipper?.current_surface
        // The bookmark page is the current surface's real position plus one, falling back to page
        // 1 when there is no current surface.
        val position: Int = (currentSurface?.realPosition ?: 0) + 1
        var addNew = true

        if (bookmark != null && bookmark.page == position.toString()) addNew = false

        if (bookmark != null) if (mViewModel.deleteBookmark(bookmark)) DSLog.i(TAG, "Existing Bookmark deleted")

        return if (addNew) addBookmark(timone, position)
        else null
    }

    /**
     * Updates the surfaces already attached to the pager; the range includes childCount, where
     * getChildAt returns null and the safe call skips it.
     */
    private fun notifyBookmarkChange(bookmark: Bookmark?) {
        for (i in 0..pager_flipper.childCount) {
            val surface = pager_flipper.getChildAt(i) as FlipperSurface?
            surface?.updateBookmark(bookmark)
        }
    }

    /**
     * Turns a 1-based page number into a pager index. Portrait subtracts one (page 7 gives 6);
     * landscape rounds odd pages down and halves, so page 1 gives 0, pages 2 and 3 give 1, and
     * pages 4 and 5 give 2. Any other orientation returns the number unchanged.
     */
    private fun getRealPagePosition(pageNumber: Int): Int {
        var newPage: Int = pageNumber
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) newPage--
        else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (pageNumber % 2 == 1) newPage--
            newPage /= 2
        }
        return newPage
    }

    private fun gotoRealPage(pageNumber: Int) {
        DSLog.i(TAG, "gotoRealPage PAGE: $pageNumber")
        // The jump is animated, and onPageSelected and the idle callback follow from it like a
        // swipe.
        pager_flipper.setCurrentItem(getRealPagePosition(pageNumber), true)
    }

    /**
     * bookmark.page is a 1-based numeric string. E.g. "6" gives index 5 in portrait, or
     * convertPosition(5, LANDSCAPE) = 3 in landscape, the same spread getRealPagePosition(6)
     * gives.
     */
    private fun getBookmarkPosition(bookmark: Bookmark, orientation: Int): Int {
        val currentPosition = bookmark.page.toInt() - 1
        return if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            convertPosition(currentPosition, orientation)
        else currentPosition
    }

    /**
     * Maps a position into `orientation`. To landscape, portrait indexes 1, 2 become spread 1 and
     * 3, 4 become spread 2. To portrait, spread n > 0 becomes 2n − 1, the left page of that
     * spread, and the cover spread 0 stays 0.
     */
    private fun convertPosition(position: Int, orientation: Int): Int {
        return when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                var pos = position
                if (pos % 2 == 1) pos += 1
                pos / 2
            }
            Configuration.ORIENTATION_PORTRAIT -> if (position > 0) (position * 2) - 1 else position
            else -> position
        }
    }

    /**
     * The bookmark takes its fields from the Timone's toFlipperBookmark and the 1-based page as a
     * string; the view model stores it and returns the bookmark that is then kept in mBookmark.
     */
    private fun addBookmark(timone: Timone, pageNum: Int): Bookmark {
        val flipperBookmark = timone.toFlipperBookmark()
        flipperBookmark.page = pageNum.toString()
        return mViewModel.addBookmark(flipperBookmark)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 107) {
            // The "PAGE" extra is a 1-based page number that goes through the same conversion as
            // thumbnail and section clicks; it defaults to -1 when absent.
            gotoRealPage(data!!.getIntExtra("PAGE", -1))
        }
    }

    /**
     * The tracked page is the pager index plus one and is not converted to a real page, so in
     * landscape it counts spreads.
     */
    override fun onPageSelected(page: Int) {
        setTextCurrentPage()

        WebtrekkHandler.trackViewSfoglio(this, "SFOGLIO", newspaper, edition, issue, (page + 1).toString())
        eventsViewModel.createEvent(
            edition,
            issue,
            page + 1,
            "SFOGLIO",
            "NAVIGA",
            "",
            0,
                null)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Counts every return to the idle state, including a drag that ends on the same page. The
     * count lives in this activity's Intent under "SCROLLED_PAGES"; e.g. with advNumSfogli = 20,
     * the 20th idle state loads an ad and the count resets to 0.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Show an interstitial every advNumSfogli page turns
            var scrolledPages = intent.getIntExtra("SCROLLED_PAGES", 0)
            scrolledPages += 1
            if(scrolledPages == advNumSfogli) {
                // This callback already runs on the main thread, so runOnUiThread runs
                // loadInterstitial immediately.
                this.runOnUiThread { loadInterstitial() }
                scrolledPages = 0
            }
            intent.putExtra("SCROLLED_PAGES", scrolledPages)

            // The container works on real page indexes, so the pager index is converted first.
            mThumbnailContainer?.setCurrentPage(mAdapterFlipper?.getRealPosition(pager_flipper.currentItem) ?: 0)
            mThumbnailContainer?.scrollToPosition(mAdapterFlipper?.getRealPosition(pager_flipper.currentItem) ?: 0)

            // From here on `mCurrentPosition` holds the real page index.
            mCurrentPosition = mAdapterFlipper?.getRealPosition(pager_flipper.currentItem) ?: 0

        }
    }

    override fun onThumbnailClick(thumbnailPage: Page?, adapterPosition: Int) {
        // adapterPosition is 0-based, so adding one gives the page number that gotoRealPage
        // expects.
        gotoRealPage(adapterPosition + 1)
    }

    override fun onSectionClick(section: Section?, adapterPosition: Int) {
        // section.page is already a 1-based page number; the section must not be null.
        gotoRealPage(section!!.page)
    }

    override fun onArticleClicked(selectedArticle: Favorite?, timone: Timone?, selectedPage: Page?) {
        // The page passed to the article screen is the pager index plus one, not a real page
        // number.
        val currentPage: Int = (pager_flipper?.currentItem ?: 0) + 1

        val intent = Intent(baseContext, ArticleSmartphone::class.java)

        intent.putExtra(ArticleSmartphone.ARG_FAVORITE, selectedArticle)
        intent.putExtra(ArticleSmartphone.ARGS_NEWSPAPER, newspaper)
        intent.putExtra(ArticleSmartphone.ARGS_EDITION, edition)
        intent.putExtra(ArticleSmartphone.ARGS_ISSUE, issue)
        intent.putExtra(ArticleSmartphone.ARGS_PAGE, currentPage)

        startActivity(intent)
    }

    /**
     * The target screen depends on type_name and, for galleries and videos, on screen size. Any
     * other type, or a null enrichment, throws IllegalArgumentException.
     */
    override fun onEnrichmentClicked(enrichment: Enrichment?, enrichmentUrl: String?, selectedPage: Page?) {
        val enrichmentClass: Class<*> = when(enrichment?.type_name) {
            "GALLERY" -> if (Utilities.isNormalScreen(baseContext))
                EGalleryOldSfogliatore::class.java else EGalleryTablet::class.java
            "VIDEO" -> if (Utilities.isNormalScreen(baseContext))
                EVideoOldSfogliatore::class.java else EVideoTablet::class.java
            "LINK" -> ELinkOldSfogliatore::class.java
            else -> throw IllegalArgumentException("Enrichment type id not valid")
        }

        val intent = Intent(baseContext, enrichmentClass)

        intent.putExtra("enrichment", enrichment as Serializable)
        intent.putExtra("newspaper", mTimone?.newspaper)
        intent.putExtra("newspaper_description", mTimone?.newspaperDescription)
        intent.putExtra("issue_description", mTimone?.issueDescription)

        startActivity(intent)
    }

    /**
     * Loads a new interstitial each time, with the ad unit taken from the "adv_interstitial_pdf"
     * service and AdMob network extras from Config.getADVBundle(). The ad is shown as soon as it
     * loads, and closing it does nothing.
     */
    private fun loadInterstitial() {
        val ad = PublisherInterstitialAd(this)
        ad.adUnitId = getValueService("adv_interstitial_pdf")
        ad.adListener = object : AdListener() {
            override fun onAdClosed() {}

            override fun onAdLoaded() {
                ad.show()
                super.onAdLoaded()
            }
        }
        val adRequest = PublisherAdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, Config.getADVBundle())
            .build()
        ad.loadAd(adRequest)
    }

    /**
     * Returns "" when the key is blank, the map is null or the key is absent; it returns null only
     * if the map holds a null value for the key.
     */
    private fun getValueService(service: String): String? {
        if (!TextUtils.isEmpty(service) && servicesList != null && servicesList!!.containsKey(service)) {
            return servicesList?.get(service)
        }
        return ""
    }

    /**
     * Reads the article, its reference and its word count from the issue's SQLite file found
     * through the Timone, then converts it to a FavoriteArticle. The word count string must be
     * numeric for toInt.
     */
    private fun getArticleWithRef(articleId: Int, selectedPage: Page?): FavoriteArticle {
        val pathSQLite = mTimone?.getPathSQLite(this)
        val raw: ArticleRaw? = SQLiteTimoneHelper.loadArticle(pathSQLite, articleId)
        val articleReference: String? = SQLiteHelper.getArticleReference(pathSQLite, "$articleId")
        val wordCount: String = SQLiteHelper.getWordCount(pathSQLite, "$articleId")
        val favorite = Favorite.parseFavorite(this, mTimone,selectedPage, raw)
        val favoriteArticle = toFavoriteArticle(favorite)
        favoriteArticle.articleRef = articleReference
        favoriteArticle.wordCount = wordCount.toInt()
        return favoriteArticle
    }

    /**
     * Does one database lookup per geometry, so an article drawn as n boxes yields n entries, each
     * with its own copy of the article.
     */
    private fun getGeometryDataList(listGeometries: List<GeometryEssential>?, selectedPage: Page?): List<GeometryData>? {
        return listGeometries?.map { geometry ->
            val favoriteArticle = getArticleWithRef(geometry.article_id, selectedPage)
            GeometryData(geometry, favoriteArticle)
        }?.toList()
    }

    /**
     * Returns null before the Timone loads; otherwise it returns the page's geometries for the
     * numeric pgnum, keeping only GeometryElement instances.
     */
    private fun getGeometries(selectedPage: Page): List<GeometryElement>? {
        val timone = mTimone ?: return null
        return timone.getGeometries(selectedPage.pgnum.toInt()).filterIsInstance<GeometryElement>()
    }

    /**
     * A null array is ignored; null or empty rects are dropped before tracking. ZOOM is always
     * tracked, unlike PAN.
     */
    override fun onZoomEnd(panRects: Array<Rect>?, isPan: Boolean) {
        if (null != panRects) {
            DSLog.d(TAG, "onZoomEnd: ${panRects.size}")
            val filteredRects = panRects.filter { it != null && !it.isEmpty }
            trackAction("ZOOM", filteredRects)
        }
    }

    override fun onOpenZoom() {
        DSLog.d(TAG, "onOpenZoom: ")
    }

    /**
     * PAN events go through the same filtering, and trackAction records them only when
     * eventCanBeTracked allows it.
     */
    override fun onPan(panRects: Array<Rect>) {
        DSLog.d(TAG, "onPan: ${panRects.size}")
        val filteredRects = panRects.filter { it != null && !it.isEmpty }
        trackAction("PAN", filteredRects)
    }

    /**
     * Share of this rect in the summed area of all rects. E.g. rects of 300×400 and 100×400 give
     * 120000 / 160000 → 75. Callers pass only non-empty rects, so the sum is positive.
     */
    private fun getPagePercentageInView(pageArea: Rect, pageAreas: List<Rect>): Int {
        val totalArea = pageAreas.fold(0) { acc, rect -> acc + (rect.width() * rect.height()) }
        return (((pageArea.width() * pageArea.height()).toDouble() / totalArea) * 100).toInt()
    }

    /**
     * Groups geometries by article_id, keeping input order within each group.
     */
    private fun getGeometryMap(listOfGeometryEssential: List<GeometryEssential>): HashMap<Int, ArrayList<GeometryEssential>> {
        val map: HashMap<Int, ArrayList<GeometryEssential>> = HashMap()
        for (geometryEssential in listOfGeometryEssential) {
            val geometryList = map[geometryEssential.article_id]
            if (geometryList != null) {
                geometryList.add(geometryEssential)
            } else {
                val newGeometryList = ArrayList<GeometryEssential>()
                newGeometryList.add(geometryEssential)
                map[geometryEssential.article_id] = newGeometryList
            }
        }
        return map
    }

    // Percentage of the visible page area covered by each article
    private fun getArticlesPercentageInView(geometries: List<GeometryData>?, pageArea: Rect): HashMap<Int, Int> {
        // For each article, every box that touches the visible area is cut out of a copy of that
        // area; the covered area is the visible area minus what remains. Because Region
        // differences merge shapes, boxes of one article that overlap are not counted twice.
        val result: HashMap<Int, Int> = HashMap()
        val areas: HashMap<Int, Int> = HashMap()

        val listGeometryEssential = geometries?.map { it.geometryEssential }
        val geometriesMap = listGeometryEssential?.let { getGeometryMap(it) }

        if (null != listGeometryEssential && null != geometriesMap) {
            for ((k, v) in geometriesMap.entries) {
                var remainingRegion: Region? = Region(pageArea)
                for (g in v) {
                    val r = Rect(g.real_x, Math.abs(g.real_y), Math.abs(g.real_x) + Math.abs(g.real_width), Math.abs(g.real_y) + Math.abs(g.real_height))
                    if (k == g.article_id) {
                        val tempRegion = Region(remainingRegion)
                        tempRegion.op(r, Region.Op.INTERSECT)
                        // Only boxes that intersect the region remaining so far are subtracted;
                        // each subtraction works on a new Region.
                        if (!tempRegion.isEmpty) {
                            remainingRegion = Region(remainingRegion)
                            remainingRegion.op(r, Region.Op.DIFFERENCE)
                        }
                    }
                }
                // RegionIterator yields disjoint rectangles making up the remaining region, so
                // their summed areas give its exact size.
                val iterator = RegionIterator(remainingRegion)
                val tempRect = Rect()
                var areaOcc = 0
                while (iterator.next(tempRect)) {
                    areaOcc += Math.abs(tempRect.width()) * Math.abs(tempRect.height())
                }
                // E.g. a visible area of 100×100 and one box covering its right half leave 5000,
                // so the article covers 10000 − 5000 = 5000.
                areaOcc = Math.abs(pageArea.width()) * Math.abs(pageArea.height()) - areaOcc
                areas[k] = areaOcc
            }
        }

        val pageTotalArea = Math.abs(pageArea.width()) * Math.abs(pageArea.height())

        for ((k, v) in areas.entries) {
            var isTracked = false
            if (result[k] != null) isTracked = result[k] != 0

            if (!isTracked) {
                if (v == 0)
                    result[k] = 0
                else
                    result[k] = (((v.toDouble() / pageTotalArea) * 100).toInt())
            }
        }
        return result
    }

    /**
     * Reduces headline HTML to plain text for the JSON payload; API 24 and above use compact mode,
     * and null or empty input gives "".
     */
    private fun cleanHtml(html: String?): String {
        return when {
            html == null || html.isEmpty() -> ""
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->
                Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString()
            else -> Html.fromHtml(html).toString()
        }
    }

    /**
     * Records one "PAGINA" event for the page on screen and, in a two-page spread, another for the
     * next page. Each event carries the share of the gesture area that page takes, plus a JSON
     * array with each article's cleaned headline, id, signature, word count and visible
     * percentage.
     */
    private fun trackAction(event: String, rects: List<Rect>) {
        if(event == "PAN" && !eventsViewModel.eventCanBeTracked()) {
            return
        }

        val realPosition = mAdapterFlipper?.getRealPosition(pager_flipper.currentItem) ?: 0
        val selectedPage: Page? = mTimone?.getPage(realPosition)
        val geometries: List<GeometryElement>? = selectedPage?.let { getGeometries(it) }
        val listGeometryEssential: List<GeometryEssential>? = geometries?.map { toGeometryEssential(it) }
        val geometryDataList: List<GeometryData>? = selectedPage?.let { getGeometryDataList(listGeometryEssential, it) }
        if (null != selectedPage) {
            // The first rect belongs to the page at realPosition; with no rect, no event is
            // recorded for that page.
            val articleRect = rects.firstOrNull()
            if (null != articleRect) {
                val articlesPercentageInView = getArticlesPercentageInView(geometryDataList, articleRect)
                val pagePercentageViewed = getPagePercentageInView(articleRect, rects)
                val jsonArray = geometryDataList?.map { it.favoriteArticle }
                        ?.map {
                            JSONObject(Gson().toJson(TrackArticle(
                                    cleanHtml(it.headline),
                                    it.article_id,
                                    it.signature,
                                    it.wordCount,
                                    articlesPercentageInView[it.article_id] ?: 0
                            )))
                        }
                        ?.let { JSONArray(it) }
                // The thumbnail path joins the Timone's folder path and the page's thumb name.
                val thumbnailUrl = mTimone?.getPathFolderTimone(this) + selectedPage.thumb
                eventsViewModel.createEvent(
                    edition,
                    issue,
                    selectedPage.pgnum?.toInt() ?: 0,
                    "PAGINA",
                    event,
                    thumbnailUrl,
                    pagePercentageViewed,
                        jsonArray)
            }

            // In a two-page spread the second page is tracked too
            val isTwoPageSpread :Boolean = mAdapterFlipper?.isSinglePage(selectedPage.pgnum.toInt() - 1, pager_flipper.currentItem) == false
            if (isTwoPageSpread) {
                // The second page is realPosition + 1 and is measured against rects[1]; a gesture
                // that reported only one rect records nothing for it.
                val selectedPage2: Page? = mTimone?.getPage(realPosition + 1)
                val geometries2 = selectedPage2?.let { getGeometries(it) }
                val listGeometryEssential2 = geometries2?.map { toGeometryEssential(it) }
                val geometryDataList2: List<GeometryData>? = selectedPage2?.let { getGeometryDataList(listGeometryEssential2, it) }
                val articleRect2 = rects.getOrNull(1)
                if (null != articleRect2) {
                    val articlesPercentageInView2 = getArticlesPercentageInView(geometryDataList2, articleRect2)
                    // Both pages are measured against the same summed area, so their two shares
                    // add up to about 100, e.g. 75 and 25, less truncation.
                    val pagePercentageViewed2 = getPagePercentageInView(articleRect2, rects)
                    val jsonArray2 = geometryDataList2?.map { it.favoriteArticle }
                            ?.map {
                                JSONObject(Gson().toJson(TrackArticle(
                                        cleanHtml(it.headline),
                                        it.article_id,
                                        it.signature,
                                        it.wordCount,
                                        articlesPercentageInView2[it.article_id] ?: 0
                                )))
                            }
                            ?.let { JSONArray(it) }
                    val thumbnailUrl2 = mTimone?.getPathFolderTimone(this) + selectedPage2?.thumb
                    eventsViewModel.createEvent(
                            edition,
                            issue,
                            selectedPage2?.pgnum?.toInt() ?: 0,
                            "PAGINA",
                            event,
                            thumbnailUrl2,
                            pagePercentageViewed2,
                            jsonArray2)
                }
            }
        }
    }

    /**
     * Records "BACKG" with the pager index plus one, or 1 when the pager view is no longer
     * available.
     */
    override fun onGoToBackground() {
        DSLog.d(TAG, "onGoToBackground: ")
        eventsViewModel.createEvent(
            edition,
            issue,
            if(pager_flipper == null) 1 else pager_flipper.currentItem + 1,
            "SFOGLIO",
            "BACKG",
            "",
            0,
                null)
    }

    override fun onThumbnailsVisibilityChanged(isVisible: Boolean) {}
}
