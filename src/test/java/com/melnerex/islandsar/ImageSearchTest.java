package com.melnerex.islandsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;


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
import org.robolectric.RobolectricTestRunner;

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
        new MainScreenTest().closeScreens();
        server.close();
        System.clearProperty("islandsar.imagesearch.url");
    }

    private String image(String name) {
        return server.getUrl().replace("/w/api.php", "/images/") + name;
    }

    /** Starts the app east of Tenerife: Tenerife, Gran Canaria and La Gomera are in its list. */
    private ExpandableListView startApp() throws Exception {
        startServer(new File("stubs/imagesearch/images"));
        IslandsAR activity = MainScreenTest.startMain();
        MainScreenTest.moveTo(28.2, -16.3);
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
