package feed.reader.app.enums;

import org.fenmero.kenya.R;

/**
 * The targets of the share grid, in grid order. Each app target names the package the share is
 * sent to; ANDROID is the system chooser (no package).
 */
public enum ShareTarget {
    /**
     * The declaration order is the grid order, since ShareTargetAdapter indexes values() by
     * position.
     */
    FACEBOOK("com.facebook.katana", R.string.share_target_facebook, R.drawable.share_target_facebook),
    TWITTER("com.twitter.android", R.string.share_target_twitter, R.drawable.share_target_twitter),
    WHATSAPP("com.whatsapp", R.string.share_target_whatsapp, R.drawable.share_target_whatsapp),
    ANDROID("", R.string.share_target_android, R.drawable.share_target_android);

    private final String packageName;
    private final int nameResId;
    private final int iconResId;

    ShareTarget(String packageName, int nameResId, int iconResId) {
        this.packageName = packageName;
        this.nameResId = nameResId;
        this.iconResId = iconResId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getNameResId() {
        return nameResId;
    }

    public int getIconResId() {
        return iconResId;
    }
}
