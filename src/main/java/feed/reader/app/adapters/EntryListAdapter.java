/*
 * Binds rows of an entries cursor to list items. Each row's columns are copied into an
 * EntryViewHolder, then turned into a plain-text title, excerpt and feed name, a relative or
 * reformatted date, read or unread styling, an optional thumbnail and a bookmark marker. Typefaces
 * and the two theme text colours are resolved once in the constructor and shared by every bind.
 * Clicks and context-menu creation are forwarded with the row's entry id to the ItemStateListener
 * from setOnEntryListener, which has to be set before the user touches a row.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.fenmero.kenya.R;

import timber.log.Timber;
import feed.reader.app.listeners.ItemStateListener;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.FontProvider;
import feed.reader.app.util.TimeUtils;

public class EntryListAdapter extends CursorRecyclerAdapter {

    /**
     * Receives row clicks and context-menu events; it stays null until setOnEntryListener is
     * called.
     */
    private ItemStateListener listener;

    private final int secondaryTextColor;
    private final int primaryTextColor;

    /**
     * Regular faces mark unread rows and light faces mark read ones; the slab faces are for
     * titles, the others for the detail lines.
     */
    private Typeface unreadTypeface;
    private Typeface readTypeface;
    private Typeface unreadDetailTypeface;
    private Typeface readDetailTypeface;

    private Activity activity;
    /**
     * Layout inflated for every row; it must contain each view id that EntryViewHolder looks up.
     */
    private int layoutResId;

    public EntryListAdapter(Activity activity, int layoutResId, Cursor cursor) {
        super(cursor);
        this.activity = activity;
        this.layoutResId = layoutResId;

        unreadTypeface = FontProvider.getRobotoSlabRegular(activity);
        readTypeface = FontProvider.getRobotoSlabLight(activity);
        unreadDetailTypeface = FontProvider.getRobotoRegular(activity);
        readDetailTypeface = FontProvider.getRobotoLight(activity);

        Resources.Theme theme = this.activity.getTheme();
        TypedValue typedValue = new TypedValue();
        // One TypedValue is reused for both attributes, so primaryTextColor is copied out before
        // the second resolve overwrites it.
        theme.resolveAttribute(R.attr.appTextColorPrimary, typedValue, true);
        primaryTextColor = typedValue.data;
        theme.resolveAttribute(R.attr.appTextColorSecondary, typedValue, true);
        secondaryTextColor = typedValue.data;
    }

    /**
     * Inflates without attaching, because RecyclerView attaches the item view itself.
     */
    public EntryViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        return new EntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindEntry((EntryViewHolder) holder, cursor);
    }

    public void bindEntry(final EntryViewHolder holder, Cursor cursor) {
        // Read on every bind so that a theme change is picked up by rows bound later.
        int placeholderColor = AppUtils.getPlaceholderColor(activity);

        // Columns are looked up by name on each bind. The three flag columns count as true only
        // when they equal 1, so a stored 2 reads as false.
        holder.entryId = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.title = cursor.getString(cursor.getColumnIndex("title"));
        holder.dateText = cursor.getString(cursor.getColumnIndex("date"));
        holder.dateMillis = cursor.getLong(cursor.getColumnIndex("date_millis"));
        holder.url = cursor.getString(cursor.getColumnIndex("url"));
        holder.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        holder.excerpt = cursor.getString(cursor.getColumnIndex("excerpt"));
        holder.unread = cursor.getInt(cursor.getColumnIndex("unread")) == 1;
        holder.bookmarked = cursor.getInt(cursor.getColumnIndex("bookmark")) == 1;
        holder.feedTitle = cursor.getString(cursor.getColumnIndex("feed_title"));
        holder.showThumbnails = cursor.getInt(cursor.getColumnIndex("show_thumbnails")) == 1;

        try {
            // A zero date_millis means there is no timestamp, and the raw date string goes through
            // TimeUtils.formatDate instead. A timestamp two minutes in the past becomes text like
            // "2 minutes ago", which replaces the raw date.
            if (holder.dateMillis != 0L) {
                holder.relativeDate = DateUtils.getRelativeTimeSpanString(
                        holder.dateMillis,
                        System.currentTimeMillis(),
                        DateUtils.SECOND_IN_MILLIS);

                if (!TextUtils.isEmpty(holder.relativeDate))
                    holder.dateText = holder.relativeDate.toString();
            } else {
                String formattedDate = TimeUtils.formatDate(holder.dateText);
                if (!TextUtils.isEmpty(formattedDate))
                    holder.dateText = formattedDate;
            }
        } catch (Exception e) {
            // On failure dateText keeps whatever value it had when the exception was thrown, which
            // is at least the raw column value.
            Timber.d("onBindViewHolder() error= %s", e.getMessage());
        }

        try {
            // Parsing as HTML and taking text() strips tags and decodes entities, so "Tom &amp;
            // Jerry <b>live</b>" shows as "Tom & Jerry live"; if parsing throws, the raw title is
            // shown.
            holder.titleView.setText(Jsoup.parse(holder.title, "", Parser.htmlParser()).text());
        } catch (Exception ex) {
            holder.titleView.setText(holder.title);
            Timber.d("onBindViewHolder(0) error= %s", ex.getMessage());
        }

        try {
            // The stripped text is stored back into the holder. An excerpt made only of tags
            // leaves empty text and hides the view.
            holder.excerpt = Jsoup.parse(holder.excerpt, "", Parser.htmlParser()).text();
            if (!TextUtils.isEmpty(holder.excerpt)) {
                // Visibility is set in both branches because a recycled view keeps the previous
                // row's state.
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(holder.excerpt);
            } else {
                holder.descriptionView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Fallback when parsing throws: the unparsed excerpt is shown, and the view is hidden
            // when the result is empty.
            holder.descriptionView.setText(holder.excerpt);
            if (!TextUtils.isEmpty(holder.descriptionView.getText())) holder.descriptionView.setVisibility(View.VISIBLE);
            else holder.descriptionView.setVisibility(View.GONE);
        }

        try {
            holder.feedTitleView.setText(Jsoup.parse(holder.feedTitle, "", Parser.htmlParser()).text());
        } catch (Exception ex) {
            // The fallback is wrapped again so that a failure here cannot abort the rest of the
            // bind.
            try {
                holder.feedTitleView.setText(holder.feedTitle);
                Timber.d("onBindViewHolder(2) error= %s, id= %s, url= %s", ex.getMessage(), holder.entryId, holder.url);
            } catch (Exception ignored) {}
        }

        // Holds the relative or reformatted text when one was produced, otherwise the raw column
        // value.
        holder.dateView.setText(holder.dateText);

        // Unread entries are drawn with the primary colour and the regular typefaces
        if (holder.unread) {
            holder.titleView.setTextColor(primaryTextColor);
            holder.titleView.setTypeface(unreadTypeface);
            holder.descriptionView.setTextColor(secondaryTextColor);
            holder.descriptionView.setTypeface(unreadDetailTypeface);
            holder.feedTitleView.setTextColor(primaryTextColor);
            holder.feedTitleView.setTypeface(unreadDetailTypeface);
            holder.dateView.setTypeface(unreadDetailTypeface);
        } else {
            holder.titleView.setTextColor(secondaryTextColor);
            holder.titleView.setTypeface(readTypeface);
            holder.descriptionView.setTextColor(secondaryTextColor);
            holder.descriptionView.setTypeface(readDetailTypeface);
            holder.feedTitleView.setTextColor(secondaryTextColor);
            holder.feedTitleView.setTypeface(readDetailTypeface);
            holder.dateView.setTypeface(readDetailTypeface);
        }

        // A thumbnail needs three things: the app-wide preference, the row's show_thumbnails flag
        // and a non-empty image URL.
        if (AppPreferences.isShowArticleThumbnail(activity) && holder.showThumbnails
                && !TextUtils.isEmpty(holder.imageUrl)) {
            holder.imageView.setVisibility(View.VISIBLE);

            try {
                // Compact layout takes the longer builder chain; the other layout passes placeholderColor
                // to a single call.
                if (AppPreferences.isCompactLayout(activity))
                    Picasso.get()
                            .load(holder.imageUrl)
                            .placeholder(placeholderColor)
                            .error(placeholderColor)
                            .fit()
                            .centerCrop()
                            .into(holder.imageView);
                else
                    Picasso.get().load(holder.imageUrl)
                            .placeholder(placeholderColor)
                            .into(holder.imageView);
            } catch (Exception ex) {
                // A failure while starting the load hides the image rather than leaving a stale
                // picture from a recycled row.
                holder.imageView.setVisibility(View.GONE);
                Timber.d("onBindViewHolder(4) error= %s", ex.getMessage());
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        // The bookmark marker follows the row's bookmark column.
        if (holder.bookmarked)
            holder.bookmarkView.setVisibility(View.VISIBLE);
        else
            holder.bookmarkView.setVisibility(View.GONE);

        // A new listener is set on each bind. It reads holder.entryId when the click happens, so
        // after recycling it reports the entry bound most recently.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEntryClicked(holder.entryId);
            }
        });
    }

    /**
     * Holds the row's views together with the values bound to it, so the context menu can be built
     * without going back to the cursor.
     */
    class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final ViewGroup rootView;
        final ImageView imageView;
        final TextView titleView;
        final TextView descriptionView;
        final TextView feedTitleView;
        final TextView dateView;
        final View bookmarkView;

        /**
         * Overwritten on each bind from the current cursor row.
         */
        int entryId;
        String title;
        String dateText;
        CharSequence relativeDate;
        long dateMillis;
        String url;
        String imageUrl;
        String excerpt;
        String feedTitle;
        boolean showThumbnails;
        boolean unread;
        boolean bookmarked;

        public EntryViewHolder(View itemView) {
            super(itemView);

            rootView = (ViewGroup) itemView.findViewById(R.id.viewRoot);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            bookmarkView = itemView.findViewById(R.id.bookmark);

            titleView = (TextView) itemView.findViewById(R.id.titleTextView);
            descriptionView = (TextView) itemView.findViewById(R.id.descriptionTextView);
            feedTitleView = (TextView) itemView.findViewById(R.id.feedTitleTextView);
            dateView = (TextView) itemView.findViewById(R.id.dateTextView);

            // Long-pressing the row then builds the entry context menu through onCreateContextMenu
            // below.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener is told which entry the menu is for before the menu is inflated.
            listener.onEntryContextMenuCreated(entryId);

            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.context_entry_list, menu);

            try {
                // The header uses the same HTML-stripped title as the row, with the raw title as
                // fallback.
                menu.setHeaderTitle(Jsoup.parse(title, "", Parser.htmlParser()).text());
            } catch (Exception ex) {
                menu.setHeaderTitle(title);
            }

            // Each toggle item is labelled with the action that flips the current state, so a
            // bookmarked entry offers removing the bookmark. Items missing from the menu resource
            // are skipped.
            MenuItem bookmarkMenuItem = menu.findItem(R.id.context_selection_toggle_favorite);
            if (bookmarkMenuItem != null) {
                if (bookmarked)
                    bookmarkMenuItem.setTitle(R.string.context_toggle_un_bookmark);
                else
                    bookmarkMenuItem.setTitle(R.string.context_toggle_bookmark);
            }

            MenuItem unreadMenuItem = menu.findItem(R.id.context_selection_toggle_unread);
            if (unreadMenuItem != null) {
                if (unread)
                    unreadMenuItem.setTitle(R.string.context_toggle_read);
                else
                    unreadMenuItem.setTitle(R.string.context_toggle_unread);
            }
        }
    }

    /**
     * Must be called before any row is clicked or long-pressed, because both paths call the
     * listener without a null check.
     */
    public void setOnEntryListener(ItemStateListener listener) {
        this.listener = listener;
    }

    /**
     * Delegates to createHolder, which inflates the layout given to the constructor.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
