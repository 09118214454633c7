package org.imaginativeworld.whynotimagecarousel.model;

/**
 * Stand-in for the image carousel library's item (not served by the registry): an image URL and
 * its caption.
 */
public class CarouselItem {
    private final String imageUrl;
    private final String caption;

    public CarouselItem(String imageUrl, String caption) {
        this.imageUrl = imageUrl;
        this.caption = caption;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCaption() {
        return caption;
    }
}
