/*
 * Keeps one static image carousel in step with the place the user last chose. loadImages starts a
 * background search for image URLs only when the place's name differs from the current one. The
 * result is posted back to the main thread, turned into carousel items and shown. A result that
 * arrives after the place has changed is dropped. setCarousel supplies the view that results go
 * into, and clearCarousel hides and empties it. Both of them reset the current place, so the next
 * load searches again.
 */
package com.melnerex.islandsar;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;
import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

public abstract class CarouselLoader {

    /**
     * Place.EMPTY means nothing is loaded. loadImages compares this field by name to decide
     * whether to search, and the posted callbacks compare it by identity to drop stale results.
     */
    private static Place currentSource = Place.EMPTY;
    private static boolean hasImages;
    /**
     * Makes sure the "loading" toast is shown at most once per chosen place; it is reset whenever
     * a new place starts loading.
     */
    private static boolean toastShown;
    private static List imagePaths = new ArrayList<>();

    private static ImageCarousel carousel;
    private static boolean sourceLoaded;

    /**
     * The null check lets this run before any carousel has been set. Resetting currentSource makes
     * the next loadImages call search even for the place that was shown before.
     */
    public static void clearCarousel() {
        if (carousel != null) {
            carousel.setVisibility(View.INVISIBLE);
            carousel.setData(new ArrayList<>());
        }
        currentSource = Place.EMPTY;
    }

    public static void loadImages(Place source) {
        // Choosing the same place again, such as tapping "Crete" twice, starts no second search. A
        // new search happens only if currentSource was reset in between.
        if (!source.getName().equals(currentSource.getName())) {
            currentSource = source;
            hasImages = false;
            sourceLoaded = false;
            toastShown = false;
            // The search waits on the network, so it runs on its own thread and the carousel is
            // filled back on the main thread, unless another place was chosen meanwhile.
            final Handler mainThread = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    final List paths = WikimediaImageSearch.searchImageUrls(source.getName());
                    mainThread.post(() -> {
                        // Identity check: if another place was chosen, or the carousel was cleared
                        // or replaced while the search ran, this result is discarded.
                        if (source != currentSource) {
                            return;
                        }
                        imagePaths = paths;
                        if (!imagePaths.isEmpty()) {
                            hasImages = true;
                            if (!toastShown) {
                                Toast.makeText(AppState.INSTANCE.getAppContext(), "Image is loading...", Toast.LENGTH_LONG).show();
                                toastShown = true;
                            }
                            // Each URL becomes one item with an empty caption. The cast is needed
                            // because the list of paths is untyped.
                            List<CarouselItem> imageCarouselItems = new ArrayList<>();
                            for (int i = 0; i < imagePaths.size(); i++)
                                imageCarouselItems.add(new CarouselItem((String) imagePaths.get(i), ""));
                            if (!imageCarouselItems.isEmpty()) {
                                carousel.setData(imageCarouselItems);
                                carousel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (IOException | SAXException | ParserConfigurationException | DOMException ignored) {
                    // A failed search is tried again when the place is chosen again.
                    mainThread.post(() -> {
                        // Only clears the current place if it is still the one that failed, so a
                        // newer choice is left alone.
                        if (source == currentSource) currentSource = Place.EMPTY;
                    });
                }
            }, "image search").start();
        }
    }

    /**
     * Replacing the view resets the current place, so the next load fills the new carousel even
     * for an unchanged place.
     */
    public static void setCarousel(ImageCarousel views) {
        carousel = views;
        currentSource = Place.EMPTY;
    }
}
