/*
 * Routes every touch on the view it is attached to through a GestureDetector whose swipe listener
 * hands each detected fling direction to a NavigationSwipeHandler built on the activity.
 */
package com.melnerex.islandsar;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    GestureTouchListener(IslandsAR activity){
        gestureDetector = new GestureDetector(activity,new SwipeGestureListener(new NavigationSwipeHandler(activity)));
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }
}
