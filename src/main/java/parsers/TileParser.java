package parsers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes a fetched tile image.
 */
public class TileParser {

    /** The image, or null when the data is not one. */
    public Bitmap parse(InputStream in) {
        // The stream is left open; closing it is up to the caller.
        return BitmapFactory.decodeStream(in);
    }
}
