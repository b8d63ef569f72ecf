/*
 * Shows a FeedList of discoverable feeds and subscribes the user to them. Binding fills each row
 * with title, URL, optional website and description, an icon, and an add button whose image shows
 * whether the feed URL is already stored. Subscribing from the add button, or via addAllFeeds for
 * a whole loaded list, runs insertFeed on a new background thread. insertFeed stores the feed,
 * links it to a category matched or created by title, then posts to the UI thread to give the
 * stored record to the FeedEventListener. Row clicks and context menus go to that listener, and
 * long clicks copy the URL.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.fenmero.kenya.R;

import timber.log.Timber;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.listeners.FeedEventListener;
import feed.reader.app.models.Article;
import feed.reader.app.models.Feed;
import feed.reader.app.models.FeedList;
import feed.reader.app.models.FeedOptions;
import feed.reader.app.util.AppUtils;

public class ExploreFeedsAdapter extends RecyclerView.Adapter {

    private Activity activity;

    /**
     * Backing list for all rows; it must be non-null whenever the RecyclerView asks for the item
     * count.
     */
    private FeedList feeds;
    private FeedEventListener listener;

    /**
     * Set through setHideWebsite; it only affects feeds from a list that is not loaded, as traced
     * in bindFeed.
     */
    private boolean hideWebsite = false;

    public ExploreFeedsAdapter(Activity activity, FeedList feeds) {
        this.activity = activity;
        this.feeds = feeds;
    }

    class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final ViewGroup rootView;
        final ImageView iconView;
        final ImageButton addButton;
        final TextView titleView;
        final TextView urlView;
        final TextView websiteView;
        final TextView descriptionView;

        /**
         * Refreshed on each bind from the database, and read by the add button to skip feeds that
         * are already stored.
         */
        boolean subscribed;
        /**
         * The feed bound most recently, passed to the listener when the context menu opens.
         */
        Feed feedEntry;

        FeedViewHolder(View itemView) {
            super(itemView);

            rootView = (ViewGroup) itemView.findViewById(R.id.viewRoot);
            iconView = (ImageView) itemView.findViewById(R.id.iconView);
            addButton = (ImageButton) itemView.findViewById(R.id.addFeed);
            titleView = (TextView) itemView.findViewById(R.id.feedTitle);
            websiteView = (TextView) itemView.findViewById(R.id.feedWebsite);
            urlView = (TextView) itemView.findViewById(R.id.feedURL);
            descriptionView = (TextView) itemView.findViewById(R.id.feedDescription);

            // Stays false until bindFeed checks the database.
            subscribed = false;

            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Opening the context menu is reported to the listener; a null listener throws here.
            listener.onExploreFeedContextMenuCreated(feedEntry);
        }
    }

    /**
     * Every row uses the same explore-feed layout, whatever the view type.
     */
    public FeedViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_explore_feeds, parent, false);
        return new FeedViewHolder(view);
    }

    /**
     * Runs on its caller's thread, which is a background thread for both callers. Each failure is
     * logged and swallowed, so a failed insert produces no callback.
     */
    private void insertFeed(final Feed feed) {
        try {
            final DatabaseHelper database = DatabaseHelper.getInstance(activity);
            final long feedId = database.insertFeed(
                    feed.getTitle(),
                    feed.getUrl(),
                    feed.getLink());

            // A result of -1 or lower skips both category linking and the listener callback.
            if (feedId > -1L) {
                try {
                    // An empty category title leaves the feed uncategorised.
                    if (!TextUtils.isEmpty(feed.getCategoryTitle())) {
                        String category = feed.getCategoryTitle();
                        int categoryId = 0;

                        boolean exists = false;

                        // Reuse a category with the same title, otherwise create it
                        List<FeedOptions> categories = database.getCategoriesOrdered();
                        // Titles are compared ignoring case, and the loop does not stop at a
                        // match, so if several categories match, the last one's id is used.
                        if (categories != null && !categories.isEmpty()) {
                            for (int i =0; i < categories.size();i++) {
                                FeedOptions categoryItem = categories.get(i);
                                if (categoryItem.getTitle().equalsIgnoreCase(category)) {
                                    categoryId = categoryItem.getId();
                                    exists = true;
                                }
                            }
                        }

                        // A new category is created only when no title matched, and the returned
                        // id is narrowed to int.
                        if (!exists)
                            categoryId = (int) database.insertCategory(new FeedOptions(category));

                        // A category id of 0 or lower leaves the feed uncategorised.
                        if (categoryId > 0)
                            database.updateFeedCategory((int) feedId, categoryId);
                    }
                } catch (Exception ex) {
                    Timber.d("run() updating feed category error= %s", ex.getMessage());
                }

                try {
                    // The callback is posted to the UI thread, since insertFeed runs on a
                    // background thread and the listener may touch views.
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The stored record is read back by id so that the listener
                                    // gets the database row rather than the explore-list Feed.
                                    Article entry = database.getFeed(feedId);
                                    if (entry != null) listener.onFeedAdded(entry);

                                } catch (Exception e) {
                                    Timber.d("onFeedInserted(): error= %s", e.getMessage());
                                }
                            }
                        });
                } catch (Exception ex) {
                    Timber.d("run() inserting feed error= %s", ex.getMessage());
                }
            }
        } catch (Exception ex) {
            Timber.d("run(inserting feed) error= %s", ex.getMessage());
        }
    }

    /**
     * Subscribes to every feed of a loaded list on one new thread, one feed at a time, skipping
     * URLs already in the database. The call returns at once, and each stored feed is reported
     * through onFeedAdded.
     */
    public void addAllFeeds() {
        try {
            Thread backgroundThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A list that is null, empty or not loaded adds nothing.
                        if (feeds != null && feeds.size() > 0 && feeds.isLoaded()) {
                            for (int i = 0; i < feeds.size(); i++) {
                                Feed feed = feeds.get(i);
                                // An exception from this existence check ends the loop and leaves
                                // the remaining feeds unadded; insertFeed catches its own errors.
                                if (!DatabaseHelper.getInstance(activity).isFeedExists(feed.getUrl()))
                                    insertFeed(feed);
                            }
                        }
                    } catch (Exception ex) {
                        Timber.d("addAllFeedsFromOPML() run() error= %s", ex.getMessage());
                    }
                }
            });

            backgroundThread.start();
        } catch (Exception ex) {
            Timber.d("addAllFeedsFromOPML() error= %s", ex.getMessage());
        }
    }

    /**
     * Sets every row view and its three click handlers from the feed at this position, setting
     * visibility both ways because holders are recycled.
     */
    public void bindFeed(final FeedViewHolder holder, int position) {
        int placeholderColor = AppUtils.getPlaceholderColor(activity);

        final Feed feed = feeds.get(position);

        holder.feedEntry = feed;

        holder.titleView.setText(feed.getTitle());
        holder.urlView.setText(feed.getUrl());

        try {
            // Parsed as (link present and not hideWebsite) or loaded, since && binds tighter
            // than ||.
            if (!TextUtils.isEmpty(feed.getLink()) && !hideWebsite || feeds.isLoaded()) {
                // For a loaded list the line shows the feed URL, even with hideWebsite set. With
                // hideWebsite true and a list that is not loaded, the line is hidden; with
                // hideWebsite false, it shows the link whenever one is present.
                holder.websiteView.setText(feeds.isLoaded() ? feed.getUrl() : feed.getLink());
                holder.websiteView.setVisibility(View.VISIBLE);
            } else {
                holder.websiteView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(feed.getDescription())) {
                holder.descriptionView.setText(feed.getDescription());
                holder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Timber.d("onBindViewHolder(0) error= %s", ex.getMessage());
        }

        try {
            // A feed counts as subscribed when its URL is already stored, and this decides both
            // the button image and whether a tap inserts.
            holder.subscribed = DatabaseHelper.getInstance(activity).isFeedExists(feed.getUrl());
        } catch (Exception ex) {
            Timber.d("onBindViewHolder(1) error= %s", ex.getMessage());
        }

        try {
            if (holder.subscribed) {
                holder.addButton.setImageResource(R.drawable.ic_check_circle_black_24dp);
            } else {
                holder.addButton.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
            }
        } catch (Exception ex) {
            Timber.d("onBindViewHolder(2) error= %s", ex.getMessage());
        }

        // The tinted default icon is used only when the feed has no icon URL. Picasso's error
        // image is loaded from the resource id instead.
        Drawable icon = ContextCompat.getDrawable(activity, R.drawable.ic_rss_feed_black_48dp);
        if (icon != null) {
            try {
                if (AppUtils.isDarkTheme(activity))
                    DrawableCompat.setTint(icon, Color.LTGRAY);
                else
                    DrawableCompat.setTint(icon, Color.DKGRAY);
            } catch (Exception ex) {
                Timber.d("onBindViewHolder(3) error= %s", ex.getMessage());
            }
        }

        try {
            // A feed with an icon URL loads it scaled to fill the view and centre-cropped.
            if (!TextUtils.isEmpty(feed.getIconUrl())) {
                Picasso.get().load(feed.getIconUrl())
                        .placeholder(placeholderColor)
                        .error(R.drawable.ic_rss_feed_black_48dp)
                        .fit()
                        .centerCrop()
                        .into(holder.iconView);
            } else {
                holder.iconView.setImageDrawable(icon);
            }
        } catch (Exception ex) {
            Timber.d("onBindViewHolder(4) error= %s", ex.getMessage());
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the whole Feed object to the listener.
                listener.onFeedClicked(feed);
            }
        });

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a subscribed feed do nothing; otherwise the insert runs on a new thread
                // so that database work stays off the UI thread.
                if (!holder.subscribed)
                    try {
                        Thread backgroundThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    insertFeed(feed);
                                } catch (Exception ex) {
                                    Timber.d("onBindViewHolder(5) run() error= %s", ex.getMessage());
                                }
                            }
                        });

                        backgroundThread.start();
                    } catch (Exception ex) {
                        Timber.d("onBindViewHolder() error= %s", ex.getMessage());
                    }
            }
        });

        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Copies the feed URL for each long press.
                AppUtils.copyToClipboard(activity, feed.getUrl());

                // Returning false leaves the long press unconsumed, so the row's context menu
                // still opens after the copy.
                return false;
            }
        });
    }

    /**
     * Must be set before a row is tapped, long-pressed for the menu, or subscribed, because those
     * paths call it without a null check.
     */
    public void setListener(FeedEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFeed((FeedViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // Counts the list given to the constructor or to setFeeds.
        return feeds.size();
    }

    /**
     * Replaces the backing list without notifying the RecyclerView, so the caller has to trigger a
     * refresh for rows to change.
     */
    public void setFeeds(FeedList feeds) {
        this.feeds = feeds;
    }

    public void setHideWebsite(boolean hideWebsite) {
        this.hideWebsite = hideWebsite;
    }
}
