/*
 * Shows each Category as a tile with its name and an image, and opens
 * ExploreSuggestedFeedsActivity for the tapped topic. Images load through Picasso: the topic whose
 * name matches the YouTube service string gets a bundled logo, and every other topic gets an imgur
 * image built from its image id. The placeholder colour follows the app's dark or light theme.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import timber.log.Timber;
import feed.reader.app.models.Category;
import feed.reader.app.ui.ExploreSuggestedFeedsActivity;
import feed.reader.app.util.AppUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.fenmero.kenya.R;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {

    class TopicViewHolder extends RecyclerView.ViewHolder{
        final ViewGroup root;
        final ImageView thumbnail;
        final TextView name;

        /**
         * Copies of the bound Category's values. imageId builds the image address, and
         * topicPosition is read later by the click handler.
         */
        int topicId;
        int topicPosition;
        String serviceName;
        String imageId;

        TopicViewHolder(View itemView) {
            super(itemView);
            root = (ViewGroup) itemView.findViewById(R.id.viewRoot);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

    public TopicAdapter(Activity activity, List<Category> items) {
        this.activity = activity;
        this.topics = items;
    }

    private Activity activity;
    private List<Category> topics;

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_topic, parent, false);
        return new TopicViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final TopicViewHolder holder, int position) {
        // A grey resource chosen by theme, used as both the placeholder and the error image.
        int colorRes;

        if(AppUtils.isDarkTheme(activity)){
            colorRes = R.color.grey_800;
        }
        else{
            colorRes = R.color.grey_400;
        }

        Category topic = topics.get(position);
        holder.topicId = topic.getCategoryId();
        holder.topicPosition = topic.getSortOrder();
        holder.serviceName = topic.getName();
        holder.imageId = topic.getImageId();

        // The YouTube topic is matched by name against a string resource and uses a bundled logo;
        // other topics load an imgur image by the topic's image id.
        boolean isYoutube = topic.getName().equalsIgnoreCase(activity.getString(R.string.youtube_api_service));
        // The address is the image id with a jpg extension, or png for the YouTube topic.
        String ext = (isYoutube)?"png":"jpg";
        String thumbUrl = String.format(Locale.US, "http://i.imgur.com/%s.%s", holder.imageId, ext);

        holder.name.setText(topic.getName());

        try {
            if(isYoutube){
                // RGB_565 stores two bytes per pixel with no alpha, half the memory of the default
                // ARGB_8888.
                Picasso.get()
                        .load(R.drawable.logo_youtube)
                        .placeholder(colorRes)
                        .error(colorRes)
                        .fit()
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .into(holder.thumbnail);
            }
            else {
                Picasso.get()
                        .load(thumbUrl)
                        .placeholder(colorRes)
                        .error(colorRes)
                        .fit()
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .into(holder.thumbnail);
            }
        }
        catch (Exception e){
            Timber.d("onBindViewHolder(0) error= %s", e.getMessage());
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extra is the topic's sort order, not its adapter position, and the whole
                // list is passed. The cast throws if the list is not Serializable, and its
                // Category elements must be Serializable too for the extra to be written.
                Intent intent = new Intent(activity, ExploreSuggestedFeedsActivity.class);
                intent.putExtra("topicPosition", holder.topicPosition);
                intent.putExtra("topicList", (Serializable) topics);
                // Request code 0 lets the calling activity pick out this result in
                // onActivityResult.
                activity.startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Replaces the list without notifying observers, so the view shows the new topics only after
     * the caller notifies the adapter.
     */
    public void setTopics(List<Category> topics){
        this.topics = topics;
    }
    @Override
    public int getItemCount() {
        return topics.size();
    }
}
