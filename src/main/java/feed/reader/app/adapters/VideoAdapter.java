/*
 * Binds a list of YoutubeVideo objects into video rows. Each bind turns the item's date into
 * display text, fills title, channel, duration and view count, loads the thumbnail with Picasso
 * and wires a click. The holder keeps the bound video's id, title and thumbnail URL, so its
 * long-press context menu reports the current item to the MessageListener. setHideChannel and
 * setVideos change how and what is bound, and neither notifies the RecyclerView itself.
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

import timber.log.Timber;
import feed.reader.app.listeners.MessageListener;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.TimeUtils;

import java.util.List;

import org.fenmero.kenya.R;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private Activity activity;
    private MessageListener listener;
    private List<YoutubeVideo> videos;
    /**
     * True by default, so channel titles stay hidden until setHideChannel(false) is called.
     */
    private boolean hideChannel = true;

    public VideoAdapter(Activity activity, List<YoutubeVideo> items) {
        this.activity = activity;
        this.videos = items;
    }

    class VideoViewHolder extends RecyclerView.ViewHolder implements
            View.OnCreateContextMenuListener {
        final ViewGroup root;
        final ViewGroup viewContainer;
        final ImageView thumbnail;
        final TextView titleView;
        final TextView channelView;
        final TextView dateView;
        final TextView viewsView;
        final TextView durationView;

        /**
         * Refreshed on each bind and read by the context menu, which runs after binding.
         */
        String videoId;
        String title;
        String thumbUrl;

        VideoViewHolder(View itemView) {
            super(itemView);
            root = (ViewGroup) itemView.findViewById(R.id.viewRoot);
            viewContainer = (ViewGroup) itemView.findViewById(R.id.viewContainer);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            titleView = (TextView) itemView.findViewById(R.id.title);
            channelView = (TextView) itemView.findViewById(R.id.channel);
            dateView = (TextView) itemView.findViewById(R.id.date);
            viewsView = (TextView) itemView.findViewById(R.id.views);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // Calls the listener directly, so setListener must run before any row is long-pressed.
            listener.onVideoContextMenuCreated(videoId, title, thumbUrl);
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_video, parent, false);
        return new VideoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, final int position) {
        final int placeholderColor = AppUtils.getPlaceholderColor(activity);
        final YoutubeVideo item = videos.get(position);
        // A local copy, so every bind starts again from the item's raw date.
        String dateString = item.getDate();
        holder.videoId = item.getVideoId();
        holder.title = item.getTitle();
        holder.thumbUrl = item.getThumbUrl();

        try {
            // A timestamp of 0, or one in the future, falls back to TimeUtils.formatDate on the
            // raw string; a past timestamp becomes a relative span measured to the second.
            // Example: getDateMillis() three minutes before now gives text such as "3 minutes
            // ago". An empty result or any exception leaves the raw date.
            if(item.getDateMillis()!=0){
                if(item.getDateMillis() > System.currentTimeMillis()){
                    String date = TimeUtils.formatDate(dateString);
                    if(!TextUtils.isEmpty(date)){
                        dateString = date;
                    }
                }
                else{
                    CharSequence relativeDate;
                    long dateMillis = item.getDateMillis();
                    relativeDate =  DateUtils.getRelativeTimeSpanString (dateMillis,
                            System.currentTimeMillis (), DateUtils.SECOND_IN_MILLIS);
                    if(!TextUtils.isEmpty(relativeDate)){
                        dateString = relativeDate.toString();
                    }
                }
            }
            else{
                String date = TimeUtils.formatDate(dateString);
                if(!TextUtils.isEmpty(date)){
                    dateString = date;
                }
            }
        }catch (Exception e){
            Timber.d("onBindViewHolder() error= %s", e.getMessage());
        }

        // Duration, channel and the views container are shown or hidden for every item, so a
        // recycled row keeps nothing of an earlier item.
        if(!TextUtils.isEmpty(item.getDuration())){
            holder.durationView.setText(item.getDuration());
            holder.durationView.setVisibility(View.VISIBLE);
        }
        else{
            holder.durationView.setVisibility(View.GONE);
        }

        holder.titleView.setText(item.getTitle());
        if(!TextUtils.isEmpty(item.getChannelTitle())) {
            // A present channel title is still hidden while hideChannel is true.
            holder.channelView.setVisibility((hideChannel)?View.GONE:View.VISIBLE);
            holder.channelView.setText(item.getChannelTitle());
        }
        else{
            holder.channelView.setVisibility(View.GONE);
        }
        holder.dateView.setText(dateString);

        // An empty view count hides the whole container that holds the text.
        holder.viewsView.setText(item.getViews());
        if(TextUtils.isEmpty(item.getViews())){
            holder.viewContainer.setVisibility(View.GONE);
        }
        else{
            holder.viewContainer.setVisibility(View.VISIBLE);
        }

        try {
            // RGB_565 drops alpha and halves bitmap memory compared with the default ARGB_8888.
            // Load failures are only logged.
            Picasso.get()
                    .load(item.getThumbUrl())
                    .placeholder(placeholderColor)
                    .error(placeholderColor)
                    .fit()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.thumbnail);
        }
        catch (Exception e){
            Timber.d("onBindViewHolder(0) error= %s", e.getMessage());
        }

        // Reads the id from the item captured at bind time; a tap with no listener set does
        // nothing.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null) {
                    listener.onVideoClicked(item.getVideoId());
                }
            }
        });
    }

    public void setListener (MessageListener listener){
        this.listener = listener;
    }

    /**
     * Replaces the list reference without notifying the RecyclerView, so the change shows only
     * after the caller notifies the adapter.
     */
    public void setVideos(List<YoutubeVideo> videos){
        this.videos = videos;
    }

    public void setHideChannel(boolean hideChannel){
        this.hideChannel = hideChannel;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }
}
