/*
 * Binds each Story in the given list as either a channel or a playlist row, choosing title and
 * counts by its channel flag. On every bind it asks DatabaseHelper whether the item is already
 * stored and shows a check or an add icon. The add button runs insertYoutubeType, which writes on
 * a worker thread and passes the stored record to the ItemActionListener on the UI thread. Row
 * clicks and the context menu go to the same listener, and a long press copies the YouTube id to
 * the clipboard. The icon changes only when the row is bound again, because the insert path does
 * not touch the holder.
 */
package feed.reader.app.adapters;

import android.app.Activity;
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

import timber.log.Timber;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.listeners.ItemActionListener;
import feed.reader.app.models.Story;
import feed.reader.app.util.AppUtils;

import java.util.List;

import org.fenmero.kenya.R;

/**
 * Lists YouTube explore results as Story objects whose fields carry YouTube data, and lets the
 * user add a result, open it, copy its YouTube id or share it.
 */
public class ExploreYoutubeAdapter extends RecyclerView.Adapter<ExploreYoutubeAdapter.ExploreYoutubeViewHolder> {

    /**
     * Serves as the context for the database, the clipboard and the placeholder colour, and
     * provides runOnUiThread.
     */
    private Activity activity;
    /**
     * Held by reference; getItemCount and onBindViewHolder read it directly, so its size must
     * match what the RecyclerView was last told.
     */
    private List<Story> items;
    private ItemActionListener listener;

    class ExploreYoutubeViewHolder extends RecyclerView.ViewHolder implements
            View.OnCreateContextMenuListener{
        /**
         * Set on each bind so the context menu reports the Story this row currently shows.
         */
        Story item;
        final ViewGroup root;
        final ImageView icon;
        final ImageButton addButton;
        final TextView title;
        final TextView channelTitle;
        final TextView description;
        final TextView videoCount;
        final TextView subscriberCount;
        final ViewGroup subscriberContainer;
        final ViewGroup videoCountContainer;
        /**
         * Holds whether the bind-time database lookup found the item; it starts false and gates
         * the add button.
         */
        boolean added;

        ExploreYoutubeViewHolder(View itemView) {
            super(itemView);
            root = (ViewGroup) itemView.findViewById(R.id.viewRoot);
            subscriberContainer = (ViewGroup) itemView.findViewById(R.id.subscriberCountContainer);
            videoCountContainer = (ViewGroup) itemView.findViewById(R.id.videoCountContainer);
            icon = (ImageView) itemView.findViewById(R.id.iconView);
            addButton = (ImageButton) itemView.findViewById(R.id.btnAdd);
            title = (TextView) itemView.findViewById(R.id.title);
            channelTitle = (TextView) itemView.findViewById(R.id.channelTitle);
            description = (TextView) itemView.findViewById(R.id.description);
            videoCount = (TextView) itemView.findViewById(R.id.videoCount);
            subscriberCount = (TextView) itemView.findViewById(R.id.subscriberCount);
            added = false;
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // Only forwards the item; the listener decides what the menu holds.
            listener.onYoutubeContextMenuCreated(item);
        }
    }

    public ExploreYoutubeAdapter(Activity activity, List<Story> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Saves a YouTube channel or playlist from the explore list on a background thread, then hands
     * the stored copy to the listener on the UI thread. Nothing is reported when the insert
     * returns -1.
     */
    private void insertYoutubeType(final Story story) {
        // Failures at every level are only logged with Timber; no error reaches the listener or
        // the user.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The helper is fetched inside the worker so that the insert runs off the
                        // UI thread.
                        final DatabaseHelper db = DatabaseHelper.getInstance(activity);
                        String youtubeId = story.getYoutubeId();
                        // The channel flag picks which field supplies the title and is copied
                        // onto the saved record.
                        boolean isChannel = story.isChannel();
                        String title;
                        if(isChannel) {
                            title = story.getChannelTitle();
                        } else{
                            title = story.getPlaylistTitle();
                        }
                        // Only the YouTube id, the chosen title and the channel flag are saved.
                        // Description, counts and thumbnail URL are not copied onto the new
                        // record.
                        Story type = new Story();
                        type.setYoutubeId(youtubeId);
                        type.setTitle(title);
                        type.setChannel(isChannel);
                        final long id = db.insertYouTubeType(type);
                        // Any id of 0 or more counts as a successful insert.
                        if(id > -1){
                            try {
                                // With a null activity nothing is posted, so the listener hears
                                // nothing even though the row was stored.
                                if(activity!=null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The record is read back by its new id, so the
                                                // listener gets the database's copy rather than the
                                                // in-memory Story. This read runs on the UI thread.
                                                final Story storedType = db.getYouTubeType(id);
                                                if(storedType!=null){
                                                    listener.onYouTubeTypeAdded(storedType);
                                                }
                                            }
                                            catch (Exception e){
                                                Timber.d("onYouTubeTypeInserted(): error= %s", e.getMessage());
                                            }
                                        }
                                    });
                                }
                            }
                            catch (Exception e){
                                Timber.d("run() inserting YoutubeType error= %s", e.getMessage());
                            }
                        }
                    }
                    catch (Exception e){
                        Timber.d("run(inserting YoutubeType) error= %s", e.getMessage());
                    }
                }
            }).start();
        }catch (Exception e){
            Timber.d("onClick() error= %s", e.getMessage());
        }
    }

    @Override
    public ExploreYoutubeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_explore_youtube, parent, false);
        return new ExploreYoutubeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ExploreYoutubeViewHolder holder, final int position) {
        final int placeholderColor = AppUtils.getPlaceholderColor(activity);
        final Story item = items.get(position);
        holder.item = item;

        // Channel rows take the channel title as their heading, hide the separate channel line and
        // show subscribers when present. Playlist rows take the playlist title, show the owning
        // channel if known and never show subscribers. Example: a playlist with an empty channel
        // title shows only its heading.
        if(item.isChannel()){
            holder.title.setText(item.getChannelTitle());
            holder.channelTitle.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(item.getSubscriberCount())){
                holder.subscriberCount.setText(item.getSubscriberCount());
                holder.subscriberContainer.setVisibility(View.VISIBLE);
            }
            else{
                holder.subscriberContainer.setVisibility(View.GONE);
            }
        }
        else{
            holder.title.setText(item.getPlaylistTitle());
            if(!TextUtils.isEmpty(item.getChannelTitle())){
                holder.channelTitle.setText(item.getChannelTitle());
                holder.channelTitle.setVisibility(View.VISIBLE);
            }
            else{
                holder.channelTitle.setVisibility(View.GONE);
            }
            holder.subscriberContainer.setVisibility(View.GONE);
        }
        // Each optional view is set visible or gone on every bind, so a recycled holder does not
        // carry an earlier item's description or count.
        if(!TextUtils.isEmpty(item.getDescription())){
            holder.description.setText(item.getDescription());
            holder.description.setVisibility(View.VISIBLE);
        }
        else{
            holder.description.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(item.getVideoCount())){
            holder.videoCount.setText(item.getVideoCount());
            holder.videoCountContainer.setVisibility(View.VISIBLE);
        }
        else{
            holder.videoCountContainer.setVisibility(View.GONE);
        }
        try {
            // This database query runs on the UI thread for every bind. If it throws, added keeps
            // the value from the holder's previous bind.
            holder.added = DatabaseHelper.getInstance(activity).isYoutubeTypeExists(item);
        }
        catch (Exception e){
            Timber.d("onBindViewHolder(1) error= %s", e.getMessage());
        }
        try {
            if(holder.added) {
                holder.addButton.setImageResource(R.drawable.ic_check_circle_black_24dp);
            }
            else {
                holder.addButton.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
            }
        }
        catch (Exception e){
            Timber.d("onBindViewHolder(2) error= %s", e.getMessage());
        }

        try {
            // The icon loads with one placeholder for both loading and failure; exceptions are
            // only logged.
            Picasso.get()
                    .load(item.getThumbnailUrl())
                    .placeholder(placeholderColor)
                    .error(placeholderColor)
                    .fit()
                    .centerCrop()
                    .into(holder.icon);
        }
        catch (Exception e){
            Timber.d("onBindViewHolder() error= %s", e.getMessage());
        }

        // Row taps pass the whole Story, not just its id, to the listener.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onYouTubeTypeClicked(item);
            }
        });

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads added at tap time, so the button does nothing on a row that the bind found
                // already stored.
                if(!holder.added){
                    insertYoutubeType(item);
                }
            }
        });

        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AppUtils.copyToClipboard(activity, item.getYoutubeId());
                // Returning false lets the long press go on to open the context menu, which shares
                // the item after the YouTube id is copied.
                return false;
            }
        });
    }

    /**
     * Must be set before rows are tapped, long-pressed or given a context menu, because every
     * handler calls it directly.
     */
    public void setListener(ItemActionListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
