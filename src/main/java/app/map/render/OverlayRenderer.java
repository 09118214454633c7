/*
 * draw runs each frame with the GL context. It picks the cursor bitmap and uploads it as a texture
 * only when the bitmap differs from the last one drawn. It then draws a quad at the view's centre
 * in a pixel-space orthographic projection. The texture name and the MarkerStyle describing it
 * persist across frames. The setters only store bitmaps, which take effect at the next draw.
 */
package app.map.render;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

import app.gl.MatrixMath;
import app.gl.TextureLoader;
import core.Frame;
import core.RenderSettings;
import globe.MapModel;
import model.MarkerStyle;
import screen.ScreenProjector;

/**
 * Draws the screen overlay before the layers: the cursor bitmap (the one set here, else the
 * settings' one) at the view's centre, where the camera target is. The origin, hover and selected
 * bitmaps are kept for it too.
 */
class OverlayRenderer {
    /**
     * Texture coordinates (u, v) for the four quad corners, covering the whole bitmap.
     */
    private static final float[] WHOLE_BITMAP = { 0, 1, 1, 1, 0, 0, 1, 0 };

    private Bitmap originBitmap;
    private Bitmap cursorBitmap;
    private Bitmap hoverBitmap;
    private Bitmap selectedBitmap;
    private MarkerStyle cursor;
    private int cursorTexture;
    private final float[] ortho = new float[16];
    private final RenderSettings settings;

    OverlayRenderer(MapView host, ScreenProjector layout, MapModel model, RenderSettings settings) {
        this.settings = settings;
    }

    void setOriginBitmap(Bitmap bitmap) {
        originBitmap = bitmap;
    }

    void setCursorBitmap(Bitmap bitmap) {
        cursorBitmap = bitmap;
    }

    void setHoverBitmap(Bitmap bitmap) {
        hoverBitmap = bitmap;
    }

    void setSelectedBitmap(Bitmap bitmap) {
        selectedBitmap = bitmap;
    }

    void draw(GL10 gl, Frame frame, int width, int height) {
        Bitmap bitmap = cursorBitmap != null ? cursorBitmap : settings.getCursorBitmap();
        if (bitmap == null) {
            return;
        }
        // Compares the bitmap by identity. On the first draw cursorTexture is 0, which
        // glDeleteTextures ignores.
        if (cursor == null || cursor.bitmap != bitmap) {
            TextureLoader.deleteTexture(gl, cursorTexture);
            cursorTexture = TextureLoader.createTexture(gl, bitmap);
            cursor = new MarkerStyle(bitmap, WHOLE_BITMAP, bitmap.getWidth(), bitmap.getHeight());
        }
        // x runs 0 to width and y 0 to height in pixels; the -2 translate below puts the quad
        // between the near (0.1) and far (10) planes.
        MatrixMath.setOrtho(ortho, 0, width, 0, height, 0.1f, 10.0f);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // Both matrices are pushed, and popped below in reverse order, so the GL state after the
        // overlay is unchanged and MODELVIEW is current again.
        gl.glPushMatrix();
        gl.glLoadMatrixf(ortho, 0);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glTranslatef(width / 2f, height / 2f, -2.0f);
        // Scaled by the bitmap's width and height, so the cursor shows at its pixel size.
        gl.glScalef(cursor.width, cursor.height, 1.0f);
        TextureLoader.drawTexturedQuad(gl, cursorTexture, cursor.region);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }
}
