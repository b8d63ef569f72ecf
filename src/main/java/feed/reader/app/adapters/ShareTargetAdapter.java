package feed.reader.app.adapters;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import feed.reader.app.enums.ShareTarget;
import feed.reader.app.util.AppUtils;

/**
 * Grid adapter of the share dialogs: one icon per ShareTarget with its name below, position i being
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
        // Position is the enum ordinal, so reordering the ShareTarget constants reorders the grid.
        return ShareTarget.values()[position];
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, which is the same as the ordinal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only TextViews are ever created here and there is one view type, so the cast holds for
        // recycled views.
        TextView targetView = (TextView) convertView;
        if (targetView == null) {
            targetView = new TextView(activity);
            targetView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            targetView.setGravity(Gravity.CENTER_HORIZONTAL);
            // Layout, padding and text size are set only on new views. Icon and name are set on
            // every call because recycled views show another target.
            targetView.setCompoundDrawablePadding(AppUtils.dpToPx(activity, 4.0f));
            targetView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        }
        ShareTarget target = getItem(position);
        targetView.setCompoundDrawablesWithIntrinsicBounds(0, target.getIconResId(), 0, 0);
        targetView.setText(target.getNameResId());
        return targetView;
    }
}
