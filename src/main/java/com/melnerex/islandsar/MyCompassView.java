package com.melnerex.islandsar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The compass of the AR view: its background turns with the heading (CameraController).
 */
public class MyCompassView extends View {

    public MyCompassView(Context context, AttributeSet attrs) {
        // The constructor used when the view is inflated from a layout.
        super(context, attrs);
    }
}
