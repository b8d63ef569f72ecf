/*
 * Stand-in for the YouTube Data API v3, part of the stub server (StubServer): the place where its
 * handlers are registered on the server. StubServer calls register at every start.
 *
 * It answers, from its own catalog (data/youtube.json: channels, playlists and videos), the calls
 * the app makes under /youtube/v3: search (type video, channel or playlist; q, channelId, order,
 * pageToken, maxResults), videos, channels and playlists (by comma-joined ids) and playlistItems
 * (playlistId, pageToken, maxResults), with the parts asked for. It also stands in for the query
 * suggestion service (/complete/search?ds=yt&client=toolbar&q=...), whose XML reply lists the
 * catalog's titles that match the typed text, and serves one placeholder image for thumbnails.
 */
package feed.reader.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class YoutubeApi {

    private static final int DEFAULT_MAX_RESULTS = 5;
    private static final int MAX_RESULTS_LIMIT = 50;
    private static final int MAX_SUGGESTIONS = 10;

    /** Registers the YouTube Data API contexts on the server, over the files in dataDir. */
    public static void register(HttpServer server, File dataDir) {
        final Catalog catalog;
        try {
            catalog = new Catalog(new File(dataDir, "youtube.json"));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + new File(dataDir, "youtube.json"), e);
        }
        server.createContext("/youtube/v3/search", StubServer.handler(exchange -> search(exchange, catalog)));
        server.createContext("/youtube/v3/videos", StubServer.handler(exchange -> videos(exchange, catalog)));
        server.createContext("/youtube/v3/channels", StubServer.handler(exchange -> channels(exchange, catalog)));
        server.createContext("/youtube/v3/playlists", StubServer.handler(exchange -> playlists(exchange, catalog)));
        server.createContext("/youtube/v3/playlistItems", StubServer.handler(exchange -> playlistItems(exchange, catalog)));
        server.createContext("/complete/search", StubServer.handler(exchange -> suggestions(exchange, catalog)));
        server.createContext("/vi/", StubServer.handler(exchange -> thumbnail(exchange, dataDir)));
    }

    // ---- handlers ----

    /** search: ids (and snippets with part=snippet) of the matching videos, channels or playlists. */
    private static void search(HttpExchange exchange, Catalog catalog) throws Exception {
        Map<String, String> params = StubServer.query(exchange);
        if (!params.containsKey("part")) {
            error(exchange, 400, "Required parameter: part");
            return;
        }
        // The type defaults to video alone and takes a single value here. On the YouTube Data API,
        // leaving type out searches videos, channels and playlists together, and type also accepts
        // a comma-joined list.
        String type = params.getOrDefault("type", "video").toLowerCase(Locale.ROOT);
        String q = params.getOrDefault("q", "").trim();
        String channelId = params.getOrDefault("channelId", "");
        String base = StubServer.baseUrl(exchange);
        List<JSONObject> matches = new ArrayList<>();
        String idKey;
        String kind;
        if (type.equals("channel")) {
            idKey = "channelId";
            kind = "youtube#channel";
            for (JSONObject c : catalog.channels.values()) {
                if (channelId.isEmpty() || channelId.equals(c.getString("id"))) {
                    if (matchesWords(c, q)) matches.add(c);
                }
            }
        } else if (type.equals("playlist")) {
            idKey = "playlistId";
            kind = "youtube#playlist";
            for (JSONObject p : catalog.playlists.values()) {
                if (channelId.isEmpty() || channelId.equals(p.getString("channelId"))) {
                    if (matchesWords(p, q)) matches.add(p);
                }
            }
        } else if (type.equals("video")) {
            idKey = "videoId";
            kind = "youtube#video";
            for (JSONObject v : catalog.videos.values()) {
                if (channelId.isEmpty() || channelId.equals(v.getString("channelId"))) {
                    if (matchesWords(v, q)) matches.add(v);
                }
            }
        } else {
            error(exchange, 400, "Invalid value for type: " + type);
            return;
        }
        // Only order=date changes the order here, newest first by comparing the publishedAt text.
        // Any other order value keeps the catalog's order, while the real API ranks results by
        // relevance by default.
        if ("date".equals(params.get("order"))) {
            matches.sort((a, b) -> b.optString("publishedAt").compareTo(a.optString("publishedAt")));
        }
        Page page = page(matches, params);
        JSONArray items = new JSONArray();
        boolean withSnippet = parts(params).contains("snippet");
        for (JSONObject entry : page.items) {
            JSONObject item = new JSONObject()
                    .put("kind", "youtube#searchResult")
                    .put("id", new JSONObject().put("kind", kind).put(idKey, entry.getString("id")));
            if (withSnippet) item.put("snippet", snippet(catalog, entry, base));
            items.put(item);
        }
        sendList(exchange, "youtube#searchListResponse", page, matches.size(), items);
    }

    /** videos: the videos with the given ids, in the order asked. */
    private static void videos(HttpExchange exchange, Catalog catalog) throws Exception {
        // Unlike search, this handler and the channels and playlists handlers never check part. A
        // request without part still gets items holding only kind and id, whereas the real API
        // answers such a request with an error.
        Map<String, String> params = StubServer.query(exchange);
        Set<String> parts = parts(params);
        String base = StubServer.baseUrl(exchange);
        JSONArray items = new JSONArray();
        for (String id : ids(params)) {
            JSONObject v = catalog.videos.get(id);
            if (v == null) continue;
            JSONObject item = new JSONObject().put("kind", "youtube#video").put("id", id);
            if (parts.contains("snippet")) item.put("snippet", snippet(catalog, v, base));
            if (parts.contains("contentDetails")) {
                item.put("contentDetails", new JSONObject().put("duration", v.getString("duration")));
            }
            if (parts.contains("statistics")) {
                item.put("statistics", new JSONObject().put("viewCount", v.getString("viewCount")));
            }
            items.put(item);
        }
        sendList(exchange, "youtube#videoListResponse", null, items.length(), items);
    }

    /** channels: the channels with the given ids, with their subscriber and video counts. */
    private static void channels(HttpExchange exchange, Catalog catalog) throws Exception {
        Map<String, String> params = StubServer.query(exchange);
        Set<String> parts = parts(params);
        String base = StubServer.baseUrl(exchange);
        JSONArray items = new JSONArray();
        for (String id : ids(params)) {
            JSONObject c = catalog.channels.get(id);
            if (c == null) continue;
            JSONObject item = new JSONObject().put("kind", "youtube#channel").put("id", id);
            if (parts.contains("snippet")) item.put("snippet", snippet(catalog, c, base));
            if (parts.contains("statistics")) {
                item.put("statistics", new JSONObject()
                        .put("subscriberCount", c.getString("subscriberCount"))
                        .put("videoCount", String.valueOf(catalog.videosOf(id).size())));
            }
            items.put(item);
        }
        sendList(exchange, "youtube#channelListResponse", null, items.length(), items);
    }

    /** playlists: the playlists with the given ids, with their item counts. */
    private static void playlists(HttpExchange exchange, Catalog catalog) throws Exception {
        Map<String, String> params = StubServer.query(exchange);
        Set<String> parts = parts(params);
        String base = StubServer.baseUrl(exchange);
        JSONArray items = new JSONArray();
        for (String id : ids(params)) {
            JSONObject p = catalog.playlists.get(id);
            if (p == null) continue;
            JSONObject item = new JSONObject().put("kind", "youtube#playlist").put("id", id);
            if (parts.contains("snippet")) item.put("snippet", snippet(catalog, p, base));
            if (parts.contains("contentDetails")) {
                item.put("contentDetails", new JSONObject().put("itemCount", p.getJSONArray("videos").length()));
            }
            items.put(item);
        }
        sendList(exchange, "youtube#playlistListResponse", null, items.length(), items);
    }

    /** playlistItems: one page of a playlist's videos, in the playlist's order. */
    private static void playlistItems(HttpExchange exchange, Catalog catalog) throws Exception {
        Map<String, String> params = StubServer.query(exchange);
        JSONObject playlist = catalog.playlists.get(params.getOrDefault("playlistId", ""));
        if (playlist == null) {
            error(exchange, 404, "The playlist identified with the request's playlistId parameter cannot be found.");
            return;
        }
        List<JSONObject> entries = new ArrayList<>();
        JSONArray ids = playlist.getJSONArray("videos");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject v = catalog.videos.get(ids.getString(i));
            if (v != null) entries.add(v);
        }
        Set<String> parts = parts(params);
        String base = StubServer.baseUrl(exchange);
        Page page = page(entries, params);
        JSONArray items = new JSONArray();
        int position = page.offset;
        for (JSONObject v : page.items) {
            String videoId = v.getString("id");
            JSONObject item = new JSONObject().put("kind", "youtube#playlistItem")
                    .put("id", playlist.getString("id") + "." + position);
            // The snippet is the video's own, so publishedAt and channelId describe the video. In
            // the real API, a playlist item's snippet.publishedAt is when the item was added to
            // the playlist, and its channelId is the playlist owner's.
            if (parts.contains("snippet")) {
                item.put("snippet", snippet(catalog, v, base)
                        .put("playlistId", playlist.getString("id"))
                        .put("position", position)
                        .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", videoId)));
            }
            if (parts.contains("contentDetails")) {
                item.put("contentDetails", new JSONObject().put("videoId", videoId)
                        .put("videoPublishedAt", v.getString("publishedAt")));
            }
            items.put(item);
            position++;
        }
        sendList(exchange, "youtube#playlistItemListResponse", page, entries.size(), items);
    }

    /**
     * Query suggestions as the suggest service's XML: the catalog titles that start with the text,
     * then those with a word that starts with it, at most ten, lower-cased and without repeats.
     */
    private static void suggestions(HttpExchange exchange, Catalog catalog) throws Exception {
        String q = StubServer.query(exchange).getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        Set<String> first = new LinkedHashSet<>();
        Set<String> second = new LinkedHashSet<>();
        if (!q.isEmpty()) {
            for (JSONObject entry : catalog.all()) {
                String title = entry.getString("title").toLowerCase(Locale.ROOT);
                if (title.startsWith(q)) first.add(title);
                else if ((" " + title).contains(" " + q)) second.add(title);
            }
        }
        first.addAll(second);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
        int count = 0;
        for (String suggestion : first) {
            if (count++ >= MAX_SUGGESTIONS) break;
            xml.append("<CompleteSuggestion><suggestion data=\"").append(escapeXml(suggestion))
                    .append("\"/></CompleteSuggestion>");
        }
        xml.append("</toplevel>");
        StubServer.send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /vi/<videoId>/<size>.jpg: the one placeholder image (data/youtube_thumb.png). */
    private static void thumbnail(HttpExchange exchange, File dataDir) throws Exception {
        // Every video id and size gets the same PNG file with type image/png, although the path
        // ends in .jpg; the real thumbnail host serves each video's own JPEG at these paths.
        File file = new File(dataDir, "youtube_thumb.png");
        if (!file.isFile()) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        StubServer.send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    // ---- building the replies ----

    /** The snippet of a video, channel or playlist, as the API gives it. */
    private static JSONObject snippet(Catalog catalog, JSONObject entry, String base) throws Exception {
        String id = entry.getString("id");
        JSONObject snippet = new JSONObject()
                .put("publishedAt", entry.getString("publishedAt"))
                .put("title", entry.getString("title"))
                .put("description", entry.optString("description"));
        JSONObject owner = catalog.channels.get(entry.optString("channelId"));
        if (owner != null) {
            snippet.put("channelId", owner.getString("id")).put("channelTitle", owner.getString("title"));
        }
        JSONObject thumbnails = new JSONObject();
        String[][] sizes = {{"default", "120", "90"}, {"medium", "320", "180"}, {"high", "480", "360"}};
        for (String[] size : sizes) {
            thumbnails.put(size[0], new JSONObject()
                    .put("url", base + "/vi/" + id + "/" + size[0] + ".jpg")
                    .put("width", Integer.parseInt(size[1]))
                    .put("height", Integer.parseInt(size[2])));
        }
        return snippet.put("thumbnails", thumbnails);
    }

    private static void sendList(HttpExchange exchange, String kind, Page page, int total, JSONArray items)
            throws Exception {
        JSONObject reply = new JSONObject().put("kind", kind);
        if (page != null && page.nextToken != null) reply.put("nextPageToken", page.nextToken);
        if (page != null && page.prevToken != null) reply.put("prevPageToken", page.prevToken);
        reply.put("pageInfo", new JSONObject().put("totalResults", total).put("resultsPerPage",
                page != null ? page.size : items.length()));
        reply.put("items", items);
        StubServer.sendJson(exchange, 200, reply);
    }

    private static void error(HttpExchange exchange, int code, String message) throws Exception {
        JSONObject error = new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("message", message)));
        StubServer.sendJson(exchange, code, new JSONObject().put("error", error));
    }

    // ---- request parameters ----

    /** One page of a list: maxResults (1..50, default 5) entries from the pageToken's offset. */
    private static Page page(List<JSONObject> all, Map<String, String> params) {
        // Out-of-range maxResults values are pulled into 1..50 rather than refused, so 0 still
        // returns one entry here, while the real API accepts 0 as a value.
        int size = Math.max(1, Math.min(MAX_RESULTS_LIMIT,
                StubServer.parseInt(params.get("maxResults"), DEFAULT_MAX_RESULTS)));
        int offset = decodeToken(params.get("pageToken"));
        Page page = new Page();
        page.size = size;
        page.offset = Math.min(offset, all.size());
        page.items = all.subList(page.offset, Math.min(all.size(), page.offset + size));
        if (page.offset + size < all.size()) page.nextToken = encodeToken(page.offset + size);
        if (page.offset > 0) page.prevToken = encodeToken(Math.max(0, page.offset - size));
        return page;
    }

    private static String encodeToken(int offset) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    /** The offset a token stands for; 0 for no token or one this server did not make. */
    private static int decodeToken(String token) {
        if (token == null || token.isEmpty()) return 0;
        try {
            String text = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            return text.startsWith("offset:") ? Math.max(0, Integer.parseInt(text.substring(7))) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static Set<String> parts(Map<String, String> params) {
        Set<String> parts = new LinkedHashSet<>();
        for (String part : params.getOrDefault("part", "").split(",")) parts.add(part.trim());
        return parts;
    }

    private static List<String> ids(Map<String, String> params) {
        List<String> ids = new ArrayList<>();
        for (String id : params.getOrDefault("id", "").split(",")) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        return ids;
    }

    /** Every word of q begins a word of the entry's title or description (no q matches all). */
    private static boolean matchesWords(JSONObject entry, String q) throws Exception {
        if (q.isEmpty()) return true;
        String[] words = (entry.getString("title") + " " + entry.optString("description"))
                .toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        for (String wanted : q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            boolean found = wanted.isEmpty();
            for (String word : words) found |= word.startsWith(wanted);
            if (!found) return false;
        }
        return true;
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static class Page {
        List<JSONObject> items;
        int offset;
        int size;
        String nextToken;
        String prevToken;
    }

    /** data/youtube.json: {"channels":[...], "playlists":[{..., "videos":[ids]}], "videos":[...]} */
    static class Catalog {
        final Map<String, JSONObject> channels = new LinkedHashMap<>();
        final Map<String, JSONObject> playlists = new LinkedHashMap<>();
        final Map<String, JSONObject> videos = new LinkedHashMap<>();

        Catalog(File file) throws Exception {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            put(json.getJSONArray("channels"), channels);
            put(json.getJSONArray("playlists"), playlists);
            put(json.getJSONArray("videos"), videos);
        }

        private static void put(JSONArray array, Map<String, JSONObject> map) throws Exception {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                map.put(entry.getString("id"), entry);
            }
        }

        List<JSONObject> videosOf(String channelId) throws Exception {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject v : videos.values()) {
                if (channelId.equals(v.getString("channelId"))) list.add(v);
            }
            return list;
        }

        List<JSONObject> all() {
            List<JSONObject> list = new ArrayList<>(videos.values());
            list.addAll(channels.values());
            list.addAll(playlists.values());
            return list;
        }
    }
}
