/*
 * Stand-in for the web services the app reaches but that cannot be reached here: the feed-search
 * service (Feedly's v3/search/feeds), the icon service (besticon's /icon and /allicons.json) and
 * the sites that serve the feeds themselves. A small HTTP server (the JDK's HttpServer on
 * 127.0.0.1) does their work over its own data files: it searches the catalog of feeds
 * (data/catalog.json) by the query and serves feed files (data/feeds/) and icons (data/icons/).
 * The YouTube Data API handlers are registered by YoutubeApi.register.
 *
 * Start: java feed.reader.stubserver.StubServer PORT [DATA_DIR]; point the app at it with
 * AppConfig.setServiceHost("http://127.0.0.1:PORT") (or -Dfeedreader.serviceHost=...).
 */
package feed.reader.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class StubServer {

    /** Starts the server on 127.0.0.1 at the port (0 = any free port) over the data folder. */
    public static HttpServer start(int port, File dataDir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Catalog catalog = new Catalog(new File(dataDir, "catalog.json"));
        server.createContext("/v3/search/feeds", handler(exchange -> searchFeeds(exchange, catalog)));
        server.createContext("/icon", handler(exchange -> icon(exchange, catalog, dataDir)));
        server.createContext("/allicons.json", handler(exchange -> allIcons(exchange, catalog)));
        // Every feed file goes out as application/rss+xml whatever it holds, while the sites that
        // serve feeds send their own content types.
        server.createContext("/feeds/", handler(exchange -> serveFile(exchange, dataDir, "application/rss+xml")));
        server.createContext("/icons/", handler(exchange -> serveFile(exchange, dataDir, "image/png")));
        YoutubeApi.register(server, dataDir);
        server.start();
        return server;
    }

    /** A request handler that may throw; a failure answers 500. */
    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    public static HttpHandler handler(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StubServer PORT [DATA_DIR]");
            System.exit(2);
        }
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/feed/reader/stubserver/data");
        HttpServer server = start(Integer.parseInt(args[0]), dataDir);
        System.out.println("Stub services on http://127.0.0.1:" + server.getAddress().getPort()
                + " (data " + dataDir.getAbsolutePath() + ")");
    }

    /** The base URL the client used to reach this server, e.g. http://127.0.0.1:8080. */
    public static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        return "http://" + host;
    }

    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Feed search: the catalog's feeds matching query, at most count of them. */
    private static void searchFeeds(HttpExchange exchange, Catalog catalog) throws Exception {
        Map<String, String> params = query(exchange);
        String q = params.getOrDefault("query", "").trim();
        int count = parseInt(params.get("count"), 20);
        String base = baseUrl(exchange);
        JSONArray results = new JSONArray();
        if (!q.isEmpty()) {
            for (JSONObject feed : catalog.feeds()) {
                if (results.length() >= count) break;
                // Matching is plain word containment in catalog order, not a relevance ranking as
                // in Feedly's search.
                if (!catalog.matches(feed, q, base)) continue;
                JSONObject result = new JSONObject();
                result.put("feedId", "feed/" + catalog.absolute(feed.optString("feed"), base));
                result.put("title", feed.optString("title"));
                result.put("website", feed.optString("website"));
                result.put("description", feed.optString("description"));
                if (!feed.optString("icon").isEmpty()) {
                    result.put("iconUrl", base + "/" + feed.optString("icon"));
                }
                results.put(result);
            }
        }
        sendJson(exchange, 200, new JSONObject().put("query", q).put("results", results));
    }

    /** Icon service: the icon of the catalog feed whose site (or feed) the url names. */
    private static void icon(HttpExchange exchange, Catalog catalog, File dataDir) throws Exception {
        JSONObject feed = catalog.bySite(query(exchange).getOrDefault("url", ""), baseUrl(exchange));
        File file = feed == null ? null : new File(dataDir, feed.optString("icon"));
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    /** Icon lookup: {"url":..., "icons":[{"url":...}]}, empty icons for an unknown site. */
    private static void allIcons(HttpExchange exchange, Catalog catalog) throws Exception {
        String url = query(exchange).getOrDefault("url", "");
        String base = baseUrl(exchange);
        JSONObject feed = catalog.bySite(url, base);
        JSONArray icons = new JSONArray();
        if (feed != null && !feed.optString("icon").isEmpty()) {
            // Each icon has only url and format; besticon also gives its width and height.
            icons.put(new JSONObject().put("url", base + "/" + feed.optString("icon")).put("format", "png"));
        }
        sendJson(exchange, 200, new JSONObject().put("url", url).put("icons", icons));
    }

    /** Serves data/<path> from the context's folder (feeds/, icons/); 404 when there is no such file. */
    private static void serveFile(HttpExchange exchange, File dataDir, String contentType) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dataDir, path.substring(1));
        File folder = new File(dataDir, exchange.getHttpContext().getPath().substring(1));
        boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
    }

    static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** data/catalog.json: {"feeds":[{"feed":"feeds/x.xml","title","website","description","icon":"icons/x.png"}]} */
    static class Catalog {
        private final JSONArray feeds;

        Catalog(File file) throws Exception {
            feeds = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("feeds");
        }

        Iterable<JSONObject> feeds() {
            java.util.List<JSONObject> list = new java.util.ArrayList<>();
            for (int i = 0; i < feeds.length(); i++) list.add(feeds.optJSONObject(i));
            return list;
        }

        /** A catalog path ("feeds/x.xml") as a URL on this server; absolute URLs stay. */
        String absolute(String path, String base) {
            return path.contains("://") ? path : base + "/" + path;
        }

        /** A URL query matches the feed's own URL or site; words must all occur in its text. */
        boolean matches(JSONObject feed, String q, String base) {
            if (q.contains("://")) {
                String u = normalize(q);
                return u.equals(normalize(absolute(feed.optString("feed"), base)))
                        || u.equals(normalize(feed.optString("website")));
            }
            String text = (feed.optString("title") + " " + feed.optString("description") + " "
                    + feed.optString("website")).toLowerCase(Locale.ROOT);
            for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!text.contains(word)) return false;
            }
            return true;
        }

        /** The feed whose feed URL, site URL or site host is the given URL's. */
        JSONObject bySite(String url, String base) {
            if (url.isEmpty()) return null;
            String u = normalize(url);
            String host = host(url);
            JSONObject byHost = null;
            for (JSONObject feed : feeds()) {
                if (u.equals(normalize(absolute(feed.optString("feed"), base)))
                        || u.equals(normalize(feed.optString("website")))) return feed;
                if (byHost == null && host != null && host.equals(host(feed.optString("website")))) byHost = feed;
            }
            return byHost;
        }

        static String normalize(String url) {
            return url.trim().replaceFirst("^[a-zA-Z]+://", "").replaceFirst("^www\\.", "")
                    .replaceAll("/+$", "").toLowerCase(Locale.ROOT);
        }

        static String host(String url) {
            try {
                String h = URI.create(url.trim()).getHost();
                return h == null ? null : h.toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "");
            } catch (Exception e) {
                return null;
            }
        }
    }
}
