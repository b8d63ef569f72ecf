/*
 * Frame layout that records system window insets and paints a scrim drawable over the inset strips
 * along each edge, on top of its children. fitSystemWindows stores the insets, turns drawing on
 * when a scrim exists and notifies an optional callback; draw then paints the four strips. The
 * drawable's callback points at the view only while it is attached.
 */
package feed.reader.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.fenmero.kenya.R;

public class ScrimInsetsFrameLayout extends FrameLayout {

    // ***************************************** DECLARATIONS ********************************************
    private Rect insets;
    private Drawable scrim;
    /**
     * Reused for each strip so that draw allocates no Rect per frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    // ***************************************** CONSTRUCTORS ********************************************
    public ScrimInsetsFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    // ***************************************** PRIVATE METHODS ********************************************
    private void init(Context context, AttributeSet attrs, int defStyle) {

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsView, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsView_insetForeground);
        a.recycle();
        // Nothing is drawn until insets arrive, and fitSystemWindows turns drawing on only if a
        // scrim was loaded.
        setWillNotDraw(true);
    }

    // ******************************************* OVERRIDDEN METHODS *****************************************
    @Override
    public void draw(Canvas canvas) {
        // Children draw first, so the scrim lies over them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips run only between the top and bottom strips, so corners are not painted
            // twice; with height 1000, top 50 and bottom 100, the left strip spans y 50 to 900.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(
                    width - insets.right, insets.top,
                    width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy keeps the stored insets from changing if the caller later reuses its Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Notify callback of insets change
        if (insetsCallback != null) {
            // The callback receives the caller's Rect, not the stored copy.
            insetsCallback.onInsetsChanged(insets);
        }

        // Returning true marks the insets consumed, and since super is not called, no padding is
        // applied from them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable request redraws of this view; the link is cleared again on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    // ******************************************* CALLBACKS ***************************************************
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    // ******************************************** INNER CLASSES **************************************************
    public interface InsetsCallback {

        void onInsetsChanged(Rect insets);
    }
}
