// Stands in for the comic API server and the YouTube Data API search endpoint (not reachable here).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A small HTTP server on 127.0.0.1 and a free port. It serves every IApiService endpoint and the
 * YouTube search.list call from /stubserver/comics.json, plus placeholder PNGs for covers and pages.
 * "{base}" in the data file becomes the server's base URL, so image URLs point at this server.
 */
public class StubServer {
    /** Keys of the data file that only the server reads; never sent. */
    private static final String[] SERVER_KEYS = {"group", "gone", "pageCount", "comicIds"};
    private static final Gson GSON = new Gson();

    /** A report received through PUT /comics/{id}/flag. */
    public record Report(int comicId, String reason) {
    }

    /** An HTTP status other than 200, thrown while building a reply. */
    private static final class Status extends RuntimeException {
        final int code;

        Status(int code) {
            super("HTTP " + code, null, false, false);
            this.code = code;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final String mBaseUrl;
    private final JsonObject mData;
    private final int mPageSize;
    private final List<Report> mReports = new CopyOnWriteArrayList<>();

    private StubServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/comics.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", mBaseUrl);
            // Lenient parsing skips the comment line at the top of the file.
            mData = JsonParser.parseString(text).getAsJsonObject();
        }
        mPageSize = mData.get("pageSize").getAsInt();
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
    }

    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        server.mServer.start();
        return server;
    }

    /** "http://127.0.0.1:PORT/". */
    public String baseUrl() {
        return mBaseUrl;
    }

    /** The reports received so far, oldest first. */
    public List<Report> getReports() {
        return new ArrayList<>(mReports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/images/") && path.endsWith(".png") && method.equals("GET")) {
                send(exchange, 200, "image/png", png(path));
            } else {
                sendJson(exchange, 200, route(method, path, parseQuery(exchange.getRequestURI().getRawQuery())));
            }
        } catch (Status e) {
            sendJson(exchange, e.code, obj("error", e.code));
        } catch (NumberFormatException e) {
            sendJson(exchange, 404, obj("error", 404));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, obj("error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** The reply body of a JSON endpoint; other outcomes are thrown as a Status. */
    private JsonElement route(String method, String path, Map<String, List<String>> query) {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        // The path alone picks this branch: the key and part parameters that real search.list
        // requires are never checked.
        if (path.equals("/youtube/v3/search")) {
            require(method, "GET");
            return searchVideos(query);
        }
        if (!parts[0].equals("comics") || parts.length > 3) {
            throw new Status(404);
        }
        if (parts.length == 3 && parts[2].equals("flag")) {
            require(method, "PUT");
            mReports.add(new Report(comic(parts[1]).get("comicId").getAsInt(), first(query, "reason")));
            return obj("success", true);
        }
        require(method, "GET");
        if (parts.length == 1) {
            return comicPage(query);
        } else if (parts.length == 2 && parts[1].equals("categories")) {
            return mData.get("categories");
        } else if (parts.length == 2 && parts[1].equals("features")) {
            return featurePage();
        }
        JsonObject comic = comic(parts[1]);
        if (comic.has("gone")) {
            throw new Status(410);
        }
        return parts.length == 2 ? detail(comic) : chapter(comic, Integer.parseInt(parts[2]));
    }

    private static void require(String method, String wanted) {
        if (!method.equals(wanted)) {
            throw new Status(405);
        }
    }

    /** Filters, sorts and pages the comics. Without a page parameter every match is sent. */
    private JsonObject comicPage(Map<String, List<String>> query) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : mData.getAsJsonArray("comics")) {
            if (matches(element.getAsJsonObject(), query)) {
                list.add(element.getAsJsonObject());
            }
        }
        String sort = first(query, "q[s]");
        if (sort != null) {
            String[] words = sort.trim().split("\\s+");
            Comparator<JsonObject> comparator = comparator(words[0]);
            if (comparator != null) {
                list.sort(words.length > 1 && words[1].equalsIgnoreCase("desc") ? comparator.reversed() : comparator);
            }
        }
        String pageParam = first(query, "page");
        int page = pageParam == null ? 1 : Integer.parseInt(pageParam);
        int from = pageParam == null ? 0 : Math.min(list.size(), Math.max(0, page - 1) * mPageSize);
        int to = pageParam == null ? list.size() : Math.min(list.size(), from + mPageSize);
        JsonArray entries = new JsonArray();
        for (JsonObject comic : list.subList(from, to)) {
            entries.add(entry(comic));
        }
        int totalPage = pageParam == null ? 1 : Math.max(1, (list.size() + mPageSize - 1) / mPageSize);
        JsonObject reply = obj("entries", entries, "currentPage", page, "totalPage", totalPage);
        // Ads go with the first page that has entries.
        if (page == 1 && entries.size() > 0) {
            reply.add("ads", mData.get("listAds"));
        }
        return reply;
    }

    private static boolean matches(JsonObject comic, Map<String, List<String>> query) {
        List<String> ids = query.get("q[id_in][]");
        if (ids != null && !ids.contains(comic.get("comicId").getAsString())) {
            return false;
        }
        String author = first(query, "q[author_eq]");
        if (author != null && !author.equalsIgnoreCase(comic.get("author").getAsString())) {
            return false;
        }
        String name = first(query, "q[name_cont]");
        if (name != null && !comic.get("name").getAsString().toLowerCase().contains(name.toLowerCase())) {
            return false;
        }
        List<String> tags = query.get("q[tags_name_in][]");
        if (tags != null) {
            for (JsonElement tag : comic.getAsJsonArray("tags")) {
                for (String wanted : tags) {
                    if (wanted.equalsIgnoreCase(tag.getAsString())) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /** Ascending order for a sort field of q[s], e.g. "updated_at"; null for an unknown field. */
    private static Comparator<JsonObject> comparator(String field) {
        switch (field) {
            case "updated_at":
                return Comparator.comparingLong(c -> c.get("updateAt").getAsLong());
            default:
                return null;
        }
    }

    /** The comic with this id; 404 when there is none. */
    private JsonObject comic(String comicId) {
        for (JsonElement element : mData.getAsJsonArray("comics")) {
            if (element.getAsJsonObject().get("comicId").getAsInt() == Integer.parseInt(comicId)) {
                return element.getAsJsonObject();
            }
        }
        throw new Status(404);
    }

    /** A comic as list entries carry it: no chapters, no mirrors. */
    private static JsonObject entry(JsonObject comic) {
        JsonObject copy = strip(comic);
        copy.remove("chapters");
        copy.remove("mirrors");
        return copy;
    }

    /** The full comic: chapters, and the comics of its group (itself included) as mirrors. */
    private JsonObject detail(JsonObject comic) {
        JsonObject reply = entry(comic);
        JsonArray chapters = new JsonArray();
        for (JsonElement chapter : comic.getAsJsonArray("chapters")) {
            chapters.add(chapterBase(comic, chapter.getAsJsonObject()));
        }
        reply.add("chapters", chapters);
        JsonArray mirrors = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("comics")) {
            JsonObject other = element.getAsJsonObject();
            if (other == comic || (comic.has("group") && comic.get("group").equals(other.get("group")))) {
                mirrors.add(entry(other));
            }
        }
        reply.add("mirrors", mirrors);
        return reply;
    }

    private JsonObject chapterBase(JsonObject comic, JsonObject chapter) {
        JsonObject copy = strip(chapter);
        int comicId = comic.get("comicId").getAsInt();
        copy.addProperty("comicId", comicId);
        copy.addProperty("trackUrl", mBaseUrl + "comics/" + comicId + "/" + chapter.get("index").getAsInt());
        return copy;
    }

    /** The chapter with this index and its page image URLs; 404 when there is none. */
    private JsonObject chapter(JsonObject comic, int index) {
        for (JsonElement element : comic.getAsJsonArray("chapters")) {
            if (element.getAsJsonObject().get("index").getAsInt() == index) {
                JsonObject reply = chapterBase(comic, element.getAsJsonObject());
                JsonArray pages = new JsonArray();
                int comicId = comic.get("comicId").getAsInt();
                for (int page = 1; page <= comic.get("pageCount").getAsInt(); page++) {
                    pages.add(mBaseUrl + "images/pages/" + comicId + "/" + index + "/" + page + ".png");
                }
                reply.add("pages", pages);
                return reply;
            }
        }
        throw new Status(404);
    }

    /** The feature page with each subject's comicIds turned into its comics. */
    private JsonObject featurePage() {
        JsonObject page = mData.getAsJsonObject("feature").deepCopy();
        for (String key : new String[]{"header", "subjects", "adSubjects"}) {
            for (JsonElement element : page.getAsJsonArray(key)) {
                JsonObject subject = element.getAsJsonObject();
                if (subject.has("comicIds")) {
                    JsonArray comics = new JsonArray();
                    for (JsonElement id : subject.getAsJsonArray("comicIds")) {
                        comics.add(entry(comic(id.getAsString())));
                    }
                    subject.add("comics", comics);
                    subject.remove("comicIds");
                }
            }
        }
        return page;
    }

    /** search.list: videos whose title or description holds any word of q, ignoring case. */
    private JsonObject searchVideos(Map<String, List<String>> query) {
        String q = first(query, "q");
        // Without q nothing can match, so items stays empty, whereas real search.list treats q as
        // optional and still returns videos.
        String[] words = q == null ? new String[0] : q.toLowerCase().split("\\s+");
        String max = first(query, "maxResults");
        // Any number is used as given, while real search.list accepts only 0 to 50 and rejects
        // other values.
        int maxResults = max == null ? 5 : Integer.parseInt(max);
        JsonArray items = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("videos")) {
            JsonObject video = element.getAsJsonObject();
            String text = (video.get("title").getAsString() + " " + video.get("description").getAsString()).toLowerCase();
            boolean found = false;
            for (String word : words) {
                // A video is picked when any word appears as a substring, in data-file order; the
                // real endpoint orders results by relevance by default.
                found |= !word.isEmpty() && text.contains(word);
            }
            if (!found || items.size() >= maxResults) {
                continue;
            }
            String videoId = video.get("videoId").getAsString();
            String thumbnail = mBaseUrl + "images/videos/" + videoId + ".png";
            // Each item carries only id and a reduced snippet with one high thumbnail; real items
            // add kind youtube#searchResult, etag, more snippet fields, and default and medium
            // thumbnails.
            items.add(obj("id", obj("kind", "youtube#video", "videoId", videoId),
                    "snippet", obj("title", video.get("title"), "description", video.get("description"),
                            "thumbnails", obj("high", obj("url", thumbnail)))));
        }
        // The reply holds items alone, with no kind, etag, pageInfo or nextPageToken as real
        // search.list sends, so there is no paging.
        return obj("items", items);
    }

    private static JsonObject strip(JsonObject object) {
        JsonObject copy = object.deepCopy();
        for (String key : SERVER_KEYS) {
            copy.remove(key);
        }
        return copy;
    }

    /** A 60x90 rectangle of one colour taken from the path, so every image differs. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A JSON object from name/value pairs; a value is a JsonElement or a plain value Gson turns into one. */
    private static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            object.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return object;
    }

    private static void sendJson(HttpExchange exchange, int code, JsonElement body) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decoded query parameters; a repeated name keeps every value. Empty values are left out. */
    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!name.isEmpty() && !value.isEmpty()) {
                query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }
}
