package slides;

/**
 * Stand-in for the image carousel library's item (not served by the registry): an image URL and
 * its caption.
 */
public class ImageItem {
    private final String imageUrl;
    private final String caption;

    public ImageItem(String imageUrl, String caption) {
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
