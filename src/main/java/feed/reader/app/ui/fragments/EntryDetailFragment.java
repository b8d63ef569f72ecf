/*
 * One page of the entry pager. onViewCreated loads the entry and its feed title from the database
 * by the entry_id argument, fills the header views, and loads the content HTML into a
 * CustomWebView styled from the current theme and the font size preference. The title, url and
 * imageUrl it keeps feed the share and open-in-browser items. If the row is missing or loading
 * fails, they stay null and those items fall through to the default handling.
 */
package feed.reader.app.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.views.CustomWebView;
import timber.log.Timber;

import org.fenmero.kenya.R;

/**
 * One page of EntryPagerFragment: the entry's title, feed, date and author, and its content HTML
 * in a CustomWebView at the entry_detail_font_size. Share and open in browser act on this entry.
 */
public class EntryDetailFragment extends Fragment {
    /**
     * Argument from newInstance; 0 when the fragment has no arguments.
     */
    private int entryId;
    private String title;
    private String url;
    private String imageUrl;

    /**
     * The id travels in the arguments bundle, so the system can recreate the fragment with it.
     */
    public static EntryDetailFragment newInstance(int entryId) {
        EntryDetailFragment fragment = new EntryDetailFragment();
        Bundle args = new Bundle();
        args.putInt("entry_id", entryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryId = getArguments() != null ? getArguments().getInt("entry_id") : 0;
        // The pager shows this page's items only while it is the current page.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_entry_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Cursor c = null;
        try {
            // LEFT JOIN keeps an entry whose feed row is gone, giving it a null feed title. The
            // column indexes 0 to 7 used below follow this SELECT order, so changing the list
            // means changing every index.
            c = DatabaseHelper.getInstance(getActivity()).getDatabase().rawQuery(
                    "SELECT entries.title, feed.title, entries.date, entries.date_millis, entries.author, "
                            + "entries.url, entries.image_url, entries.content "
                            + "FROM entries LEFT JOIN feed ON (entries.feed_id = feed._id) WHERE entries._id = ?",
                    new String[]{String.valueOf(entryId)});
            // No row for the id: the views keep their layout defaults and url stays null.
            if (!c.moveToFirst()) {
                return;
            }

            title = c.getString(0);
            url = c.getString(5);
            imageUrl = c.getString(6);

            ((TextView) view.findViewById(R.id.entry_title)).setText(title);
            ((TextView) view.findViewById(R.id.entry_feed_title)).setText(c.getString(1));
            // A non-zero value is formatted with date and time for the device's locale; 0 falls
            // back to the stored date text.
            long dateMillis = c.getLong(3);
            ((TextView) view.findViewById(R.id.entry_date)).setText(dateMillis != 0
                    ? DateUtils.formatDateTime(getActivity(), dateMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                    : c.getString(2));
            String author = c.getString(4);
            TextView authorView = view.findViewById(R.id.entry_author);
            authorView.setText(TextUtils.isEmpty(author) ? "" : getString(R.string.entry_detail_author, author));
            // A null or empty author hides the row instead of showing an empty label.
            authorView.setVisibility(TextUtils.isEmpty(author) ? View.GONE : View.VISIBLE);

            CustomWebView webView = view.findViewById(R.id.entry_content);
            // Uses a software layer when the hardware acceleration preference is off.
            if (!AppPreferences.isHardwareAccelerated(getActivity())) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // The preference holds an index into entry_detail_text_zoom, not a zoom percentage.
            int[] textZoom = getResources().getIntArray(R.array.entry_detail_text_zoom);
            int fontSizeIndex;
            try {
                fontSizeIndex = Integer.parseInt(AppPreferences.getEntryDetailFontSize(getActivity()));
            } catch (NumberFormatException e) {
                // A stored value that is not a number falls back to index 2.
                fontSizeIndex = 2;
            }
            // The index is clamped to the array: with 5 entries, index 7 becomes 4 and -1 becomes
            // 0.
            webView.getSettings().setTextZoom(textZoom[Math.max(0, Math.min(fontSizeIndex, textZoom.length - 1))]);
            webView.setBackgroundColor(themeColor(android.R.attr.colorBackground));
            String content = c.getString(7);
            // The entry URL is the base URL, so relative links and images resolve against the
            // entry's page. The viewport tag and the max-width rule keep wide media within the
            // screen, and the theme colours match the page to a light or dark theme.
            webView.loadDataWithBaseURL(url, "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                            + "<style>body{margin:0;color:" + cssColor(themeColor(android.R.attr.textColorPrimary))
                            + "}img,video,iframe{max-width:100%;height:auto}</style></head><body>"
                            + (content == null ? "" : content) + "</body></html>",
                    "text/html", "utf-8", null);
        } catch (Exception e) {
            // Failures are only logged, so the page may stay partly filled.
            Timber.d("onViewCreated() error= %s", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Resolves a theme attribute to a colour. If it points to a resource, the default colour of
     * that resource's state list is used; otherwise the raw value. Returns 0 when detached or
     * unresolved.
     */
    private int themeColor(int attr) {
        TypedValue value = new TypedValue();
        if (getActivity() != null && getActivity().getTheme().resolveAttribute(attr, value, true)) {
            if (value.resourceId != 0) {
                return getActivity().getResources().getColorStateList(value.resourceId, getActivity().getTheme()).getDefaultColor();
            }
            return value.data;
        }
        return 0;
    }

    private static String cssColor(int color) {
        // Drops the alpha byte and writes six upper-case hex digits, so 0xFF3366CC becomes
        // #3366CC.
        return String.format("#%06X", 0xFFFFFF & color);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until the entry has loaded, there is nothing to open or share, so the item goes to the
        // default handler.
        if (url == null || getActivity() == null) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == R.id.menu_open_in_browser) {
            AppUtils.openUrlInBrowser(getActivity(), url);
            return true;
        }
        if (item.getItemId() == R.id.menu_share) {
            // The entry URL is both the share body and the deep-link value, with scheme_my_app as
            // the scheme.
            Bundle bundle = AppUtils.buildShareBundle(title, url, imageUrl, url, getString(R.string.scheme_my_app));
            AppUtils.showShareDialog(getActivity(), getFragmentManager(), bundle);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
