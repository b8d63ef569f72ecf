/*
 * Maps four font styles to fixed asset paths under fonts/ and passes each path, with the given
 * context, to MyApplication.getTypeface, so callers ask for a style by method instead of repeating
 * file names; the class keeps no state itself.
 */
package feed.reader.app.util;

import android.content.Context;
import android.graphics.Typeface;

import feed.reader.app.MyApplication;

@SuppressWarnings("unused")
public class FontProvider {
    public static Typeface getRobotoRegular(Context context) {
        return MyApplication.getTypeface(context, "fonts/Roboto-Regular.ttf");
    }

    public static Typeface getRobotoLight(Context context) {
        return MyApplication.getTypeface(context, "fonts/Roboto-Light.ttf");
    }

    public static Typeface getRobotoSlabLight(Context context) {
        return MyApplication.getTypeface(context, "fonts/RobotoSlab-Light.ttf");
    }

    public static Typeface getRobotoSlabRegular(Context context) {
        return MyApplication.getTypeface(context, "fonts/RobotoSlab-Regular.ttf");
    }
}
