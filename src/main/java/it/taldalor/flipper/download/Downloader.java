/*
 * getInstance keeps one Downloader, and setting its listener starts a daemon thread. The thread
 * fetches, in order, the cover, the low cover, the enrichments, the database, each page's PDF and
 * thumbnail, and then the images. Each fetch streams into a .part file in the temp folder and
 * renames it into place, and files already present are skipped, so a rerun picks up where a failed
 * or cancelled one stopped. The cancelled flag set by destroyDownloader is checked before the
 * listener calls. URLs and folders come from the params map.
 */
package it.taldalor.flipper.download;

import it.taldalor.flipper.models.Page;
import it.taldalor.flipper.models.Timone;
import it.taldalor.flipper.models.enrichments.Enrichment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Downloads the files of one issue on its own thread, keeping those already on disk, and reports each step
 * to its listener. The work starts when the listener is set; the issue is "completed" only when every file is there.
 */
public class Downloader {
    private static Downloader instance;

    private final Timone timone;
    private final HashMap<String, String> params;
    private final OkHttpClient client;
    private OnDownload listener;
    private Thread thread;
    private volatile boolean cancelled;
    private int progress;
    private int max;

    private Downloader(Timone timone, HashMap<String, String> params, OkHttpClient client) {
        this.timone = timone;
        this.params = params;
        this.client = client;
    }

    public static synchronized Downloader getInstance(Timone timone, HashMap<String, String> params, OkHttpClient.Builder okHttpClientBuilder) {
        // Timones are compared by reference: a different Timone object, even of the same issue,
        // replaces the instance, while the same one returns the existing instance and ignores the
        // new params and builder.
        if (instance != null && instance.timone != timone) destroyDownloader();
        if (instance == null) instance = new Downloader(timone, params, okHttpClientBuilder.build());
        return instance;
    }

    /** Stops the work and its callbacks and drops the instance. */
    public static synchronized void destroyDownloader() {
        if (instance == null) return;
        instance.cancelled = true;
        // The flag stops every listener call after the thread's next check.
        if (instance.thread != null) instance.thread.interrupt();
        instance = null;
    }

    public synchronized void setOnDownloadListener(OnDownload listener) {
        this.listener = listener;
        // Only the first call starts the thread; later calls just swap the listener the running
        // thread calls next.
        if (thread == null) {
            thread = new Thread(this::run, "flipper-downloader");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Full path of the downloaded cover image. */
    public String getFolderCover() {
        return timone.getPathCover(params.get("pathFolderTimone"));
    }

    private void run() {
        List<Page> pages = timone.getPages();
        // With no pages there is no work and no callback, not even started.
        if (pages.isEmpty()) return;
        String remote = params.get("deployUrl") + timone.getPath();
        String folder = params.get("pathFolderTimone");
        String version = params.get("pathFolderVersion");
        // The total is three for the cover, low cover and database, two per page for PDF and
        // thumbnail, and one per image; 10 pages and 4 images give 3 + 20 + 4 = 27. The
        // enrichments file is fetched but not counted.
        max = 3 + 2 * pages.size() + timone.getImages().size();
        if (cancelled) return;
        listener.started(0, max);

        boolean ok = fetch(remote + timone.getCover(), null, new File(timone.getPathCover(folder)));
        // &= never short-circuits, so each later file is still fetched after a failure; ok only
        // tells whether all of them arrived.
        ok &= fetch(remote + timone.getCoverLow(), null, new File(timone.getPathCoverLow(folder)));
        progress += 2;
        if (cancelled) return;
        listener.coverCompleted(progress, max);

        File enrichments = new File(version + "enrichments.json");
        // This is a POST, since a body is passed: the enrichments params are sent as JSON to the
        // hydra endpoint.
        ok &= fetch(params.get("hydraEndpoint"), params.get("enrichmentsParams"), enrichments);
        // The file is parsed only when it is there; otherwise the timone keeps its earlier
        // enrichments.
        if (enrichments.exists()) timone.setEnrichments(parseEnrichments(enrichments));
        boolean sql = fetch(remote + timone.getSqlite(), null, new File(params.get("pathSQLite")));
        ok &= sql;
        progress++;
        if (cancelled) return;
        // Progress counts the database step even when it failed; only the callback depends on
        // success.
        if (sql) listener.sqlCompleted(progress, max);

        for (Page page : pages) {
            boolean pdf = fetch(remote + page.pdf, null, new File(version + page.pdf));
            ok &= pdf;
            progress++;
            if (cancelled) return;
            // pdfCompleted reports the step either way; pageCompleted comes only when the PDF is
            // on disk.
            listener.pdfCompleted(progress, max, page);
            if (pdf) listener.pageCompleted(progress, max, page);
            ok &= fetch(remote + page.thumb, null, new File(folder + page.thumb));
            progress++;
            if (cancelled) return;
            listener.thumbCompleted(progress, max, page);
        }
        // Images give no per-file callback and no cancel check until the loop ends.
        for (String image : timone.getImages()) {
            ok &= fetch(remote + image, null, new File(version + image));
            progress++;
        }
        if (cancelled) return;
        listener.showProgress();
        // When any file is missing, showProgress is the last call and completed never comes; the
        // files already saved stay for a rerun.
        if (ok) listener.completed(timone);
    }

    /** Saves url (a POST of body when given) into dest through the temp folder; true when dest is there. */
    private boolean fetch(String url, String body, File dest) {
        // Presence alone counts: an existing file is neither checked nor refreshed.
        if (dest.exists()) return true;
        Request.Builder request = new Request.Builder().url(url);
        if (body != null) request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));
        // Writing to a .part file first means dest only appears once it is complete, which the
        // exists check above relies on.
        File temp = new File(params.get("pathFolderTemp"), dest.getName() + ".part");
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) return false;
            try (BufferedSink sink = Okio.buffer(Okio.sink(temp))) {
                sink.writeAll(response.body().source());
            }
            dest.getParentFile().mkdirs();
            // renameTo gives false when the move fails, and fetch reports that as a missing file.
            return temp.renameTo(dest);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Enrichments of all pages; their links are resolved against the deploy URL. */
    private List<Enrichment> parseEnrichments(File file) {
        List<Enrichment> list = new ArrayList<>();
        HttpUrl base = HttpUrl.parse(params.get("deployUrl"));
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            JSONArray a = new JSONObject(source.readUtf8()).getJSONArray("enrichments");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Enrichment e = new Enrichment();
                // Missing numbers read as 0 and missing strings as empty.
                e.id = o.optInt("id");
                e.page = o.optInt("page");
                e.type_name = o.optString("type_name");
                e.title = o.optString("title");
                // Relative links are resolved under the deploy URL, so base .../deploy/ with
                // img/a.jpg gives .../deploy/img/a.jpg; absolute links stay as they are.
                e.url = base.resolve(o.optString("url")).toString();
                JSONArray images = o.optJSONArray("images");
                for (int j = 0; images != null && j < images.length(); j++) e.images.add(base.resolve(images.getString(j)).toString());
                e.x = o.optInt("x");
                e.y = o.optInt("y");
                e.width = o.optInt("width");
                e.height = o.optInt("height");
                list.add(e);
            }
        } catch (IOException | JSONException e) {
            // Any read or JSON error drops every enrichment, not just the bad one.
            list.clear();
        }
        return list;
    }
}
