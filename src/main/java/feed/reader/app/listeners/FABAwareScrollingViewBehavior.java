package feed.reader.app.listeners;

import android.content.Context;
import com.google.android.material.appbar.AppBarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import feed.reader.app.util.AppPreferences;

/**
 * Coordinator behaviour for the scrolling content view that also hides and shows any sibling
 * floating action buttons as the content scrolls.
 */
public class FABAwareScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public FABAwareScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Toggles the floating action buttons depending on the vertical scroll direction
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
                  View child, View target, int dxConsumed, int dyConsumed,
                  int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target,
                dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // Exactly one preference decides the fab kind, and only that kind's visibility setting is
        // checked. If that setting is off, scrolling never touches the buttons.
        if (AppPreferences.isVideoFab(target.getContext())) {
            if (AppPreferences.isShowFloatingVideoButton(target.getContext())) {
                // A positive consumed delta calls hide() on every FloatingActionButton dependency and
                // a negative one calls show(). Zero changes nothing, so horizontal-only scrolls leave
                // the buttons as they are.
                if (dyConsumed > 0) {
                    for (View view : coordinatorLayout.getDependencies(child)) {
                        if (view instanceof FloatingActionButton) {
                            ((FloatingActionButton) view).hide();
                        }
                    }
                } else if (dyConsumed < 0) {
                    for (View view : coordinatorLayout.getDependencies(child)) {
                        if (view instanceof FloatingActionButton) {
                            ((FloatingActionButton) view).show();
                        }
                    }
                }
            }
        } else {
            if (AppPreferences.isShowFloatingSearchButton(target.getContext())) {
                if (dyConsumed > 0) {
                    for (View view : coordinatorLayout.getDependencies(child)) {
                        if (view instanceof FloatingActionButton) {
                            ((FloatingActionButton) view).hide();
                        }
                    }
                } else if (dyConsumed < 0) {
                    for (View view : coordinatorLayout.getDependencies(child)) {
                        if (view instanceof FloatingActionButton) {
                            ((FloatingActionButton) view).show();
                        }
                    }
                }
            }
        }

    }

    /**
     * Also reports any FloatingActionButton as a dependency, so getDependencies(child) in the scroll handler
     * returns the buttons to toggle.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency) || dependency instanceof FloatingActionButton;
    }

    /**
     * Accepts every nested scroll whose axes value is exactly the vertical axis. Any other value,
     * including combined axes, goes to the superclass.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        if (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL)
            return true;
        else
            return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }
}
