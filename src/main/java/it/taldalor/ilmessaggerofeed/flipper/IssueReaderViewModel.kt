/*
 * Downloads one newspaper issue for a reader screen and reports its progress to observers through
 * LiveData. start runs startTask under a mutex on the IO dispatcher. startTask fetches the issue's
 * timone JSON, caches it on disk or falls back to the cached copy, parses it, builds a string
 * configuration map and hands both to a Downloader that reports back through the OnDownload
 * callbacks below. Those callbacks post Status values and progress pairs, load page geometries
 * once the SQLite file arrives, broadcast page completion, and on completion insert or update the
 * issue's stored version in ConfigurationDB.
 */
package it.taldalor.ilmessaggerofeed.flipper

import android.app.Application
import android.content.Intent
import android.webkit.CookieManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import it.taldalor.BGApplication
import it.taldalor.Config
import it.taldalor.flipper.download.Downloader
import it.taldalor.flipper.download.OnDownload
import it.taldalor.flipper.download.ProgressDownload
import it.taldalor.flipper.models.Bookmark
import it.taldalor.flipper.models.Page
import it.taldalor.flipper.models.Timone
import it.taldalor.hydra.ConfigurationDB
import it.taldalor.hydra.model.IssueUtilities
import it.taldalor.ilmessaggerofeed.flipper.utils.CustomCookieJar
import it.taldalor.utility.DSLog
import it.taldalor.utility.FileUtilities
import it.taldalor.utility.Params
import it.taldalor.utility.SQLiteTimoneHelper
import it.taldalor.utility.UUIDHandler
import it.taldalor.utility.Utilities
import it.taldalor.utility.network.NetworkUtilities
import it.taldalor.utility.network.UserAgentInterceptor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

class IssueReaderViewModel(application: Application) : AndroidViewModel(application), OnDownload {

  /**
   * Of these states, this class itself posts only DownloadingTimone, EndedWithError, PageProgress,
   * TimoneFilledWithGeometries, CoverCompleted and HideStartLoader.
   */
  sealed class Status {
    object Started : Status()
    object DownloadingTimone : Status()

    data class TimoneDownloaded(val timoneFlipper: Timone) : Status()

    data class CoverCompleted(val progress: Int, val maxProgress: Int, val imageCover: String) :
      Status()

    data class TimoneFilledWithGeometries(val timoneFlipper: Timone) : Status()

    object HideStartLoader : Status()

    object ShowProgress : Status()

    data class PageProgress(val progress: Int, val maxProgress: Int, val label: String) : Status()

    object EndedWithError : Status()

    object Ended : Status()
  }

  /**
   * Assigned only in startDownloader, so coverCompleted would throw
   * UninitializedPropertyAccessException if it ran before any startTask reached that point.
   */
  private lateinit var downloader: Downloader
  /**
   * Holds the timone parsed by the latest startTask; sqlCompleted attaches geometries to this same
   * object before publishing it.
   */
  private var timoneFlipper: Timone? = null
  val status = MutableLiveData<Status>()
  val timoneLive = MutableLiveData<Timone?>(null)
  /**
   * Configured once in init and passed to every Downloader created here, so all requests share the
   * user agent, cookie jar and redirect settings.
   */
  private val okHttpClientBuilder: OkHttpClient.Builder
  /**
   * Pairs are (progress, maxProgress); completed posts (0, 0) once the issue is recorded.
   */
  private val _updateProgress = MutableLiveData<Pair<Int, Int>>()
  val updateProgress: LiveData<Pair<Int, Int>>
    get() = _updateProgress
  private val configurationDB: ConfigurationDB
  private val mutex = Mutex()

  init {

    val okHttpClient = OkHttpClient()
    val okHttpBuilder = okHttpClient.newBuilder()
    // The header value is the system http.agent property, a space, then the package name.
    val userAgent = (System.getProperty("http.agent")
        + " " + getApplication<BGApplication>().getPackageName())
    okHttpBuilder.addInterceptor(UserAgentInterceptor(userAgent))

    val cookieManager = CookieManager.getInstance()
    // The jar is built around the single process-wide WebView CookieManager.
    okHttpBuilder.cookieJar(CustomCookieJar(cookieManager))

    okHttpBuilder.followRedirects(true).followSslRedirects(true)
    okHttpClientBuilder = okHttpBuilder
    configurationDB = ConfigurationDB(getApplication())
  }

  /**
   * postValue is used throughout because this coroutine and the downloader callbacks run off the
   * main thread. A second start call waits for the lock until the current startTask returns.
   */
  fun start(newspaper: String, edition: String, issue: String) = viewModelScope.launch(Dispatchers.IO) {
    DSLog.i(TAG, "start method")
    // Only one issue download task runs at a time
    mutex.withLock {
      DSLog.i(TAG, "Start working...")
      startTask(newspaper, edition, issue)
    }
  }

  private fun startTask(newspaper: String, edition: String, issue: String) {
    status.postValue(Status.DownloadingTimone)
    // Each placeholder in the configured template is replaced by plain text, and ENVIRONMENT is
    // always "1".
    val url = Config.getNewUrlGetTimone(getApplication())
      .replace("@NEWSPAPER", newspaper)
      .replace("@EDITION", edition)
      .replace("@ISSUE", issue)
      .replace("@DEVICEMODEL", android.os.Build.MODEL)
      .replace("@APPID", getApplication<BGApplication>().getPackageName())
      .replace("@DEVICETYPE", if (Utilities.isNormalScreen(getApplication())) "MOBILE" else "TABLET")
      .replace("@DEVICEID", UUIDHandler.getDeviceId(getApplication()))
      .replace("@APPVERSION", Utilities.getAppVersion(getApplication()))
      .replace("@ENVIRONMENT", "1")
    DSLog.i(TAG, "URL_TIMONE: $url")

    // Folders are nested newspaper, then issue, then edition. For example, newspaper "n", edition
    // "e" and issue "7" give ".../issues/n/7/e/".
    val pathIssue = getApplication<BGApplication>().getFilesDir().toString() +
            "/issues/" + newspaper + "/" + issue + "/" + edition + "/"

    val file = File(pathIssue)
    if (!file.exists()) {
      file.mkdirs()
    }
    val pathTemp = getApplication<BGApplication>().getFilesDir().toString() + "/temp/"
    val tempDir = File(pathTemp)
    if (!tempDir.exists()) {
      tempDir.mkdirs()
    }

    // Get timone
    var jsonTimone: String? = null
    val timoneFile = File(pathIssue + "timone.json")
    try {
      // A successful, non-empty reply overwrites the cached timone.json. An exception is only
      // printed, so control falls through to the cache read below.
      jsonTimone = NetworkUtilities.post(url)
      val cartella = File(pathIssue)
      if (!cartella.exists()) {
        cartella.mkdirs()
      }
      if (jsonTimone != null && "" != jsonTimone) {
        FileUtilities.writeStringAsFile(jsonTimone, pathIssue + "timone.json")
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    // A null, empty or failed reply falls back to the cached file. If that read also fails,
    // the task ends with an error.
    if (jsonTimone == null || "" == jsonTimone) {
      try {
        jsonTimone = FileUtilities.readFromFile(timoneFile)
      } catch (e: Exception) {
        e.printStackTrace()
        status.postValue(Status.EndedWithError)
        return
      }
    }

    //TIMONE PARSER
    val timone = Timone.parse(jsonTimone)

    // This sets a process-wide value before the downloader is created, so anything reading
    // Params.SECRET_PDF sees the current config.
    Params.SECRET_PDF = Config.getSecretPdf(getApplication())

    // The Downloader receives only string values, so nested data such as the enrichment parameters
    // is encoded as JSON first.
    val configuration: HashMap<String, String> = HashMap()
    configuration["pathFolderTimone"] = timone.getPathFolderTimone(
      getApplication()
    )
    configuration["pathFolderVersion"] = timone.getPathFolderVersion(getApplication())
    configuration["pathSQLite"] = timone.getPathSQLite(getApplication())
    configuration["pathFolderTemp"] = pathTemp
    configuration["deployUrl"] = Config.getUrlDeployTimone(getApplication())
    // Parts are joined without added separators, so the configured base must end with "/". For
    // example, base "B/", newspaper "n", edition "e", issue "7" and version "3" give
    // "B/newspaper/n/edition/e/issue/7/version/3/page/-/enrichment".
    val hydraEndpoint = (Config.getNewUrlHydra(getApplication())
            + "newspaper/" + newspaper
            + "/edition/" + edition
            + "/issue/" + issue
            + "/version/" + timone.getVersion() + "/page/-/enrichment")
    configuration["hydraEndpoint"] = hydraEndpoint
    val enrichmentsParams = HashMap<String, String>()
    enrichmentsParams["appid"] = getApplication<BGApplication>().getPackageName()
    enrichmentsParams["appversion"] = Utilities.getAppVersion(getApplication())
    enrichmentsParams["deviceplatform"] = "android"
    enrichmentsParams["devicemodel"] = android.os.Build.MODEL
    // If no device id is available, the !! throws, and the task ends inside the coroutine before
    // any downloader is started.
    enrichmentsParams["deviceid"] = UUIDHandler.getDeviceId(getApplication())!!
    enrichmentsParams["devicetype"] = if (Utilities.isNormalScreen(
        getApplication()
      )
    ) "MOBILE" else "TABLET"
    enrichmentsParams["environment"] = "1"
    val enrichmentsParamsJson = Gson().toJson(enrichmentsParams)
    configuration["enrichmentsParams"] = enrichmentsParamsJson
    // The parsed timone is stored before the listener is registered, so sqlCompleted and the other
    // callbacks can find it.
    timoneFlipper = timone
    startDownloader(timone, configuration)
  }

  private fun startDownloader(timone: Timone, params: HashMap<String, String>) {
    downloader = Downloader.getInstance(timone, params, okHttpClientBuilder)
    // Registering this view model as the listener routes every download event into the overrides
    // below.
    downloader.setOnDownloadListener(this)
  }

  private fun updateStatus(result: Status) {
    DSLog.i(TAG, "Update task status")
    status.postValue(result)
  }

  private fun updateProgress(progress: Int, maxProgress: Int) {
    _updateProgress.postValue(Pair(progress, maxProgress))
  }

  override fun started(progress: Int, maxProgress: Int) {
    DSLog.i(TAG, "DOWNLOADER :: started")
    updateProgress(progress, maxProgress)
  }

  fun stopTask() {
    Downloader.destroyDownloader()
  }

  /**
   * The geometries are read from the issue's SQLite file and published on both status and
   * timoneLive. A read failure is logged and swallowed, and progress is still posted afterwards.
   */
  override fun sqlCompleted(progress: Int, maxProgress: Int) {
    DSLog.i(TAG, "DOWNLOADER :: sql completed, progress $progress of $maxProgress")

    updateStatus(Status.PageProgress(progress, maxProgress, "sqllite downloaded"))
    if (timoneFlipper != null) {
      try {
        val geometries = SQLiteTimoneHelper.loadGeometry(
          timoneFlipper!!.getPathSQLite(
            getApplication()
          )!!
        )
        timoneFlipper!!.setGeometries(geometries)
        updateStatus(Status.TimoneFilledWithGeometries(timoneFlipper!!))
        timoneLive.postValue(timoneFlipper)
      } catch (t: Exception) {
        DSLog.e(TAG, "Error reading geometries in issue sqllite.db")
      }
    }
    updateProgress(progress, maxProgress)
  }

  /**
   * The cover folder comes from the current downloader and is passed to observers as
   * CoverCompleted.imageCover.
   */
  override fun coverCompleted(progress: Int, maxProgress: Int) {
    DSLog.i(TAG, "DOWNLOADER :: cover completed")
    val folderCover = downloader.getFolderCover()
    updateStatus(Status.CoverCompleted(progress, maxProgress, folderCover))
    updateProgress(progress, maxProgress)
  }

  override fun thumbCompleted(progress: Int, maxProgress: Int, p: Page?) {
    DSLog.i(TAG, "DOWNLOADER :: thumb completed")
    updateProgress(progress, maxProgress)
  }

  override fun showProgress() {
    DSLog.i(TAG, "DOWNLOADER :: show progress")
  }

  override fun pdfCompleted(numFile: Int, maxProgress: Int, p: Page?) {
    DSLog.i(TAG, "DOWNLOADER :: pdf completed")
    updateProgress(numFile, maxProgress)
  }

  /**
   * Each completed page hides the start loader and announces the page. A null page is replaced by
   * a default Page, so the broadcast still goes out.
   */
  override fun pageCompleted(numFile: Int, maxProgress: Int, p: Page?) {
    DSLog.i(TAG, "DOWNLOADER :: page completed")
    updateProgress(numFile, maxProgress)
    updateStatus(Status.HideStartLoader)
    sendBroadcast(ProgressDownload.ACTION_RENDER_COMPLETED, p ?: Page())
  }

  /**
   * The parameter shadows the timoneFlipper property, so everything in this method uses the timone
   * given by the downloader.
   */
  override fun completed(timoneFlipper: Timone?) {
    DSLog.i(TAG, "DOWNLOADER :: completed")
    // The downloader thread has a helper of its own: each ConfigurationDB call closes the helper's
    // database, which would break a bookmark read running meanwhile on the main thread.
    val configurationDB = ConfigurationDB(getApplication())

    //check version
    //delete old version
    val oldIssue: IssueUtilities? = configurationDB.getDownloadedIssue(
      timoneFlipper?.getNewspaper(),
      timoneFlipper?.getIssue(),
      timoneFlipper?.getEdition()
    )
    // Same version does nothing. With a different version, the stored version is updated and the
    // folder of the old one removed, e.g. timone folder ".../t/" and old version 3 give ".../t/3/".
    if (oldIssue != null && oldIssue.getVersion() != timoneFlipper?.getVersion()) {
      // getPathFolderTimone is used as a prefix with no separator added, so the old version's
      // folder is that path plus the version plus "/".
      val timoneFolder: String =
        timoneFlipper?.getPathFolderTimone(getApplication()).toString() + oldIssue.getVersion() + '/'
      val filePathToDelete = File(timoneFolder)
      FileUtilities.deleteFileOrFolder(filePathToDelete)
      oldIssue.setVersion(timoneFlipper?.getVersion())
      configurationDB.updateDownloadedIssueVersion(oldIssue)
    } else if (oldIssue == null) {
      // With no stored record yet, the issue's covers, descriptions and version are saved as a
      // newly downloaded issue.
      val issueUtilities = IssueUtilities()
      issueUtilities.setCoverHigh(
        timoneFlipper?.getPathCover(
          timoneFlipper.getPathFolderTimone(getApplication())
        )
      )
      issueUtilities.setCoverLow(
        timoneFlipper?.getPathCoverLow(
          timoneFlipper.getPathFolderTimone(getApplication())
        )
      )
      issueUtilities.setNewspaper(timoneFlipper?.getNewspaper())
      issueUtilities.setNewspaper_description(timoneFlipper?.getNewspaperDescription())
      issueUtilities.setEdition(timoneFlipper?.getEdition())
      issueUtilities.setEdition_description(timoneFlipper?.getEditionDescription())
      issueUtilities.setIssue(timoneFlipper?.getIssue())
      issueUtilities.setIssueDescription(timoneFlipper?.getIssueDescription())
      issueUtilities.setVersion(timoneFlipper?.getVersion())

      configurationDB.insertDownloadedIssue(issueUtilities)
    }

    // Resetting to (0, 0) is how observers of updateProgress learn the download has finished.
    updateProgress(0, 0)
  }

  //Bookmarks
  fun getBookmark(timone: Timone) = configurationDB.loadBookmark(
    timone.getNewspaper(),
    timone.getIssue(),
    timone.getEdition()
  )?.toFlipperBookmark()

  /**
   * The flipper bookmark is converted to the hydra model, and the database's result is returned
   * unchanged.
   */
  fun deleteBookmark(bookmark: Bookmark): Boolean {
    return configurationDB.deleteBookmark(bookmark.toHydraBookmark())
  }

  /**
   * The returned bookmark is built from the row that insertBookmark returns, converted back to the
   * flipper model.
   */
  fun addBookmark(bookmark: Bookmark): Bookmark {
    val bookmarkInserted = configurationDB.insertBookmark(bookmark.toHydraBookmark())
    return bookmarkInserted.toFlipperBookmark()
  }

  /**
   * The page number is appended to the action, so a receiver registered for a single page only
   * gets that page's event. For example, page 5 gives action + "_5", with "page" set to 5.
   */
  private fun sendBroadcast(action: String, p: Page) {
    val pageIntent = Intent()
    pageIntent.action = action + "_" + p.pgnum
    pageIntent.putExtra("page", p.pgnum)
    DSLog.d(TAG, "SEND BROADCAST - PAGE: " + p.pgnum)
    getApplication<BGApplication>().sendBroadcast(pageIntent)
  }

  companion object {
    /**
     * Tag used for every DSLog entry in this class.
     */
    const val TAG = "IssueReaderViewModel"
  }
}
