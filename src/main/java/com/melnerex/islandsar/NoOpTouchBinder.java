/*
 * Gives the map frame one shared listener that returns false, so touches pass to the view's own
 * handling and the listener MapTouchBinder sets no longer receives them.
 */
package com.melnerex.islandsar;

import android.view.MotionEvent;
import android.view.View;

class NoOpTouchBinder implements ActivityActions.ActivityAction
{
    private static final View.OnTouchListener noOpTouchListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            return false;
        }
    };


    @Override
    public void perform(IslandsAR activity)
    {
        activity.findViewById(R.id.mapsframeLayout).setOnTouchListener(NoOpTouchBinder.noOpTouchListener);
    }
}
