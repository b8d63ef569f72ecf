/*
 * WebView subclass that turns on JavaScript and DOM storage, hides zoom controls and stops saving
 * form data at construction. It lets a caller-supplied GestureDetector see touches before the
 * WebView handles them.
 */
package feed.reader.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    // ************************************** DECLARATIONS **********************************************
    private GestureDetector gestureDetector;

    // ************************************** CONSTRUCTORS **********************************************
    public CustomWebView(Context context) {
        super(context);
        // Settings are skipped in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode()) {
            configureSettings();
        }
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            configureSettings();
        }
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            configureSettings();
        }
    }

    // ************************************** CONFIGURATION **********************************************
    @SuppressLint("SetJavaScriptEnabled")
    public void configureSettings() {

        // Public so callers can reapply these settings, while each constructor calls it once
        // outside edit mode.
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Built-in zoom is off, which also disables pinch zoom; the display flag only matters if
        // built-in zoom is turned on later.
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSaveFormData(false);
    }

    // ************************************** OVERRIDDEN METHODS **********************************************
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // If the detector consumes the event, the WebView's own handling, such as scrolling,
            // is skipped for it.
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        } catch (Exception e) {
            // Reached when no detector has been set yet, because the null field throws, or when
            // the detector fails, so touches still reach the WebView.
            return super.onTouchEvent(event);
        }
    }

    // ************************************** CALLBACKS **********************************************
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
}
