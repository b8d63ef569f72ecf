package feed.reader.app.common;

import org.fenmero.kenya.R;

/**
 * The app themes, stored by name in the preference theme_app, each with its accent colour.
 */
public enum Theme {
    /**
     * Stored by name, so renaming a constant loses the stored choice.
     */
    LIGHT(R.color.theme_light_color),
    DARK(R.color.theme_dark_color);

    private final int colorRes;

    Theme(int colorRes) {
        this.colorRes = colorRes;
    }

    public int getColorRes() {
        return colorRes;
    }
}
