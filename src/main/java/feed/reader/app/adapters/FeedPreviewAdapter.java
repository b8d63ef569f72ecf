/*
 * Shows the entries of a previewed feed as rows with a date, a plain-text title and an optional
 * image. bindPreview turns each item's update time into a relative span or reformats its date
 * text, strips HTML from the title, and loads the image through Picasso. Taps and context-menu
 * creation hand the bound item to the FeedActionListener set with setOnPreviewListener.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.fenmero.kenya.R;

import timber.log.Timber;
import feed.reader.app.listeners.FeedActionListener;
import feed.reader.app.models.Feed;
import feed.reader.app.models.FeedList;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.TimeUtils;

public class FeedPreviewAdapter extends RecyclerView.Adapter {

    private Activity activity;

    /**
     * One Feed per row; it must be non-null when the RecyclerView asks for the item count.
     */
    private FeedList feeds;
    private FeedActionListener listener;

    public FeedPreviewAdapter(Activity activity, FeedList feeds) {
        this.activity = activity;
        this.feeds = feeds;
    }

    class PreviewViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final ViewGroup rootView;
        final TextView dateView;
        final TextView titleView;
        final ImageView imageView;

        /**
         * The item bound most recently, reported when the row's context menu opens.
         */
        Feed entry;

        PreviewViewHolder(View itemView) {
            super(itemView);

            rootView = (ViewGroup) itemView.findViewById(R.id.viewRoot);
            dateView = (TextView) itemView.findViewById(R.id.preview_date);
            titleView = (TextView) itemView.findViewById(R.id.preview_title);
            imageView = (ImageView) itemView.findViewById(R.id.preview_image);

            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Opening the context menu reports the bound row to the listener; a null
            // listener throws here.
            listener.onPreviewItemContextMenuCreated(entry);
        }
    }

    /**
     * Every row uses the preview layout, whatever the view type.
     */
    public PreviewViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_explore_feed_preview, parent, false);
        return new PreviewViewHolder(view);
    }

    public void bindPreview(PreviewViewHolder holder, final int position) {
        // Used for both the loading placeholder and the error image of the preview picture.
        int placeholderColor = AppUtils.getPlaceholderColor(activity);

        final Feed feed = feeds.get(position);

        holder.entry = feed;

        try {
            // The feed's date text is the fallback when no timestamp is set or formatting
            // fails.
            String dateString = feed.getDate();
            // A non-zero update time is shown as a relative span such as "5 minutes ago";
            // otherwise the date text is reformatted as a date.
            if (feed.getUpdatedAt() != 0L) {
                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
                        feed.getUpdatedAt(),
                        System.currentTimeMillis(),
                        DateUtils.SECOND_IN_MILLIS);

                if (!TextUtils.isEmpty(relativeDate))
                    dateString = relativeDate.toString();
            } else {
                String formattedDate = TimeUtils.formatDate(dateString);
                if (!TextUtils.isEmpty(formattedDate))
                    dateString = formattedDate;
            }

            holder.dateView.setText(dateString);
        } catch (Exception e) {
            // If any date step throws, the unformatted date text is shown.
            holder.dateView.setText(feed.getDate());
            Timber.d("getView() error= %s", e.getMessage());
        }

        try {
            // Strips tags and decodes entities from the title, falling back to the raw title when
            // parsing throws.
            holder.titleView.setText(Jsoup.parse(feed.getTitle(), "", Parser.htmlParser()).text());
        } catch (Exception ex) {
            holder.titleView.setText(feed.getTitle());
            Timber.d("getView(0) error= %s", ex.getMessage());
        }

        // An empty image URL hides the image.
        if (!TextUtils.isEmpty(feed.getImageUrl())) {
            holder.imageView.setVisibility(View.VISIBLE);

            try {
                // RGB_565 stores two bytes per pixel instead of four, halving bitmap memory at the
                // cost of transparency.
                Picasso.get()
                        .load(feed.getImageUrl())
                        .placeholder(placeholderColor)
                        .error(placeholderColor)
                        .fit()
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .into(holder.imageView);
            } catch (Exception ex) {
                // A failure while starting the load hides the view so a recycled row does not show
                // the previous picture.
                holder.imageView.setVisibility(View.GONE);
                Timber.d("getView(1) error= %s", ex.getMessage());
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the context menu, a tap with no listener set is ignored.
                if (listener != null) listener.onPreviewItemClicked(feed);
            }
        });
    }

    public void setOnPreviewListener(FeedActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    /**
     * Replaces the list without notifying the RecyclerView; the caller must trigger the refresh.
     */
    public void setFeeds(FeedList feeds) {
        this.feeds = feeds;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPreview((PreviewViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
