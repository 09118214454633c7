/*
 * Turns fling gestures into four-way direction actions. onFling measures the absolute movement
 * between the press and release events and treats the larger axis as the swipe's axis. It calls
 * the DirectionAction only when that axis moved at least 100 pixels at a speed of at least 100
 * pixels per second.
 */
package com.melnerex.islandsar;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final float MIN_HORIZONTAL_SWIPE_DISTANCE = 100;
    private static final float MIN_VERTICAL_SWIPE_DISTANCE = 100;
    private static final float MIN_VELOCITY_THRESHOLD = 100;
    private final ActivityActions.DirectionAction listener;

    SwipeGestureListener(ActivityActions.DirectionAction listener) {
        this.listener = listener;
    }

    private boolean isHorizontal(float distanceY, float distanceX) {
        // The comparison is strict, so an exactly diagonal move counts as vertical.
        return distanceX > distanceY;
    }

    private boolean isRightward(float startX, float endX) {
        return endX > startX;
    }

    private boolean isFastHorizontal(float velocityX, float distanceX) {
        return distanceX >= MIN_HORIZONTAL_SWIPE_DISTANCE && Math.abs(velocityX) >= MIN_VELOCITY_THRESHOLD;
    }

    private boolean isDownward(float startY, float endY) {
        return endY > startY;
    }

    private boolean isFastVertical(float velocityY, float distanceY) {
        return distanceY >= MIN_VERTICAL_SWIPE_DISTANCE && Math.abs(velocityY) >= MIN_VELOCITY_THRESHOLD;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for the press lets the detector go on to report the fling, and
        // GestureTouchListener passes this result back so that the view keeps receiving the
        // gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            float startY = e1.getY();
            float startX = e1.getX();

            float endY = e2.getY();
            float endX = e2.getX();

            float distanceY = Math.abs(endY - startY);
            float distanceX = Math.abs(endX - startX);

            // Example: a move from (0,0) to (150,40) at 300 px/s along x is horizontal, long and
            // fast enough, and rightward, so RIGHT is sent.
            boolean isHorizontalSwipe = isHorizontal(distanceY, distanceX);

            if (isHorizontalSwipe) {
                if (isFastHorizontal(velocityX, distanceX)) {
                    ActivityActions.Direction direction = isRightward(startX, endX) ? ActivityActions.Direction.RIGHT : ActivityActions.Direction.LEFT;
                    listener.perform(direction);
                }

            } else if (isFastVertical(velocityY, distanceY)) {
                ActivityActions.Direction direction = isDownward(startY, endY) ? ActivityActions.Direction.UP : ActivityActions.Direction.DOWN;
                listener.perform(direction);
            }

        } catch (Exception ignored) { }

        // Any exception raised while reading the events or running the action is caught and
        // dropped, and false is returned in every case.
        return false;
    }

}
