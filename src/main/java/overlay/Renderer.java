package overlay;

import app.gl.MathUtil;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import model.MarkerStyle;

public abstract class Renderer {

    /**
     * renders the bubble into a bitmap image
     */
    public abstract MarkerStyle render();

    /**
     * this is the vertical offset where the Renderer will be anchored at
     */
    public abstract float getAnchorOffset();

    /**
     * Default handlers ignore show, dismiss and touch, and report the renderer as unchanged.
     */
    public void show(GLSurfaceView surfaceView, float x, float y) {
        // do nothing
    }

    public void dismiss(GLSurfaceView surfaceView) {
        // do nothing
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean isChanged() {
        return false;
    }

    protected MarkerStyle newBitmapImage(int width, int height) {

        // Bitmap sides come from MathUtil.textureSize; the texture frame then covers only the used
        // fraction.
        int bitmapWidth = MathUtil.textureSize(width);
        int bitmapHeight = MathUtil.textureSize(height);

        // For example width 100 in a 128 wide bitmap gives xx 0.78125.
        float xx = ((float) width) / bitmapWidth;
        float yy = ((float) height) / bitmapHeight;

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        // The v coordinates are flipped so the bitmap top maps to the bottom vertices.
        float[] textureFrame = {
                0, yy,
                xx, yy,
                0, 0,
                xx, 0,
        };

        return new MarkerStyle(bitmap, textureFrame, width, height);
    }
}
