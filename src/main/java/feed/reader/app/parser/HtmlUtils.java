package feed.reader.app.parser;

import android.text.TextUtils;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

import java.net.URI;

/**
 * HTML helpers for FeedParser: clean an item's content and find its image.
 */
public class HtmlUtils {

    /** Removes scripts, styles, frames, forms and 1-pixel tracking images; returns the same body. */
    public static Element cleanBody(Element body) {
        // Only iframes whose src matches ads or doubleclick, in any case, are removed; other
        // iframes stay.
        body.select("script, style, noscript, iframe[src~=(?i)(ads|doubleclick)], form, object, embed").remove();
        for (Element img : body.select("img")) {
            if (isTrackingPixel(img)) img.remove();
        }
        return body;
    }

    /** The first usable image of the content, resolved against the item's link; "" if none. */
    public static String findImageUrl(Elements imgs, String link) {
        for (Element img : imgs) {
            String src = img.attr("src");
            // Empty sources, inline data: images and 1-pixel images are skipped; the first one
            // that resolves to a non-empty URL wins.
            if (TextUtils.isEmpty(src) || src.startsWith("data:") || isTrackingPixel(img)) continue;
            String url = resolve(src, link);
            if (!TextUtils.isEmpty(url)) return url;
        }
        return "";
    }

    /** The item's own image (media:thumbnail, media:content, an image enclosure, itunes:image); "" if none. */
    public static String findItemImageUrl(Element item, String link) {
        // Checked in this order, and the first non-empty value wins. attr() on a selection gives
        // the first match's value, or "" when nothing matches.
        String url = item.select("media|thumbnail[url]").attr("url");
        if (TextUtils.isEmpty(url)) url = item.select("media|content[medium=image][url], media|content[type^=image][url]").attr("url");
        if (TextUtils.isEmpty(url)) url = item.select("enclosure[type^=image][url]").attr("url");
        if (TextUtils.isEmpty(url)) url = item.select("link[rel=enclosure][type^=image][href]").attr("href");
        if (TextUtils.isEmpty(url)) url = item.select("itunes|image[href]").attr("href");
        return TextUtils.isEmpty(url) ? "" : resolve(url, link);
    }

    /** An image paragraph for the content. */
    public static String imageHtml(String url) {
        // The URL is entity-escaped so that a quote inside it cannot end the src attribute.
        return "<p><img src=\"" + Entities.escape(url) + "\"></p>";
    }

    /** Links to the item's audio and video enclosures, for the end of its content; "" if none. */
    public static String extraContentHtml(Element item) {
        StringBuilder html = new StringBuilder();
        for (Element e : item.select("enclosure[url], link[rel=enclosure][href]")) {
            String type = e.attr("type");
            if (type.startsWith("audio") || type.startsWith("video")) {
                // RSS enclosures carry url and Atom enclosure links carry href.
                String url = e.hasAttr("url") ? e.attr("url") : e.attr("href");
                html.append("<p><a href=\"").append(Entities.escape(url)).append("\">")
                        .append(Entities.escape(url)).append("</a></p>");
            }
        }
        return html.toString();
    }

    private static boolean isTrackingPixel(Element img) {
        // A width or height of exactly "1" after trimming counts; "1px" does not.
        return "1".equals(img.attr("width").trim()) || "1".equals(img.attr("height").trim());
    }

    private static String resolve(String src, String link) {
        try {
            if (src.startsWith("//")) return "https:" + src;
            if (TextUtils.isEmpty(link)) return src;
            return URI.create(link.trim()).resolve(src.trim().replace(" ", "%20")).toString();
        } catch (Exception e) {
            // Any parse failure returns the raw src instead.
            return src;
        }
    }
}
