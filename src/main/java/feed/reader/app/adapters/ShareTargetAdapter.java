package feed.reader.app.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import feed.reader.app.enums.ShareTarget;
import feed.reader.app.util.AppUtils;

/**
 * Grid adapter of the share dialogs: one icon per ShareTarget, position i being
 * ShareTarget.values()[i].
 */
public class ShareTargetAdapter extends BaseAdapter {

    private final Activity activity;

    public ShareTargetAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return ShareTarget.values().length;
    }

    @Override
    public ShareTarget getItem(int position) {
        return ShareTarget.values()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iconView = (ImageView) convertView;
        if (iconView == null) {
            int size = AppUtils.dpToPx(activity, 42.0f);
            iconView = new ImageView(activity);
            iconView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        ShareTarget target = getItem(position);
        iconView.setImageResource(target.getIconResId());
        iconView.setContentDescription(activity.getString(target.getNameResId()));
        return iconView;
    }
}
