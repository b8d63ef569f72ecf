package feed.reader.app.listeners;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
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
    public void a(CoordinatorLayout coordinatorLayout,
                  View child, View target, int dxConsumed, int dyConsumed,
                  int dxUnconsumed, int dyUnconsumed, int type) {
        super.a(coordinatorLayout, child, target,
                dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // Exactly one preference decides the fab kind, and only that kind's visibility setting is
        // checked. If that setting is off, scrolling never touches the buttons.
        if (AppPreferences.isVideoFab(target.getContext())) {
            if (AppPreferences.isShowFloatingVideoButton2(target.getContext())) {
                // A positive consumed delta calls b() on every FloatingActionButton dependency and
                // a negative one calls a(). Zero changes nothing, so horizontal-only scrolls leave
                // the buttons as they are.
                if (dyConsumed > 0) {
                    for (View view : coordinatorLayout.c(child)) {
                        if (view instanceof FloatingActionButton) {
                            ((FloatingActionButton) view).b();
                        }
                    }
                } else if (dyConsumed < 0) {
                    for (View view : coordinatorLayout.c(child)) {
                        if (view instanceof FloatingActionButton) {
                            ((FloatingActionButton) view).a();
                        }
                    }
                }
            }
        } else {
            if (AppPreferences.isShowFloatingSearchButton2(target.getContext())) {
                if (dyConsumed > 0) {
                    for (View view : coordinatorLayout.c(child)) {
                        if (view instanceof FloatingActionButton) {
                            ((FloatingActionButton) view).b();
                        }
                    }
                } else if (dyConsumed < 0) {
                    for (View view : coordinatorLayout.c(child)) {
                        if (view instanceof FloatingActionButton) {
                            ((FloatingActionButton) view).a();
                        }
                    }
                }
            }
        }

    }

    /**
     * Also reports any FloatingActionButton as a dependency, so c(child) in the scroll handler
     * returns the buttons to toggle.
     */
    @Override
    public boolean a(CoordinatorLayout parent, View child, View dependency) {
        return super.a(parent, child, dependency) || dependency instanceof FloatingActionButton;
    }

    /**
     * Accepts every nested scroll whose axes value is exactly 2. Any other value, including
     * combined axes, goes to the superclass.
     */
    @Override
    public boolean a(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        boolean retVal;
        // 2 is the vertical scroll axis
        if (nestedScrollAxes == 2)
            return true;
        else
            retVal = super.a(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
        return retVal;
    }
}
