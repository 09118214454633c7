package com.melnerex.islandsar;

import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;

/**
 * Shows islands in an expandable list above an image carousel and follows location updates through
 * its adapter.
 */
public class IslandListFragment extends Fragment {
	private IslandListAdapter adapter;

	@Override
	public void onResume() {
		super.onResume();
		// Reads the current best location each time this runs, so the adapter does not wait for
		// the next fix.
		updateLocation();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape calls onPromptShown and portrait calls onDestroy on the launch counter, the
		// same split that onCreateView makes when it builds the view.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (AppState.INSTANCE.getLaunchCounter() != null) {
				AppState.INSTANCE.getLaunchCounter().onPromptShown();
			}
		} else {
			if (AppState.INSTANCE.getLaunchCounter() != null) {
				AppState.INSTANCE.getLaunchCounter().onDestroy();
			}
		}
		// Re-attach the fragment so its layout is rebuilt for the new orientation
		try {
			// Detaching and attaching this fragment in one transaction rebuilds its view for the
			// new orientation.
			androidx.fragment.app.FragmentTransaction ft = getParentFragmentManager().beginTransaction();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Guarded to API 26 and up; the transaction still runs on older devices, just
				// without this call.
				ft.setReorderingAllowed(false);
			}
			ft.detach(this).attach(this).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		androidx.fragment.app.FragmentActivity activity = getActivity();

		View v = inflater.inflate(R.layout.list, container, false);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (AppState.INSTANCE.getLaunchCounter() != null) {
				AppState.INSTANCE.getLaunchCounter().onDestroy();
			}
		} else {
			if (AppState.INSTANCE.getLaunchCounter() != null) {
				AppState.INSTANCE.getLaunchCounter().onPromptShown();
			}
		}
		// The adapter is created here, so updateLocation and onDestroyView assume this method has already
		// run.
		adapter = new IslandListAdapter(activity);

		ExpandableListView expListView = v
				.findViewById(R.id.islands_list);
		expListView.setAdapter(adapter);
		expListView
				.setOnChildClickListener((parent,
						view, groupPosition, childPosition, id) ->
						onChildClick(parent, view, groupPosition, childPosition, id));
		expListView
				.setOnGroupClickListener((parent, view, groupPosition,
						id) -> onGroupClick(parent, view, groupPosition, id));

		ImageCarousel c = v.findViewById(R.id.carousel);
		CarouselLoader.setCarousel(c);

		// Registered as an observer here and removed in onDestroyView, so the tracker does not keep calling a
		// destroyed view's adapter.
		AppState.INSTANCE.getLocationTracker().addObserver(adapter);
		return v;
	}

	private boolean onChildClick(ExpandableListView parent,
			View view, int groupPosition, int childPosition, long id) {
		Place p = (Place) adapter.getChild(groupPosition,
				childPosition);
		// Returning false leaves the child click to the list's default handling.
		return false;
	}

	private boolean onGroupClick(ExpandableListView parent,
			View view, int groupPosition, long id) {
		Place p = (Place) adapter.getGroup(groupPosition);

		{
			// A group with no children loads its own images into the carousel. Otherwise it only
			// reads the group icon's tag, which must be a Boolean or the cast fails.
			if (adapter.getChildrenCount(groupPosition) == 0) {
				CarouselLoader.clearCarousel();
				CarouselLoader.loadImages(p);
			} else {
				boolean img1Visible = (Boolean) ((ImageView) view
						.findViewById(R.id.group_icon)).getTag();
			}
		}
		return false;
	}

	private void updateLocation() {
		LocationTracker tracker = AppState.INSTANCE.getLocationTracker();
		// This may be the tracker's UNKNOWN_LOCATION rather than null when no fix is known.
		Location location = tracker.getBestLocation();
		adapter.onLocation(location);
	}

	@Override
	public void onDestroyView() {
		AppState.INSTANCE.getLocationTracker().removeObserver(adapter);
		super.onDestroyView();
	}
}
