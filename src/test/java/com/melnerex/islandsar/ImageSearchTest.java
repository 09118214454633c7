/*
 * Checks island image search end to end: a local image server answers searches, tapping an island
 * in the list shows its image URLs in the carousel, and a slow answer must not hold up the click.
 * startServer points the search at the local server through a system property, and stopServer
 * clears it, so each test gets its own endpoint. tap finds an island by name, clicks it, waits for
 * the search thread to finish and reads the carousel children's tags as the shown URLs.
 */
package com.melnerex.islandsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;


import imagesearch.ImageSearchServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageSearchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ImageSearchServer server;
    /**
     * Milliseconds spent inside the last performItemClick; the slow-search test compares it with
     * the delayed answer.
     */
    private long clickMillis;

    private void startServer(File images) throws Exception {
        // Port 0 lets the system pick a free port, and the server's URL goes into the property the
        // search is pointed at.
        server = ImageSearchServer.start(0, images);
        System.setProperty("islandsar.imagesearch.url", server.getUrl());
    }

    @After
    public void stopServer() throws Exception {
        // Closes the activities that MainScreenTest.startMain recorded in its static list, then
        // stops the server and clears the property so the next test starts without it.
        new MainScreenTest().closeScreens();
        server.close();
        System.clearProperty("islandsar.imagesearch.url");
    }

    private String image(String name) {
        // The image URL is the search URL with its "/w/api.php" path replaced by "/images/" plus
        // the file name.
        return server.getUrl().replace("/w/api.php", "/images/") + name;
    }

    /** Starts the app east of Tenerife: Tenerife, Gran Canaria and La Gomera are in its list. */
    private ExpandableListView startApp() throws Exception {
        startServer(new File("stubs/imagesearch/images"));
        IslandsAR activity = MainScreenTest.startMain();
        MainScreenTest.moveTo(28.2, -16.3);
        return activity.findViewById(R.id.islands_list);
    }

    private List<Object> tap(ExpandableListView list, String island) throws InterruptedException {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int group = 0;
        // Scans the groups in order until the name matches; the assertion fails as soon as the
        // index runs past the group count.
        while (!((Place) adapter.getGroup(group)).getName().equals(island)) {
            assertTrue(island + " is listed", ++group < adapter.getGroupCount());
        }
        long start = System.currentTimeMillis();
        list.performItemClick(list.getChildAt(group), group, group);
        clickMillis = System.currentTimeMillis() - start;
        // The carousel is read only once the search thread has ended and its results have reached
        // the main thread.
        awaitImageSearch();
        ViewGroup carousel = list.getRootView().findViewById(R.id.carousel);
        List<Object> urls = new ArrayList<>();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            // Each carousel child carries its image URL as its tag, so the list keeps the
            // carousel's order.
            urls.add(carousel.getChildAt(i).getTag());
        }
        return urls;
    }

    /** The search runs on its own thread: waits for it to end, then lets the main thread show its answer. */
    static void awaitImageSearch() throws InterruptedException {
        // Polls every 10 ms while any live thread is named "image search"; if none was started, it
        // returns at once.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("image search"))) {
            Thread.sleep(10);
        }
        // Runs the work that the search thread posted to the main looper, which is where the
        // carousel is filled.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tappingIslandsShowsTheirImages() throws Exception {
        ExpandableListView list = startApp();
        assertEquals(Arrays.asList(image("Tenerife.jpg"), image("Tenerife_Teide.jpg")), tap(list, "Tenerife"));
        // An island with no images leaves the carousel empty.
        assertEquals(Arrays.asList(), tap(list, "Gran Canaria"));
        assertEquals(Arrays.asList(image("La_Gomera.jpg")), tap(list, "La Gomera"));
    }

    @Test
    public void tappingAnIslandAgainShowsItsImagesAgain() throws Exception {
        ExpandableListView list = startApp();
        List<Object> first = tap(list, "Tenerife");
        assertEquals(2, first.size());
        // A second tap on the same island gives the same list, not an empty or doubled one.
        assertEquals(first, tap(list, "Tenerife"));
    }

    @Test
    public void aSlowSearchLeavesTheScreenFreeUntilItsImagesCome() throws Exception {
        ExpandableListView list = startApp();
        // A search link that answers with the island's picture after a second and a half.
        ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Accepts a single connection, so only one search can reach this socket.
            try (Socket client = slow.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                // Reads request lines until the blank line that ends the headers, then answers.
                while (!request.readLine().isEmpty()) {
                }
                Thread.sleep(1500);
                // The body holds one image URL that points at the stub server, so the carousel
                // still resolves to image("La_Gomera.jpg").
                byte[] answer = ("<api><query><pages><page><imageinfo><ii url=\"" + image("La_Gomera.jpg")
                        + "\"/></imageinfo></page></pages></query></api>").getBytes(StandardCharsets.UTF_8);
                // Content-Length is the UTF-8 byte count of the body, so the client reads exactly
                // the answer.
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                client.getOutputStream().write(answer);
            } catch (IOException | InterruptedException e) {
                // A failure here ends only this helper thread; the test itself fails through its
                // own assertions.
                throw new IllegalStateException(e);
            }
        }).start();
        // Overrides the stub server URL set in startApp, so this one search goes to the slow
        // socket.
        System.setProperty("islandsar.imagesearch.url", "http://localhost:" + slow.getLocalPort() + "/w/api.php");
        try {
            assertEquals(Arrays.asList(image("La_Gomera.jpg")), tap(list, "La Gomera"));
            // The click returned in under 1000 ms although the answer took 1500 ms, so the search
            // did not block the click.
            assertTrue(clickMillis < 1000);
        } finally {
            // Closes the listening socket even when an assertion fails.
            slow.close();
        }
    }

    @Test
    public void keepsTenJpegUrlsWithUnderscoresForSpaces() throws Exception {
        startServer(folder.getRoot());
        // Only .jpg, .JPG and .jpeg names are expected back; the .png, .JPEG and .svg files are
        // not.
        for (String name : new String[] {"Pico a.png", "Pico b.JPEG", "Pico c.JPG", "Pico d.jpeg", "Pico e.svg", "Pico f.jpg"}) {
            folder.newFile(name);
        }
        List<Object> expected = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            folder.newFile("Pico " + i + ".jpg");
            expected.add(image("Pico_" + i + ".jpg"));
        }
        // The expected list is ten long: the eight numbered files, then c and d. "Pico f.jpg" is
        // missing although it is a jpg, so the list stops at ten.
        expected.add(image("Pico_c.JPG"));
        expected.add(image("Pico_d.jpeg"));
        assertEquals(expected, WikimediaImageSearch.searchImageUrls("Pico"));
    }
}
