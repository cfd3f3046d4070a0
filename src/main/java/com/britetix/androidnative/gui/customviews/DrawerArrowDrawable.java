/*
 * Extends the support library's drawer-arrow drawable so that the arrow's direction follows the
 * subclass's layout-direction answer on every draw.
 */
package com.britetix.androidnative.gui.customviews;

import android.content.Context;
import android.graphics.Canvas;

/**
 * The drawer icon that morphs into a back arrow (progress 0 = drawer icon, 1 = arrow), drawn by
 * appcompat's DrawerArrowDrawable. Subclasses say whether the layout is right-to-left, which
 * makes the arrow point right.
 */
public abstract class DrawerArrowDrawable extends android.support.v7.graphics.drawable.DrawerArrowDrawable {

    public DrawerArrowDrawable(Context context) {
        super(context);
    }

    public abstract boolean isLayoutRtl();

    @Override
    public void draw(Canvas canvas) {
        // Because this is set on each draw, a change in layout direction shows on the next redraw.
        setDirection(isLayoutRtl() ? ARROW_DIRECTION_RIGHT : ARROW_DIRECTION_LEFT);
        super.draw(canvas);
    }
}
