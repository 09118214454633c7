package com.melnerex.islandsar;

import android.view.View;

/**
 * Routes touches on the map frame to GestureTouchListener.
 */
class MapTouchBinder implements ActivityActions.ActivityAction
{
    @Override
    public void perform(IslandsAR activity)
    {
        View touchReceiver = activity.findViewById(R.id.mapsframeLayout);

        touchReceiver.setOnTouchListener( new GestureTouchListener(activity));
    }
}
