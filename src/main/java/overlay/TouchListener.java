/*
 * Callback contract that takes a MotionEvent and returns a boolean.
 */
package overlay;

import android.view.MotionEvent;

public interface TouchListener {
    boolean onTouch(MotionEvent event);
}
