/*
 * Puts fixed documents through the parser into a freshly reset database and checks the stored rows
 * field by field. parse passes the document's UTF-8 bytes with a declared charset. The encoding
 * test instead passes Latin-1 bytes with a null charset, so the XML declaration decides. Rows from
 * entries are indexed as 0 title, 1 url, 2 date_millis, 3 author, 4 content, 5 excerpt and 6
 * image_url. Parsing a feed a second time checks that entries are updated rather than duplicated.
 */
package feed.reader.app.parser;

import feed.reader.app.database.DatabaseReset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feed.reader.app.database.DatabaseHelper;

/** A feed into entries: FeedParser.parseXml on RSS 2.0, Atom and RDF documents. */
@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    /**
     * A template with two %s slots filled by String.format: the first goes into the first item's
     * CDATA content, the second into the second item's escaped-HTML description. The first item
     * has a relative image and a script; the second has only a guid as its link, plus a
     * media:thumbnail.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Site</title>"
            + "<link>https://example.org/</link>"
            + "<item><title>First story</title><link>https://example.org/1</link>"
            + "<pubDate>Tue, 10 Jun 2025 04:00:00 GMT</pubDate><dc:creator>Ann</dc:creator>"
            + "<description>Short</description>"
            + "<content:encoded><![CDATA[<p>Full <b>text</b> %s</p><img src=\"/img/1.jpg\"><script>x()</script>]]></content:encoded>"
            + "</item>"
            + "<item><title>Second story</title><guid>https://example.org/2</guid>"
            + "<pubDate>Wed, 11 Jun 2025 04:00:00 +0000</pubDate>"
            + "<description>&lt;p&gt;%s&lt;/p&gt;</description>"
            + "<media:thumbnail url=\"https://example.org/thumb2.jpg\"/></item>"
            + "</channel></rss>";

    /**
     * One Atom entry carrying an alternate link and both a summary and html content.
     */
    private static final String ATOM = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom site</title>"
            + "<entry><title>Atom entry</title>"
            + "<link rel=\"alternate\" type=\"text/html\" href=\"https://example.com/a1\"/>"
            + "<id>urn:uuid:1</id><updated>2025-06-12T10:30:00Z</updated>"
            + "<author><name>Bob</name></author><summary>Summary only</summary>"
            + "<content type=\"html\">&lt;p&gt;Atom content&lt;/p&gt;</content></entry></feed>";

    /**
     * One RDF item dated by dc:date with a +02:00 offset, with its author in dc:creator.
     */
    private static final String RDF = "<?xml version=\"1.0\"?>\n"
            + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
            + " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
            + "<channel rdf:about=\"https://example.net/\"><title>RDF site</title></channel>"
            + "<item rdf:about=\"https://example.net/r1\"><title>RDF item</title>"
            + "<link>https://example.net/r1</link><dc:date>2025-06-13T08:00:00+02:00</dc:date>"
            + "<dc:creator>Cy</dc:creator><description>RDF body</description></item></rdf:RDF>";

    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        DatabaseReset.reset();
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // The helper is closed before the reset; setUp resets again, so each test starts from a
        // reset database either way.
        db.close();
        DatabaseReset.reset();
    }

    private int addFeed(String url) {
        // insertFeed returns a long, while the parser takes an int feed id.
        return (int) db.insertFeed("Feed", url, "https://example.org/");
    }

    private void parse(int feedId, String xml, boolean reEncode) {
        new FeedParser().parseXml(app, feedId, "https://example.org/feed",
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8", reEncode);
    }

    /** title, url, date_millis, author, content, excerpt, image_url of the feed's entries, by _id. */
    private List<String[]> entries(int feedId) {
        List<String[]> rows = new ArrayList<>();
        // Ordered by _id, so rows[0] is the first item parsed.
        Cursor c = db.getDatabase().rawQuery("SELECT title, url, date_millis, author, content, excerpt, image_url"
                + " FROM entries WHERE feed_id = ? ORDER BY _id", new String[]{String.valueOf(feedId)});
        while (c.moveToNext()) {
            String[] row = new String[7];
            for (int i = 0; i < 7; i++) row[i] = c.getString(i);
            rows.add(row);
        }
        c.close();
        return rows;
    }

    @Test
    public void rssItemsBecomeEntriesAndReparseUpdatesWithoutDuplicates() {
        int feedId = addFeed("https://example.org/feed");
        parse(feedId, String.format(RSS, "one", "two"), false);

        List<String[]> rows = entries(feedId);
        assertEquals(2, rows.size());
        String[] first = rows.get(0);
        assertEquals("First story", first[0]);
        assertEquals("https://example.org/1", first[1]);
        // The GMT pubDate is stored as epoch milliseconds.
        assertEquals("1749528000000", first[2]);
        assertEquals("Ann", first[3]);
        // Content keeps the item's HTML markup but drops the script element; the message argument
        // prints the content if the check fails.
        assertTrue(first[4], first[4].contains("Full <b>text</b> one") && !first[4].contains("script"));
        // The excerpt is the content as plain text with its tags removed, here "Full text one".
        assertEquals("Full text one", first[5]);
        // The relative img src becomes an absolute URL on the feed's host and is taken as the
        // entry's image.
        assertEquals("https://example.org/img/1.jpg", first[6]);
        String[] second = rows.get(1);
        assertEquals("https://example.org/2", second[1]); // the guid is a URL
        // The numeric +0000 offset is read the same as GMT.
        assertEquals("1749614400000", second[2]);
        assertEquals("https://example.org/thumb2.jpg", second[6]);
        assertTrue(second[4], second[4].contains("thumb2.jpg")); // the item's image is put in the content

        // The second parse changes only the first item's text. The row count stays 2 and the
        // excerpt follows the change, so the stored entry is updated, not duplicated.
        parse(feedId, String.format(RSS, "changed", "two"), true);
        rows = entries(feedId);
        assertEquals(2, rows.size());
        assertEquals("Full text changed", rows.get(0)[5]);
    }

    @Test
    public void atomAndRdfEntriesAreStoredUnderTheirFeeds() {
        int atomId = addFeed("https://example.com/atom");
        int rdfId = addFeed("https://example.net/rdf");
        parse(atomId, ATOM, false);
        parse(rdfId, RDF, false);
        // Parsing the Atom feed again adds nothing: it still has one entry.
        parse(atomId, ATOM, false);

        List<String[]> atom = entries(atomId);
        assertEquals(1, atom.size());
        assertEquals("Atom entry", atom.get(0)[0]);
        assertEquals("https://example.com/a1", atom.get(0)[1]);
        assertEquals("1749724200000", atom.get(0)[2]);
        assertEquals("Bob", atom.get(0)[3]);
        assertEquals("Atom content", atom.get(0)[5]); // content wins over summary

        List<String[]> rdf = entries(rdfId);
        assertEquals(1, rdf.size());
        assertEquals("RDF item", rdf.get(0)[0]);
        assertEquals("https://example.net/r1", rdf.get(0)[1]);
        // The +02:00 offset is applied, so the stored milliseconds are two hours before the same
        // clock time read as UTC.
        assertEquals("1749794400000", rdf.get(0)[2]);
        assertEquals("Cy", rdf.get(0)[3]);
        assertEquals("RDF body", rdf.get(0)[5]);
    }

    @Test
    public void declaredEncodingIsHonouredAndLongTextIsCutToAnExcerpt() throws Exception {
        StringBuilder longText = new StringBuilder();
        // Forty copies of "word " make a 200-character description, long enough to be cut.
        for (int i = 0; i < 40; i++) longText.append("word ");
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><rss version=\"2.0\"><channel>"
                + "<item><title>Caf\u00e9</title><link>https://example.org/c</link>"
                + "<description>" + longText + "</description></item></channel></rss>";
        byte[] latin1 = xml.getBytes(StandardCharsets.ISO_8859_1);

        // readAsString decodes the bytes by the encoding named in the XML declaration, so the
        // accented letter survives as one character.
        assertTrue(new FeedParser().readAsString(new ByteArrayInputStream(latin1), "u").contains("Caf\u00e9"));

        int feedId = addFeed("https://example.org/latin");
        // A null charset leaves the choice of encoding to the document's own declaration.
        new FeedParser().parseXml(app, feedId, "u", new ByteArrayInputStream(latin1), null, true);
        String[] row = entries(feedId).get(0);
        assertEquals("Caf\u00e9", row[0]);
        assertEquals("0", row[2]); // no date
        // The 200-character text is cut to 157 characters, the last one being an ellipsis.
        assertEquals(157, row[5].length());
        assertTrue(row[5].endsWith("\u2026"));

        // A declared encoding the platform lacks falls back to the bytes read as UTF-8.
        byte[] unknown = String.format(RSS, "one", "two").replace("UTF-8", "x-unknown-charset")
                .getBytes(StandardCharsets.UTF_8);
        int unknownId = addFeed("https://example.org/unknown");
        new FeedParser().parseXml(app, unknownId, "u", new ByteArrayInputStream(unknown), null, true);
        assertEquals("First story", entries(unknownId).get(0)[0]);
    }
}
