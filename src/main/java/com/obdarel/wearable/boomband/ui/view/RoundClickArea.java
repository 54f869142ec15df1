/*
 * An image view that accepts a touch gesture only when its first press lands inside a centred
 * circle. The circle's radius is 0.6 times half the view's width.
 */
package com.obdarel.wearable.boomband.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class RoundClickArea extends ImageView {

    private static final float RATE = 0.6f;

    public RoundClickArea(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public boolean onTouchEvent(MotionEvent event) {

        // Ignore touches that start outside the centred circle
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            int width = getWidth();
            int height = getHeight();
            // The integer division runs first, so a width of 101 gives 50 * 0.6 = 30.
            float circleRadius = (width / 2 * RATE);

            float x = event.getX() - (width / 2f);
            float y = event.getY() - (height / 2f);

            // The squared distance is compared with the squared radius. Example: in a 100 by 100
            // view, a press at (90, 50) gives 1600 > 900.
            double distanceToCenter = x * x + y * y;
            double radius = circleRadius * circleRadius;

            if (distanceToCenter > radius) {
                // Returning false on ACTION_DOWN means the view receives no later events of that
                // gesture.
                return false;
            }
        }

        return super.onTouchEvent(event);
    }

}
