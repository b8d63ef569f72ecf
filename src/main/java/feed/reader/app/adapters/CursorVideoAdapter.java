/*
 * Binds rows of a video cursor into list items. bindVideo reads the current row's columns into the
 * holder's fields, turns the stored date into display text, fills the views, loads the thumbnail
 * with Picasso and wires a click. The holder keeps the last bound video id, title and thumbnail
 * URL, so a click or a long-press context menu reports the row it currently shows. Both events go
 * to the MessageListener given through setListener, and setHideChannel decides whether a present
 * channel title is shown.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.database.Cursor;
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
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.TimeUtils;

import org.fenmero.kenya.R;

public class CursorVideoAdapter extends CursorRecyclerAdapter {
    private Activity activity;
    private MessageListener listener;
    /**
     * Defaults to true, so a channel title appears only after setHideChannel(false) and only when
     * the row has one.
     */
    private boolean hideChannel = true;
    /**
     * Layout inflated for every item; it must contain views with the ids the holder looks up:
     * viewRoot, viewContainer, thumbnail, title, channel, date, duration and views.
     */
    private int layoutId;

    public CursorVideoAdapter(Activity activity, int layoutId, Cursor cursor) {
        super(cursor);
        this.activity = activity;
        this.layoutId = layoutId;
    }

    class CursorVideoViewHolder extends RecyclerView.ViewHolder implements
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
         * Copies of the bound row's values, overwritten on each bind; the context menu and click
         * handler read them here at event time, not from the cursor.
         */
        String videoId;
        String title;
        String channelTitle;
        String dateText;
        long dateMillis;
        String durationText;
        String viewCount;
        String thumbUrl;

        CharSequence relativeDate;

        public CursorVideoViewHolder(View itemView) {
            super(itemView);
            root = (ViewGroup) itemView.findViewById(R.id.viewRoot);
            viewContainer = (ViewGroup) itemView.findViewById(R.id.viewContainer);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            titleView = (TextView) itemView.findViewById(R.id.title);
            channelView = (TextView) itemView.findViewById(R.id.channel);
            dateView = (TextView) itemView.findViewById(R.id.date);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            viewsView = (TextView) itemView.findViewById(R.id.views);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // Only reports the video to the listener; no menu items are added here.
            listener.onVideoContextMenuCreated(videoId, title, thumbUrl);
        }
    }

    @Override
    public CursorVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        return new CursorVideoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        CursorVideoViewHolder holder = (CursorVideoViewHolder) viewHolder;
        bindVideo(holder, cursor);
    }

    /**
     * Columns are looked up by name, so the cursor must contain videoId, title, channel_title,
     * date, date_millis, duration, views and thumb.
     */
    public void bindVideo(CursorVideoViewHolder holder, Cursor cursor) {
        final int placeholderColor = AppUtils.getPlaceholderColor(activity);
        holder.videoId = cursor.getString(cursor.getColumnIndex("videoId"));
        holder.title = cursor.getString(cursor.getColumnIndex("title"));
        holder.channelTitle = cursor.getString(cursor.getColumnIndex("channel_title"));
        holder.dateText = cursor.getString(cursor.getColumnIndex("date"));
        holder.dateMillis = cursor.getLong(cursor.getColumnIndex("date_millis"));
        holder.durationText = cursor.getString(cursor.getColumnIndex("duration"));
        holder.viewCount = cursor.getString(cursor.getColumnIndex("views"));
        holder.thumbUrl = cursor.getString(cursor.getColumnIndex("thumb"));

        try {
            // A date_millis of 0 means there is no timestamp, so the date string is reformatted; a
            // future timestamp also gets the reformatted string; a past one becomes a relative
            // span. Example: date_millis two hours before now gives text such as "2 hours ago". If
            // formatting returns empty or anything throws, the raw date column is shown.
            if(holder.dateMillis!=0){
                if(holder.dateMillis > System.currentTimeMillis()){
                    String date = TimeUtils.formatDateString(holder.dateText);
                    if(!TextUtils.isEmpty(date)){
                        holder.dateText = date;
                    }
                }
                else{
                    holder.relativeDate =  DateUtils.getRelativeTimeSpanString (holder.dateMillis,
                            System.currentTimeMillis (), DateUtils.SECOND_IN_MILLIS);
                    if(!TextUtils.isEmpty(holder.relativeDate)){
                        holder.dateText = holder.relativeDate.toString();
                    }
                }
            }
            else{
                String date = TimeUtils.formatDateString(holder.dateText);
                if(!TextUtils.isEmpty(date)){
                    holder.dateText = date;
                }
            }
        }catch (Exception e){
            Timber.d("onBindViewHolder() error= %s", e.getMessage());
        }

        // Visibility is set for present and missing values alike, so a recycled holder keeps no
        // duration, channel or hidden views container from a previous row.
        if(!TextUtils.isEmpty(holder.durationText)){
            holder.durationView.setText(holder.durationText);
            holder.durationView.setVisibility(View.VISIBLE);
        }
        else{
            holder.durationView.setVisibility(View.GONE);
        }

        holder.titleView.setText(holder.title);
        if(!TextUtils.isEmpty(holder.channelTitle)) {
            holder.channelView.setVisibility((hideChannel)?View.GONE:View.VISIBLE);
            holder.channelView.setText(holder.channelTitle);
        }
        else{
            holder.channelView.setVisibility(View.GONE);
        }
        holder.dateView.setText(holder.dateText);

        // The count text is set even when empty, and the container holding it is hidden then.
        holder.viewsView.setText(holder.viewCount);
        if(TextUtils.isEmpty(holder.viewCount)){
            holder.viewContainer.setVisibility(View.GONE);
        }
        else{
            holder.viewContainer.setVisibility(View.VISIBLE);
        }

        try {
            // One placeholder covers both loading and failure, and fit() sizes the image to the
            // thumbnail view. Any exception is only logged, so the rest of the row stays bound.
            Picasso.get()
                    .load(holder.thumbUrl)
                    .placeholder(placeholderColor)
                    .error(placeholderColor)
                    .fit()
                    .centerCrop()
                    .into(holder.thumbnail);
        }
        catch (Exception e){
            Timber.d("onBindViewHolder(0) error= %s", e.getMessage());
        }

        // A new listener replaces the old one on each bind. It reads holder.videoId at click time,
        // so it matches the latest bound row.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onVideoClicked(holder.videoId);
            }
        });
    }

    /**
     * Must be set before any row is clicked or long-pressed, because both handlers call it
     * directly.
     */
    public void setListener (MessageListener listener){
        this.listener = listener;
    }

    public void setHideChannel(boolean hideChannel){
        this.hideChannel = hideChannel;
    }
}
