// Stand-in for the draglistview library's com.woxthebox.draglistview.DragItem (UI library, not
// served here): the floating view shown in place of an item while it is dragged.
package com.woxthebox.draglistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class DragItem {
    private final View mDragView;

    public DragItem(Context context, int layoutId) {
        mDragView = View.inflate(context, layoutId, null);
        mDragView.setVisibility(View.GONE);
    }

    /** Makes dragView look like clickedView; by default it shows a picture of it. */
    public void onBindDragView(View clickedView, View dragView) {
        // Bitmap.createBitmap throws on a zero width or height.
        if (clickedView.getWidth() > 0 && clickedView.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(clickedView.getWidth(), clickedView.getHeight(), Bitmap.Config.ARGB_8888);
            clickedView.draw(new Canvas(bitmap));
            dragView.setBackground(new BitmapDrawable(clickedView.getResources(), bitmap));
        }
    }

    View getDragItemView() {
        return mDragView;
    }
}
