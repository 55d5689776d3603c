// Stands in for the publisher's servers (menu and feeds, services, newsstand and issue files, push registration,
// sign-in, metering and receipts): a com.sun.net.httpserver server over the files under stubs/server/data.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers GET and POST alike: the endpoints below, else the file under data/ at the URL path. In the JSON
 * it builds, "@BASE/" becomes the base URL the client used. Pushed tokens, free reads and chosen themes
 * live in memory and start empty at every start().
 */
public class StubServer {

    /** Free articles per user before the paywall stays shut. */
    public static final int FREE_ARTICLES = 3;
    /** The feed action built from the user's chosen themes. */
    static final String MY_HOME = "myhome";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * This is a relative path, so it resolves against the working directory; start() and every
     * request expect the process to run from the project root, as port() does for src/main/res.
     */
    private static final File DATA = new File("stubs/server/data");
    /**
     * Keys and values come through String.valueOf, so a missing parameter is stored as the text
     * "null", because ConcurrentHashMap rejects null keys and values.
     */
    private static final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /**
     * User to the article ids read for free, in the order they were read; all callers without a
     * user share the key "null".
     */
    private static final Map<String, Set<String>> reads = new ConcurrentHashMap<>();
    /**
     * User to chosen theme ids, kept in themes.json order, not in the order they were sent.
     */
    private static final Map<String, List<String>> chosenThemes = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static ExecutorService executor;


    /**
     * Calling start() while the server is running returns early and keeps the in-memory state;
     * only a real start clears it.
     */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        pushTokens.clear();
        reads.clear();
        chosenThemes.clear();
        // Binds to the loopback address only, on the port from config.xml; a backlog of 0 lets the
        // system pick its default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        // A cached pool runs concurrent exchanges on separate threads, which is why the state maps
        // are concurrent and metering locks each user's set.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts handlers
            // still running; clearing server lets a later start() reset state and bind again.
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The registered push tokens by device id. */
    public static Map<String, String> getPushTokens() {
        // This returns the live map rather than a copy, so callers see registrations made after
        // the call.
        return pushTokens;
    }

    /** The port of server_url in res/values/config.xml. */
    static int port() throws IOException {
        String config = new String(Files.readAllBytes(new File("src/main/res/values/config.xml").toPath()), UTF_8);
        Matcher m = Pattern.compile("name=\"server_url\"[^>]*>\\s*https?://[^/<]*:(\\d+)").matcher(config);
        return m.find() ? Integer.parseInt(m.group(1)) : 80;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            // The path arrives with its leading slash, so "/menu" becomes "menu"; the query string
            // is not part of it.
            String path = ex.getRequestURI().getPath().substring(1);
            // Parameters are parsed before dispatch, so the request body is read even for plain
            // file requests.
            Map<String, String> p = params(ex);
            JsonElement reply;
            switch (path) {
                case "menu": reply = json("menu.json"); break;
                case "services": reply = json("services.json"); break;
                case "feed": reply = feed(p); break;
                case "newsstand": reply = newsstand(false); break;
                case "archive": reply = newsstand(true); break;
                case "themes": reply = themes(p); break;
                case "push/register":
                    pushTokens.put(String.valueOf(p.get("deviceid")), String.valueOf(p.get("token")));
                    // Registration always succeeds; a second token for the same device id replaces
                    // the first.
                    reply = ok(true, null);
                    break;
                case "sso/login": reply = login(p); break;
                case "sso/metering": reply = metering(p); break;
                // Receipts are always rejected with responseOk false and no message.
                case "sso/receipt": reply = ok(false, null); break;
                // A null reply sends the request on to the article page or to a file under data/.
                default: reply = null;
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if (reply != null) {
                // The replace works on the whole serialized text, so any "@BASE/" in the data
                // files themselves is rewritten too, not just the values built here.
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).replace("@BASE/", base).getBytes(UTF_8));
            } else if (path.startsWith("articoli/")) {
                // "articoli/" is 9 characters, so "articoli/42" looks up key "42"; an unknown key
                // yields null and a 404.
                JsonObject a = json("articles.json").getAsJsonObject().getAsJsonObject(path.substring(9));
                if (a == null)
                    send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                else
                    send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + a.get("title").getAsString() + "</h1>"
                            + a.get("content").getAsString() + "</body></html>").getBytes(UTF_8));
            } else {
                // hydra/newspaper/N/edition/E/issue/I/version/V/page/-/enrichment: the issue's enrichments
                String[] h = path.split("/");
                // A twelve-part path starting with hydra maps to issues/N/E/I/enrichment.json; the
                // version and page parts are ignored, so every version of an issue gets the same
                // file.
                if (h.length == 12 && h[0].equals("hydra"))
                    path = "issues/" + h[2] + "/" + h[4] + "/" + h[6] + "/enrichment.json";
                sendFile(ex, path);
            }
        } catch (Exception e) {
            // Any exception, such as a malformed data file or a lookup that finds nothing, becomes
            // a 500 whose body is the exception text.
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        // Query parameters are read first and the body second, so a key present in both takes its
        // value from the body.
        Map<String, String> params = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String query : new String[]{ex.getRequestURI().getRawQuery(), body}) {
            if (query == null || query.isEmpty())
                continue;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or with an empty name (eq of 0) are dropped; an empty value is
                // kept. URLDecoder also turns '+' into a space.
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static JsonElement json(String name) throws IOException {
        // Files are parsed again on every call, so edits under data/ show up without a restart.
        try (Reader reader = Files.newBufferedReader(new File(DATA, name).toPath(), UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static JsonObject ok(boolean ok, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseOk", ok);
        if (msg != null)
            reply.addProperty("msg", msg);
        return reply;
    }

    /**
     * service=url: the web page of a menu action. article=ID: that article alone. menu=0: the box whose name
     * is the action. Else the feed of the action; MY_HOME gets a box per chosen theme.
     */
    private static JsonElement feed(Map<String, String> p) throws IOException {
        String action = p.get("action");
        // The menu lookup answers with responseOk false and an Italian "page not found" message
        // when no menu item with a url has this action.
        if ("url".equals(p.get("service"))) {
            String url = findUrl(json("menu.json").getAsJsonObject().getAsJsonArray("sections"), action);
            JsonObject reply = ok(url != null, url == null ? "Pagina non trovata" : null);
            reply.addProperty("url", url);
            return reply;
        }
        JsonObject feeds = json("feeds.json").getAsJsonObject();
        JsonObject articles = json("articles.json").getAsJsonObject();
        JsonArray boxes = new JsonArray();
        // The article branch returns one LIST box named after the id; an unknown id gives an empty
        // list of boxes rather than an error.
        if (p.containsKey("article")) {
            if (articles.has(p.get("article")))
                boxes.add(box(p.get("article"), "", "0", "LIST", Collections.singletonList(p.get("article"))));
        } else if ("0".equals(p.get("menu"))) {
            for (Map.Entry<String, JsonElement> feed : feeds.entrySet()) {
                for (JsonElement box : feed.getValue().getAsJsonArray()) {
                    // The isEmpty check keeps only the first box with a matching name, in
                    // feeds.json order, even if later feeds hold another.
                    if (boxes.isEmpty() && box.getAsJsonObject().get("name").getAsString().equals(action))
                        boxes.add(box);
                }
            }
        } else if (MY_HOME.equals(action)) {
            Map<String, String> names = new HashMap<>();
            for (JsonElement t : json("themes.json").getAsJsonArray())
                names.put(t.getAsJsonObject().get("id").getAsString(), t.getAsJsonObject().get("name").getAsString());
            // Each chosen theme id must also be a key in feeds.json; otherwise getAsJsonArray
            // returns null and the loop throws, giving a 500.
            for (String theme : chosenThemes.getOrDefault(String.valueOf(p.get("user")), Collections.emptyList())) {
                Set<String> ids = new LinkedHashSet<>();
                // This collects the first three distinct article ids across the theme's boxes and
                // skips inline object items; for example, boxes [a,b] and [b,c,d] give a, b, c.
                for (JsonElement box : feeds.getAsJsonArray(theme)) {
                    for (JsonElement item : box.getAsJsonObject().getAsJsonArray("items"))
                        if (item.isJsonPrimitive() && ids.size() < 3)
                            ids.add(item.getAsString());
                }
                // The theme id becomes the box name and the theme's display name its description.
                boxes.add(box(theme, names.get(theme), "1", "SECTION", new ArrayList<>(ids)));
            }
        } else if (action != null && feeds.has(action)) {
            // The stored boxes are used as they are, and expand copies them. An action that is
            // missing or not in feeds.json leaves the list empty.
            boxes = feeds.getAsJsonArray(action);
        }
        JsonObject reply = new JsonObject();
        reply.add("boxes", expand(boxes, articles));
        return reply;
    }

    private static JsonObject box(String name, String description, String menu, String view, List<String> ids) {
        JsonObject box = new JsonObject();
        box.addProperty("name", name);
        box.addProperty("description", description);
        box.addProperty("menu", menu);
        box.addProperty("view", view);
        JsonArray items = new JsonArray();
        ids.forEach(items::add);
        box.add("items", items);
        return box;
    }

    /** Article ids become whole articles; every image name becomes the URL of data/img/NAME.png. */
    private static JsonArray expand(JsonArray boxes, JsonObject articles) {
        JsonArray result = new JsonArray();
        for (JsonElement b : boxes) {
            // Deep copies keep the parsed feed and article objects unchanged while ids and image
            // URLs are added.
            JsonObject box = b.getAsJsonObject().deepCopy();
            JsonArray items = new JsonArray();
            for (JsonElement i : box.getAsJsonArray("items")) {
                JsonObject item;
                if (i.isJsonPrimitive()) {
                    // An id with no entry in articles.json gives null here and then a
                    // NullPointerException, so every id in a feed must exist as an article.
                    item = articles.getAsJsonObject(i.getAsString()).deepCopy();
                    item.addProperty("id", i.getAsString());
                    item.addProperty("share", "@BASE/articoli/" + i.getAsString());
                } else {
                    item = i.getAsJsonObject().deepCopy();
                }
                // Every item, inline or article, needs an "image" name; "cover" becomes
                // "@BASE/img/cover.png", which is then served from data/img by the file fallback.
                item.addProperty("image", "@BASE/img/" + item.get("image").getAsString() + ".png");
                items.add(item);
            }
            box.add("items", items);
            result.add(box);
        }
        return result;
    }

    private static String findUrl(JsonArray items, String action) {
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            // Only items that have a url are matched on their action; others are searched depth
            // first through their nested items.
            if (item.has("url") && item.get("action").getAsString().equals(action))
                return item.get("url").getAsString();
            String url = item.has("items") ? findUrl(item.getAsJsonArray("items"), action) : null;
            if (url != null)
                return url;
        }
        return null;
    }

    /**
     * The newsstand (NewsstandContainer: each edition's latest issue, the hidden Gdd and the specials) or the
     * archive (a Newsstand: each edition's back issues, newest first), from data/newsstand.json.
     */
    private static JsonObject newsstand(boolean archive) throws IOException {
        JsonObject cfg = json("newsstand.json").getAsJsonObject();
        List<String> issues = new ArrayList<>();
        cfg.getAsJsonArray("issues").forEach(i -> issues.add(i.getAsString()));
        // Issue ids are parsed later as yyyyMMdd, so the reverse string order is newest first.
        issues.sort(Collections.reverseOrder());
        Map<String, String> editionNames = new HashMap<>();
        JsonArray editions = new JsonArray();
        for (JsonElement e : cfg.getAsJsonArray("editions")) {
            String ed = e.getAsJsonObject().get("edition").getAsString();
            editionNames.put(ed, e.getAsJsonObject().get("description").getAsString());
            JsonArray list = new JsonArray();
            // The newsstand lists only the newest issue and the archive lists every other one;
            // each edition gets the same issue ids. The list must hold at least one issue, or
            // subList and get(0) throw.
            for (String issue : archive ? issues.subList(1, issues.size()) : issues.subList(0, 1))
                list.add(issue(cfg, ed, editionNames.get(ed), issue));
            editions.add(edition(cfg, ed, editionNames.get(ed), list));
        }
        JsonObject edicola = new JsonObject();
        edicola.add("editions", editions);
        if (archive)
            return edicola;
        // These newsstand-only fields are copied from the config as they are, and a missing key
        // adds null.
        for (String key : new String[]{"orari", "openEdicolaStart", "openEdicolaEnd"})
            edicola.add(key, cfg.get(key));

        JsonObject gddCfg = cfg.getAsJsonObject("gdd");
        String gddEd = gddCfg.get("edition").getAsString();
        // The gdd shows the newest issue, with visible taken from its config in place of the
        // default true.
        JsonObject gddIssue = issue(cfg, gddEd, editionNames.get(gddEd), issues.get(0));
        gddIssue.add("visible", gddCfg.get("visible"));
        JsonArray gddIssues = new JsonArray();
        gddIssues.add(gddIssue);
        JsonObject gdd = new JsonObject();
        gdd.add("editions", new JsonArray());
        gdd.getAsJsonArray("editions").add(edition(cfg, gddEd, editionNames.get(gddEd), gddIssues));

        JsonObject spCfg = cfg.getAsJsonObject("speciali");
        String spEd = spCfg.get("edition").getAsString();
        JsonArray spIssues = new JsonArray();
        spIssues.add(issue(cfg, spEd, editionNames.get(spEd), spCfg.get("issue").getAsString()));
        JsonObject speciali = new JsonObject();
        speciali.add("editions", new JsonArray());
        // The specials take their description from their own config, not from the editions list,
        // and one object serves both the smartphone and the tablet keys.
        speciali.getAsJsonArray("editions").add(edition(cfg, spEd, spCfg.get("description").getAsString(), spIssues));

        JsonObject container = new JsonObject();
        container.add("edicola", edicola);
        container.add("gdd", gdd);
        container.add("specialiSmartphone", speciali);
        container.add("specialiTablet", speciali);
        return container;
    }

    private static JsonObject edition(JsonObject cfg, String edition, String description, JsonArray issues) {
        JsonObject e = new JsonObject();
        e.add("newspaper", cfg.get("newspaper"));
        e.addProperty("edition", edition);
        e.addProperty("editionDescription", description);
        e.add("issues", issues);
        return e;
    }

    /** An issue; its version is the one in its timone.json, "1" while there is none. */
    private static JsonObject issue(JsonObject cfg, String edition, String editionDescription, String issue) throws IOException {
        String folder = "issues/" + cfg.get("newspaper").getAsString() + "/" + edition + "/" + issue + "/";
        String version = "1";
        // Without a timone.json, or without a version in it, the issue reports version "1".
        if (new File(DATA, folder + "timone.json").isFile()) {
            JsonObject timone = json(folder + "timone.json").getAsJsonObject();
            if (timone.has("version"))
                version = timone.get("version").getAsString();
        }
        JsonObject i = new JsonObject();
        i.add("newspaper", cfg.get("newspaper"));
        i.add("newspaper_description", cfg.get("newspaper_description"));
        i.addProperty("edition", edition);
        i.addProperty("edition_description", editionDescription);
        i.addProperty("issue", issue);
        // An issue id that is not yyyyMMdd makes parse throw; a valid one becomes day, Italian
        // month name and year.
        i.addProperty("issueDescription", LocalDate.parse(issue, DateTimeFormatter.BASIC_ISO_DATE)
                .format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ITALIAN)));
        i.addProperty("version", version);
        // Cover paths are relative to data/ and contain no @BASE/, so they are not turned into
        // full URLs.
        i.addProperty("coverHigh", folder + "cover.png");
        i.addProperty("coverLow", folder + "cover_low.png");
        i.addProperty("page", 0);
        i.addProperty("visible", true);
        return i;
    }

    /** The themes for "my homepage" and the user's choice; chosen=ids,comma,separated replaces it. */
    private static JsonObject themes(Map<String, String> p) throws IOException {
        JsonArray themes = json("themes.json").getAsJsonArray();
        String user = String.valueOf(p.get("user"));
        if (p.containsKey("chosen")) {
            List<String> chosen = new ArrayList<>();
            for (JsonElement t : themes) {
                String id = t.getAsJsonObject().get("id").getAsString();
                // Wrapping both sides in commas prevents partial matches: with chosen "12,3", the
                // text ",12,3," contains ",3," but not ",1,". Unknown ids are dropped, duplicates
                // collapse, and an empty value clears the choice.
                if (("," + p.get("chosen") + ",").contains("," + id + ","))
                    chosen.add(id);
            }
            chosenThemes.put(user, chosen);
        }
        JsonObject reply = ok(true, null);
        reply.add("themes", themes);
        // The reply always carries the user's current choice, so a request without chosen only
        // reads it.
        reply.add("chosen", GSON.toJsonTree(chosenThemes.getOrDefault(user, Collections.emptyList())));
        return reply;
    }

    /** No user: an anonymous session. Nobody is ever a subscriber here. */
    private static JsonObject login(Map<String, String> p) throws IOException {
        String user = p.get("user");
        // With no user name, login always succeeds without a username or name in the reply.
        if (user == null || user.isEmpty())
            return ok(true, null);
        for (JsonElement u : json("users.json").getAsJsonArray()) {
            JsonObject known = u.getAsJsonObject();
            // Both fields must match exactly; a missing password compares with null and fails.
            if (known.get("username").getAsString().equals(user) && known.get("password").getAsString().equals(p.get("password"))) {
                JsonObject reply = ok(true, null);
                reply.add("username", known.get("username"));
                reply.add("name", known.get("name"));
                return reply;
            }
        }
        return ok(false, "Nome utente o password errati");
    }

    /** GET tells whether the article was read for free; SET spends a free read on it while any is left. */
    private static JsonObject metering(Map<String, String> p) {
        // computeIfAbsent gives each user one set shared by all their requests; the lock below
        // makes the check-then-add atomic, which LinkedHashSet alone does not.
        Set<String> read = reads.computeIfAbsent(String.valueOf(p.get("user")), u -> new LinkedHashSet<>());
        String article = String.valueOf(p.get("article"));
        JsonObject reply = ok(true, null);
        synchronized (read) {
            if ("SET".equals(p.get("action")))
                reply.addProperty("statusOK", read.contains(article) || (read.size() < FREE_ARTICLES && read.add(article)));
            reply.addProperty("alreadyRead", read.contains(article));
            // articleLimit and max both report the free reads left, FREE_ARTICLES minus the number
            // used.
            reply.addProperty("articleLimit", FREE_ARTICLES - read.size());
            reply.addProperty("max", FREE_ARTICLES - read.size());
        }
        return reply;
    }

    private static void sendFile(HttpExchange ex, String path) throws IOException {
        File file = new File(DATA, path);
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            return;
        }
        String name = file.getName();
        // A name with no dot makes lastIndexOf return -1, so the whole name is taken as the
        // extension and served as octet-stream.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("json") ? "application/json" : ext.equals("html") ? "text/html; charset=utf-8"
                : ext.equals("png") ? "image/png" : ext.equals("pdf") ? "application/pdf" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        // A length of -1 tells HttpExchange that there is no body; HEAD requests and empty bodies
        // send headers only.
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head)
            ex.getResponseBody().write(body);
        // Closing the exchange ends the response and frees the connection for the next request.
        ex.close();
    }
}
