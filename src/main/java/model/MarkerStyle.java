package model;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;

import app.gl.VertexBuffer;

/**
 * A bitmap and the part of it a marker shows: width and height in pixels, and the texture frame
 * of the quad's corners in strip order (bottom-left, bottom-right, top-left, top-right).
 */
public class MarkerStyle {
    public final Bitmap bitmap;
    public final float width;
    public final float height;
    public final FloatBuffer region;
    /**
     * u, v pairs: elements 0 and 1 bottom-left, 2 and 3 bottom-right, 4 and 5 top-left, 6 and 7
     * top-right.
     */
    private final float[] texFrame;

    public MarkerStyle(Bitmap bitmap, float[] texFrame, float width, float height) {
        this.bitmap = bitmap;
        // Copied so later changes to the caller's array don't shift what the accessors return.
        this.texFrame = texFrame.clone();
        this.width = width;
        this.height = height;
        VertexBuffer frame = new VertexBuffer();
        frame.add(texFrame);
        region = frame.slice(0, texFrame.length);
    }

    /** Texture u of the bottom-left corner. */
    public float offsetX() {
        return texFrame[0];
    }

    /** Texture v of the bottom-left corner. */
    public float offsetY() {
        return texFrame[1];
    }

    /** Change of u from the left to the right edge. */
    public float scaleX() {
        return texFrame[2] - texFrame[0];
    }

    /** Change of v from the bottom to the top edge. */
    public float scaleY() {
        // Element 5 is the top-left v, above the bottom-left corner in element 1.
        return texFrame[5] - texFrame[1];
    }
}
