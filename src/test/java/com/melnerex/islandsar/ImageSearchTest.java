package com.melnerex.islandsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import imagesearch.ImageSearchServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageSearchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ImageSearchServer server;

    private void startServer(File images) throws Exception {
        server = ImageSearchServer.start(0, images);
        System.setProperty("islandsar.imagesearch.url", server.getUrl());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        System.clearProperty("islandsar.imagesearch.url");
    }

    private String image(String name) {
        return server.getUrl().replace("/w/api.php", "/images/") + name;
    }

    /** Starts the app east of Tenerife: Tenerife, Gran Canaria and La Gomera are in its list. */
    private ExpandableListView startApp() throws Exception {
        startServer(new File("stubs/imagesearch/images"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.2);
        here.setLongitude(-16.3);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        IslandsAR previous = AppState.INSTANCE.getActivity();
        if (previous != null) { // an app started by an earlier test holds the one IslandListFragment
            for (Fragment f : previous.getSupportFragmentManager().getFragments()) {
                previous.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
            }
        }
        IslandsAR activity = Robolectric.buildActivity(IslandsAR.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.islands_list);
    }

    private List<Object> tap(ExpandableListView list, String island) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int group = 0;
        while (!((Place) adapter.getGroup(group)).getName().equals(island)) {
            assertTrue(island + " is listed", ++group < adapter.getGroupCount());
        }
        list.performItemClick(list.getChildAt(group), group, group);
        ViewGroup carousel = list.getRootView().findViewById(R.id.carousel);
        List<Object> urls = new ArrayList<>();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            urls.add(carousel.getChildAt(i).getTag());
        }
        return urls;
    }

    @Test
    public void tappingIslandsShowsTheirImages() throws Exception {
        ExpandableListView list = startApp();
        assertEquals(Arrays.asList(image("Tenerife.jpg"), image("Tenerife_Teide.jpg")), tap(list, "Tenerife"));
        assertEquals(Arrays.asList(), tap(list, "Gran Canaria"));
        assertEquals(Arrays.asList(image("La_Gomera.jpg")), tap(list, "La Gomera"));
    }

    @Test
    public void tappingAnIslandAgainShowsItsImagesAgain() throws Exception {
        ExpandableListView list = startApp();
        List<Object> first = tap(list, "Tenerife");
        assertEquals(2, first.size());
        assertEquals(first, tap(list, "Tenerife"));
    }

    @Test
    public void keepsTenJpegUrlsWithUnderscoresForSpaces() throws Exception {
        startServer(folder.getRoot());
        for (String name : new String[] {"Pico a.png", "Pico b.JPEG", "Pico c.JPG", "Pico d.jpeg", "Pico e.svg", "Pico f.jpg"}) {
            folder.newFile(name);
        }
        List<Object> expected = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            folder.newFile("Pico " + i + ".jpg");
            expected.add(image("Pico_" + i + ".jpg"));
        }
        expected.add(image("Pico_c.JPG"));
        expected.add(image("Pico_d.jpeg"));
        assertEquals(expected, WikimediaImageSearch.searchImageUrls("Pico"));
    }
}
