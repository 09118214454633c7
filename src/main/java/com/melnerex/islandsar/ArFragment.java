/*
 * Hosts the camera view: it builds a CameraController over the inflated layout, subscribes it to
 * the shared orientation and location trackers, and unsubscribes it when the view is destroyed. On
 * creation it pushes the trackers' current location, orientation and address into the controller
 * so the overlay does not wait for the first event. Portrait and landscape are reported to the
 * controller, and to the launch counter when one exists, both at creation and on later
 * configuration changes.
 */
package com.melnerex.islandsar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class ArFragment extends Fragment {

    protected CameraController controller;

    private void refreshViews() {
        controller.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshViews();
    }

    /**
     * Runs only when the activity handles configuration changes itself; otherwise the fragment's
     * view is rebuilt and onCreateView applies the orientation instead.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (AppState.INSTANCE.getLaunchCounter() != null) {
                AppState.INSTANCE.getLaunchCounter().onPromptShown();
            }
            controller.onLandscape();
        } else {
            if (AppState.INSTANCE.getLaunchCounter() != null) {
                AppState.INSTANCE.getLaunchCounter().onResume();
            }
            controller.onPortrait();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the controller adds baseView into its own RelativeLayout,
        // and a view that already had a parent could not be added there.
        final View baseView = inflater.inflate(R.layout.camera_container, container, false);
        controller = new CameraController(getActivity(), baseView);

        // The starting orientation is read from the resources, since onConfigurationChanged only
        // fires on later changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (AppState.INSTANCE.getLaunchCounter() != null) {
                AppState.INSTANCE.getLaunchCounter().onResume();
            }
            controller.onPortrait();
        } else {
            if (AppState.INSTANCE.getLaunchCounter() != null) {
                AppState.INSTANCE.getLaunchCounter().onPromptShown();
            }
            controller.onLandscape();
        }
        final OrientationSensor orientationSensor = AppState.INSTANCE.getOrientationTracker();
        // Listeners registered here are removed in onDestroyView, so the trackers hold no reference to a
        // destroyed controller.
        orientationSensor.addListener(controller);
        final LocationTracker locationTracker = AppState.INSTANCE.getLocationTracker();
        locationTracker.addObserver(controller);
        // A null location means none is known yet; the controller then waits for the first
        // observer callback.
        if (locationTracker.getLocationOrStartGps() != null) {
            controller.onLocation(locationTracker.getLocationOrStartGps());
        }
        // The current reading is pushed once so the compass and overlay are positioned before the
        // next sensor event.
        controller.onOrientationChanged(orientationSensor.getOrientation());

        controller.showTitle(locationTracker.getAddress());

        // The title sheet opens expanded, and the callback below keeps it from ever staying
        // hidden.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(baseView.findViewById(R.id.title_area));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(final View bottomSheet, final float slideOffset) {
            }

            @Override
            public void onStateChanged(final View bottomSheet, final int newState) {
                // A swipe that would hide the sheet leaves it collapsed instead, so the title area
                // stays reachable.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // The returned view is the controller's container, which wraps the camera texture, the
        // overlay and baseView.
        return controller.getContainer();
    }

    @Override
    public void onDestroyView() {
        // Both trackers are shared through AppState and outlive this view, so the controller must
        // be removed before the view goes.
        AppState.INSTANCE.getOrientationTracker().removeListener(controller);
        AppState.INSTANCE.getLocationTracker().removeObserver(controller);
        controller.releaseSound();
        super.onDestroyView();
    }

}
