package com.melnerex.islandsar;

import android.view.View;

/**
 * Routes touches on the map frame to MapTouchListener.
 */
class MapTouchBinder implements SwipeDetector.ActivityAction
{
    @Override
    public void perform(IslandsAR activity)
    {
        View touchReceiver = activity.findViewById(R.id.mapsframeLayout);

        touchReceiver.setOnTouchListener( new MapTouchListener(activity));
    }
}
