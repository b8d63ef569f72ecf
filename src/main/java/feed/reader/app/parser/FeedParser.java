/*
 * Turns raw feed bytes into database entries. parseXml decodes the stream, either as the caller's
 * encoding or by sniffing an XML encoding declaration and then ICU charset detection, and parses
 * it with jsoup's XML parser. parseDocument picks the item elements and whether RSS or Atom
 * extraction rules apply. parseItems then pulls the title, date, author, link, content, image and
 * snippet from each item through the find and extract helpers. Each complete item is inserted
 * through DatabaseHelper. Most failures are swallowed or only logged, so a bad item or feed yields
 * fewer entries rather than an exception.
 */
package feed.reader.app.parser;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Entry;
import feed.reader.app.util.TimeUtils;
import timber.log.Timber;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Parses RSS, RDF and Atom feeds and stores their items as entries.
 * */
public class FeedParser {

    private static final String BLANK = "";

   /**
    * Returns the text of the first non-empty tag among nine candidates, tried in a fixed order:
    * pubDate, dc:date, updated, published, atom:updated, atom:published, a10:updated, date,
    * publishedDate. It returns BLANK when none has text, because findText never returns null.
    * Reordering the checks changes which date wins when an item carries several.
    */
   private String extractPubDate(int feedId, Element element) {
        String tmpPubDate = findText(feedId, element, "pubDate");
        if (TextUtils.isEmpty(tmpPubDate)) {
            tmpPubDate = findText(feedId, element, "dc|date");
            if (TextUtils.isEmpty(tmpPubDate)) {
                tmpPubDate = findText(feedId, element, "updated");
                if (TextUtils.isEmpty(tmpPubDate)) {
                    tmpPubDate = findText(feedId, element, "published");
                    if (TextUtils.isEmpty(tmpPubDate)) {
                        tmpPubDate = findText(feedId, element, "atom|updated");
                        if (TextUtils.isEmpty(tmpPubDate)) {
                            tmpPubDate = findText(feedId, element, "atom|published");
                            if (TextUtils.isEmpty(tmpPubDate)) {
                                tmpPubDate = findText(feedId, element, "a10|updated");
                                if (TextUtils.isEmpty(tmpPubDate)) {
                                    tmpPubDate = findText(feedId, element, "date");
                                    if (TextUtils.isEmpty(tmpPubDate)) {
                                        tmpPubDate = findText(feedId, element, "publishedDate");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return tmpPubDate;
    }

	 /**
	  * A "prefix|name" selector is jsoup's syntax for a namespaced tag, so "dc|date" matches
	  * <dc:date>.
	  */
	 private String findText(int feedId, Element element, String tag) {
        try {
            Elements elmts = element.select(tag);
            if (!elmts.isEmpty()) {
                for (Element e : elmts) {
                    if (e != null) {
                        // Only accepts a match whose parent has the same tag name as the item,
                        // which rejects deeper matches. For example, an Atom <entry> with
                        // <source><title>X</title></source> and its own <title>Y</title> yields
                        // "Y". Any selector or parent error also falls through to BLANK.
                        if (e.parent().tagName().equals(element.tagName())) {
                            return e.text();
                        }
                    }
                }
            }
        } catch (Exception e1) {
            // Ignore
        }
        return BLANK;
    }

   /**
    * For Atom, the name comes from the first <name> inside the first <author> element found
    * anywhere below the item. For RSS, it comes from a direct-child dc:creator. Either way, a
    * plain direct-child <author> text is the fallback.
    */
   private String extractAuthor(int feedId, Element element,
            boolean isRss) {
        String tmpAuthor = BLANK;
        if (isRss) {
            tmpAuthor = findText(feedId, element, "dc|creator");
        } else {
            final Element tmpAuthorElmt = element.getElementsByTag("author").first();
            if (tmpAuthorElmt != null) {
                final Element tmpNameElmt = tmpAuthorElmt.getElementsByTag("name").first();
                if (tmpNameElmt != null) {
                    tmpAuthor = tmpNameElmt.text();
                }
            }
        }

        if (TextUtils.isEmpty(tmpAuthor)) {
            tmpAuthor = findText(feedId, element, "author");
        }
        return tmpAuthor;
    }

	 /**
	  * Decodes with ICU's best guess only when its confidence is at least 85 on ICU's 0 to 100
	  * scale. A weaker match, no match, or an unknown charset name (caught below) falls back to
	  * UTF-8.
	  */
	 private String decodeWithDetectedCharset(ByteArrayOutputStream baos, String feedLink) throws IOException {
        try {
            CharsetDetector detector = new CharsetDetector();
            detector.setText(baos.toByteArray());
            CharsetMatch cm = detector.detect();

            if (cm != null && cm.getConfidence() >= 85) {
                String charSetName = cm.getName().trim();
                // Round-tripping through a char array and StringReader yields the same text as the
                // decoded String itself.
                char[] chars = new String(baos.toByteArray(), charSetName).toCharArray();
                return IOUtils.toString(new StringReader(new String(chars)));
            }
        } catch (Exception e) {
            Timber.e("detectEncoding() error= %s feedUrl= %s", e.getMessage(), feedLink);
        }
        char[] chars = new String(baos.toByteArray(), "UTF-8").toCharArray();
        return IOUtils.toString(new StringReader(new String(chars)));
    }


    /**
     * Strips HTML to plain text for a preview. Only the first 2048 characters of markup are
     * parsed, so a long post costs little. For example, 200 characters of resulting text become
     * the first 156 plus an ellipsis, 157 characters in all. Text of 156 characters or fewer is
     * returned whole, and parse errors leave BLANK.
     */
    private String makeSnippet(String html) {
        String text = BLANK;
        if (!TextUtils.isEmpty(html)) {
            try {
                if (html.length() > 2048) {
                    text = Jsoup.parse(html.substring(0, 2048), BLANK, Parser.htmlParser())
                            .text();
                } else {
                    text = Jsoup.parse(html, BLANK, Parser.htmlParser()).text();
                }
                if (text.length() > 156) {
                    text = text.substring(0, 156) + "\u2026";
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        return text;
    }

   private void parseItems(Context context, int feedId, Elements elements,
            boolean isRss) {
        String title = BLANK;
        String pubDate;
        long pubDateMillis;
        String author;
        String link;
        Element contentBody;
        String content;
        String imgUrl;
        String snippet;

        // Each item has its own try block, so an exception skips only that item and the loop
        // continues with the next.
        for (Element element : elements) {
            try {

                title = findText(feedId, element, "title");
                pubDate = extractPubDate(feedId, element);
                // Reset on every item so that a missing date gives 0 instead of the previous
                // item's value.
                pubDateMillis = 0;
                if (!TextUtils.isEmpty(pubDate)) {
                    pubDateMillis = TimeUtils.parseDate(pubDate, false);
                }
                author = extractAuthor(feedId, element, isRss);
                link = extractLink(feedId, element, isRss);

                // The extracted markup is parsed as an HTML fragment, and its cleaned body
                // supplies both the stored HTML and the <img> candidates for the entry image.
                contentBody = HtmlUtils.cleanBody(Jsoup.parse(
                        extractContent(feedId, element, isRss),
                        BLANK, Parser.htmlParser()).body());
                content = contentBody.html();
                imgUrl = HtmlUtils.findImageUrl(contentBody.select("img"), link);
                // When the content has no usable image, an image found elsewhere in the item is
                // used, and its HTML is prepended so the stored content shows it too.
                if (TextUtils.isEmpty(imgUrl)) {
                    try {
                        imgUrl = HtmlUtils.findItemImageUrl(element, link);
                        if (!TextUtils.isEmpty(imgUrl)) {
                            content = HtmlUtils.imageHtml(imgUrl) + content;
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                // An item is kept if it has either a title or content; an item with only a link or
                // date is dropped.
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
                    continue; //if title & content both are empty goto next item
                }
                snippet = makeSnippet(content);

                performEntryInsertion(context,
                        new Entry(feedId,
                                title, author,
                                pubDate, pubDateMillis,
                                link, imgUrl,
                                content, snippet));

            } catch (Exception e) {
                // Ignore <item>
            }
        }
    }

	 private void performEntryInsertion(Context context, Entry item) {
        if (item != null) {
            DatabaseHelper.getInstance(context).insertEntry(context, item);
        }
    }

	 private void parseDocument(Context context, Document xmlDocument, int feedId, String feedLink) {
        try {
            Elements items;
            boolean isRss;
            /**
             * Figuring out which type of feed it is: RSS, Atom or RDF
             * */
            items = xmlDocument.select("channel").select("item");
            // isRss defaults to true, so RSS, RDF and feed/item documents all use the RSS-style
            // extraction rules. Only feed/entry documents switch to Atom rules.
            isRss = true;
            // Detection order matters: channel/item (RSS), then feed/entry (Atom), then
            // rdf:RDF/item (RDF), then feed/item. The first non-empty match decides, and select on
            // an Elements searches all descendants.
            if (items.isEmpty()) { //If it is not RSS, try ATOM
                items = xmlDocument.select("feed").select("entry");
                if (!items.isEmpty()) {
                    isRss = false;
                } else {
                    items = xmlDocument.select("rdf|rdf").select("item"); //RDF
                    if (items.isEmpty()) {
                        items = xmlDocument.select("feed").select("item");
                    }
                }
            }
            if (!items.isEmpty()) {
                parseItems(context, feedId, items, isRss);//parsing through items
            } else {
                Timber.w("parseDocXmlElements() error= %s feedUrl= %s",
                        "channelItems, feedEntries, rdfItems & feedItems not found.", feedLink);
            }
        } catch (Exception e) {
            // Ignore
        }
    }


    /**
     * For Atom, the href comes from the first link whose parent is the item, trying rel=alternate,
     * then type=text/html, then any link with an href. For RSS, it is the direct-child <link>
     * text.
     */
    private String extractLink(int feedId, Element element,  boolean isRss) {
       String tmpLink = BLANK;
        if (isRss) {
            tmpLink = findText(feedId, element, "link");
        } else {
            Elements linkElements = element.select("link[rel=alternate]");
            if (linkElements.isEmpty()) {
                linkElements = element.select("link[type=text/html]");
                if (linkElements.isEmpty()) {
                    linkElements = element.select("link[href]");
                }
            }
            if (!linkElements.isEmpty()) {
                for (Element e : linkElements) {
                    if (e != null) {
                        if (e.parent().tagName().equals(element.tagName())) {
                            tmpLink = e.attr("href");
                            break;
                        }
                    }
                }
            }
        }
        // When no link is found, the fallbacks are feedburner:origLink, then guid or id. Those are
        // used only when the text looks like an http or https URL, so an id such as
        // "tag:site,entry-1" gives no link.
        if (TextUtils.isEmpty(tmpLink)) {
            tmpLink = findText(feedId, element, "feedburner|origLink");
            if (TextUtils.isEmpty(tmpLink)) {
                try {
                    String guidOrId = findText(feedId, element, "guid");
                    if (TextUtils.isEmpty(guidOrId)) {
                        guidOrId = findText(feedId, element, "id");
                    }
                    if (guidOrId.matches("^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*")) {
                        tmpLink = guidOrId;
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        return tmpLink;
    }

    /**
     * The richest body wins: fulltext, then content:encoded (RSS) or content (Atom), then
     * description or summary. Whatever HtmlUtils.extraContentHtml returns for the item is appended
     * to the chosen body.
     */
    private String extractContent(int feedId, Element element, boolean isRss) {
        String content = findText(feedId, element, "fulltext");
        if (TextUtils.isEmpty(content)) {
            content = findText(feedId, element, isRss ? "content|encoded" : "content");
            if (TextUtils.isEmpty(content)) {
                content = findText(feedId, element, isRss ? "description" : "summary");
            }
        }
        return content + HtmlUtils.extraContentHtml(element);
    }

    /**
     * The whole stream is buffered first, because the declared encoding can only be read from the
     * bytes once they have arrived.
     */
    public String readAsString(InputStream inputStream, String feedLink) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int bytesRead;
            byte[] buff = new byte[4 * 1024];
            while ((bytesRead = inputStream.read(buff)) > 0) {
                baos.write(buff, 0, bytesRead);
            }

            // This decodes with the platform default charset just to locate the XML declaration
            // text.
            String strData = baos.toString();
            String encoding = null;
            int encIdx = (!TextUtils.isEmpty(strData)) ? strData.indexOf("encoding=\"") : -1;
            if (encIdx > -1) {
                // Takes the text between the opening quote and the next double quote. For example,
                // <?xml version="1.0" encoding="ISO-8859-1"?> gives "ISO-8859-1".
                encoding = baos.toString().substring(encIdx + "encoding=\"".length(),
                        strData.indexOf('"', encIdx + "encoding=\"".length() + 1));
            } else {
                // Handles declarations written with single quotes, such as encoding='UTF-8', in
                // the same way.
                encIdx = (!TextUtils.isEmpty(strData)) ? strData.indexOf("encoding='") : -1;
                if (encIdx > -1) {
                    encoding = baos.toString().substring(encIdx + "encoding='".length(),
                            strData.indexOf("'", encIdx + "encoding='".length() + 1));
                }
            }
            // A declared encoding is trusted over detection. An unknown name throws and is caught
            // and logged below.
            if (!TextUtils.isEmpty(encoding)) {
                char[] chars = new String(baos.toByteArray(), encoding).toCharArray();
                return IOUtils.toString(new StringReader(new String(chars)));
            } else {
                return decodeWithDetectedCharset(baos, feedLink);
            }
        } catch (Exception e) {
            Timber.e("reEncodeInputStream() error= %s feedUrl= %s",
                    e.getMessage(), feedLink);
        }
        // By this point the stream has normally been read to its end, so this fallback usually
        // adds little to the bytes already buffered. Callers must treat an empty result as a
        // failed decode.
        return baos.toString("UTF-8") + IOUtils.toString(inputStream, "UTF-8");
    }

	 /**
	  * A null stream returns at once with nothing stored. Errors during reading or parsing are
	  * logged and swallowed, so the caller gets no failure signal.
	  */
	 public void parseXml(Context context, int feedId, String feedLink, InputStream inputStream,
            String encoding,
            boolean isReEncodingRequired) {
        Document xmlDocument;
        if (inputStream == null) return;

        try {
            if (isReEncodingRequired) {
                final String reEncodedString = readAsString(inputStream, feedLink);
                // jsoup's XML parser keeps prefixed tag names such as dc:creator intact, which the
                // "prefix|name" selectors used throughout rely on.
                xmlDocument = Jsoup.parse(
                        !TextUtils.isEmpty(reEncodedString) ?
                                reEncodedString : IOUtils.toString(
                                inputStream, "UTF-8"), BLANK,
                        Parser.xmlParser());
            } else {
                // Without re-encoding, jsoup decodes the stream itself with the caller's encoding.
                xmlDocument = Jsoup.parse(inputStream, encoding, BLANK,
                        Parser.xmlParser());
            }
            parseDocument(context, xmlDocument, feedId, feedLink);
        } catch (Exception e) {
            Timber.e("parseXml() error= %s feedUrl= %s", e.getMessage(), feedLink);
        }
    }

}
