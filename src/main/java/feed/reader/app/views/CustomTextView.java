/*
 * Text view that, when its XML attributes name a font asset, loads that typeface from the assets
 * fonts folder through MyApplication and applies it; without attributes or a font name it behaves
 * as a plain text view.
 */
package feed.reader.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import feed.reader.app.MyApplication;
import org.fenmero.kenya.R;

public class CustomTextView extends AppCompatTextView {

    // ************************************** CONSTRUCTORS **********************************************

    /**
     * @param context the Context this view is associated with
     */
    public CustomTextView(Context context) {
        super(context);
        // No attribute set exists here, so applyAttributes returns at once and the default
        // typeface stays.
        applyAttributes(null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    // ************************************ PRIVATE METHODS *********************************************

    private void applyAttributes(AttributeSet attr) {

        // Load attributes
        if (attr == null)
            return;

        TypedArray a = getContext().obtainStyledAttributes(attr, R.styleable.CustomTextView);
        if (a == null) {
            return;
        }

        // The attribute holds a file name relative to fonts/, so "Roboto.ttf" becomes
        // "fonts/Roboto.ttf".
        String fontsDirectory = "fonts/", fontName = a.getString(R.styleable.CustomTextView_fontAsset);
        try {
            if (!TextUtils.isEmpty(fontName))
                this.setTypeface(MyApplication.getTypeface(getContext(),
                        fontsDirectory + fontName));
        } catch (Exception ex) {
            // A failed font load is only logged, and the view keeps its current typeface.
            timber.log.Timber.d("init() error= %s", ex.getMessage());
        }

        a.recycle();
    }
}
