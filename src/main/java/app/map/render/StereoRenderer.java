package app.map.render;

import app.gl.GeoConstants;
import app.gl.MatrixMath;
import globe.MapModel;
import core.ClearColor;
import core.MapConfig;
import core.Vector3;
import app.log.Logger;

import android.view.Surface;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

/**
 * An OpenGL ES renderer with side-by-side stereo 3D output.
 * Extends MapRenderer3D with a separate frustum and view matrix for each eye.
 * Supports the HTC 3D and LG Real 3D stereo modes.
 */
public class StereoRenderer extends MapRenderer3D
{
    /**
     * Gates applyEyeOffset. It is set to 1 when the matrices are dirty; the left-eye call moves it
     * to 2 and the right-eye call resets it to 0, so each dirty frame computes both eyes exactly
     * once.
     */
    private int _frameToggle;

    private final float[] _leftViewMatrix = new float[16];
    private final float[] _rightViewMatrix = new float[16];
    /**
     * Index 11 holds the -1 that a column-major perspective matrix keeps in its w row.
     */
    private final float[] _leftProjectionMatrix = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0 };
    private final float[] _rightProjectionMatrix = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0 };

    private boolean _stereoEnabled = false;

    /**
     * Creates a new map renderer.
     *
     * @param context  the map configuration
     * @param model    the map model
     */
    public StereoRenderer(final MapConfig context, final MapModel model)
    {
        super(context, model);
    }

    /**
     * Checks if real 3D stereo mode is available on the device.
     *
     * @return  true if this device supports real 3D
     */
    public static boolean isRealThreeDAvailable()
    {
        final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        try
        {
            systemClassLoader.loadClass("com.lge.real3d.Real3D");
            return true;
        }
        catch (final ClassNotFoundException e) { return false; }
    }

    /**
     * Checks if HTC 3D stereo mode is available on the device.
     *
     * @return true if this device supports HTC 3D
     */
    public static boolean isHtc3dAvailable()
    {
        final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        final Class t;

        try
        {
            // Both the class and this exact method signature must exist; any lookup failure counts
            // as unavailable.
            t = systemClassLoader.loadClass("com.htc.view.DisplaySetting");
            // noinspection ResultOfMethodCallIgnored
            t.getMethod("setStereoscopic3DFormat", Surface.class, int.class);
        }
        catch (final ClassNotFoundException ignored) { return false; }
        catch (final SecurityException ignored) { return false; }
        catch (final NoSuchMethodException ignored) { return false; }

        return t != null;
    }

    /**
     * Switches HTC 3D stereo mode on (landscape) or off for the render surface.
     *
     * @param surface  the drawing surface
     * @param w        the surface width
     * @param h        the surface height
     * @return         true if stereo mode enabled
     */
    private static boolean switchToHtc3d(final Surface surface, final int w, final int h)
    {
        // Stereo is only requested in landscape; a square surface counts as portrait and switches
        // 3D off with format 0.
        final boolean stereo = w > h;

        try
        {
            final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
            final Class<?> clazz = systemClassLoader.loadClass("com.htc.view.DisplaySetting");
            final Object ret = clazz.getMethod("setStereoscopic3DFormat", Surface.class, int.class).invoke(null, surface, stereo ? 1 : 0);
            Logger.log("MapRenderer3DStereo.switchToHTC3D: HTC 3D stereo enabled: " + stereo + ", result: " + (Boolean) ret);
            // True only when switching on and the call reported success; a null result throws here
            // and is caught as false.
            return stereo ? ((Boolean) ret).booleanValue() : false;
        }
        catch (final Exception e)
        {
            Logger.log("MapRenderer3DStereo.switchToHTC3D: exception while switching to/from stereo mode: " + e);
            return false;
        }
    }

    /**
     * Switches Real 3D stereo mode on (landscape) or off for the render surface.
     *
     * @param holder  the drawing surface holder
     * @param w       the surface width
     * @param h       the surface height
     * @return        true if stereo mode enabled
     */
    private static boolean switchToReal3d(final SurfaceHolder holder, final int w, final int h)
    {
        final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        final boolean stereo = w > h;

        try
        {
            final Class<?> real3dClass = systemClassLoader.loadClass("com.lge.real3d.Real3D");
            final Object real3D = real3dClass.getConstructor(SurfaceHolder.class).newInstance(holder);

            final Class<?> infoClass = systemClassLoader.loadClass("com.lge.real3d.Real3DInfo");
            final Object real3DInfo = infoClass.getConstructor(boolean.class, int.class, int.class).newInstance(stereo, stereo ? 1 : 0, 0);

            real3dClass.getMethod("setReal3DInfo", infoClass).invoke(real3D, real3DInfo);
            Logger.log("MapRenderer3DStereo.switchToReal3D: Real 3D stereo enabled: " + stereo);
            // Reports the requested state, so portrait returns false even when the call succeeded.
            return stereo;
        }
        catch (final Exception e)
        {
            Logger.log("MapRenderer3DStereo.switchToReal3D: exception while switching to/from stereo mode: " + e);
            return false;
        }
    }

    // draws the scene into the left (0) or right half of the surface
    private void drawEye(final GL10 gl, final int eye)
    {
        // Scales with camera distance, e.g. distance 100 and depth scale 1 give 100 / 4 × 0.04 =
        // 1.0.
        final double eyeSeparation = ((cameraDistance / 4f) * 0.04f) * settings.getDepthScale();

        if (eye == 0)
        {
            // setup the left side viewport
            gl.glViewport(0, 0, (int) viewWidth / 2, (int) viewHeight);

            final double w = cameraDistance * GeoConstants.FRUSTUM_SCALE;
            double left = -w * aspectRatio;
            double right = w * aspectRatio;
            double bottom = -w;
            double top = w;

            // shift the frustum for the left eye
            left += eyeSeparation * 0.5;
            // The eyes shift in opposite directions by half the separation each, so their frusta
            // differ by the full separation.
            right += eyeSeparation * 0.5;

            // setup the left eye perspective
            MatrixMath.setFrustum(_leftProjectionMatrix, left, right, bottom, top, cameraDistance, maxDepth);

            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadMatrixf(_leftProjectionMatrix, 0);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadMatrixf(_leftViewMatrix, 0);
        }
        else
        {
            // setup the right side viewport
            gl.glViewport((int) viewWidth / 2, 0, (int) viewWidth / 2, (int) viewHeight);

            final double w = cameraDistance * GeoConstants.FRUSTUM_SCALE;
            double left = -w * aspectRatio;
            double right = w * aspectRatio;
            double bottom = -w;
            double top = w;

            // shift the frustum for the right eye
            left -= eyeSeparation * 0.5;
            right -= eyeSeparation * 0.5;

            // adjust the right frustum
            if (frustumOffset != null)
            {
                // Only the right eye gets this offset. The 2·w frustum height spans viewHeight
                // pixels, so one pixel moves it by 2·w / viewHeight; x is scaled by the height
                // too.
                final double dx = (2 * cameraDistance * GeoConstants.FRUSTUM_SCALE * frustumOffset.x) / viewHeight;
                right += dx;
                left += dx;

                final double dy = (2 * cameraDistance * GeoConstants.FRUSTUM_SCALE * frustumOffset.y) / viewHeight;
                top += dy;
                bottom += dy;
            }

            // setup the right eye perspective
            MatrixMath.setFrustum(_rightProjectionMatrix, left, right, bottom, top, cameraDistance, maxDepth);

            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadMatrixf(_rightProjectionMatrix, 0);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadMatrixf(_rightViewMatrix, 0);
        }

        setDefaultGlState(gl);

        // draw the scene for this eye
        drawOverlay(gl);
        drawPickVolume(gl);
        drawLayers(gl);
        drawMarker(gl);

        // restore default model/projection views
        gl.glViewport(0, 0, (int) viewWidth, (int) viewHeight);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadMatrixf(projectionMatrix, 0);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadMatrixf(inverseViewMatrix, 0);
    }

    // computes the view matrix of the left (0) or right eye
    private void applyEyeOffset(final GL10 gl, final int eye)
    {
        if (_frameToggle > 0)
        {
            if (_frameToggle > 1)
                _frameToggle = 0;
            else
                _frameToggle++;

            // Held while reading eye, target and upVector and writing the shared view matrices.
            stateLock.lock();

            // The left eye moves against the side vector, the right eye along it.
            final double s = eye == 0 ? -1 : 1;

            try
            {
                final double eyeSeparation = 0.02f * settings.getDepthScale();
                final Vector3 sideVector = Vector3.cross(new Vector3(this.eye, target), upVector).normalize();
                final Vector3 eyeOffset = new Vector3(sideVector.x * eyeSeparation, sideVector.y * eyeSeparation, sideVector.z * eyeSeparation);

                // update view matrix with the viewer at the eye offset
                final double[] m = viewMatrixDouble;

                // Eye and target move by the same offset, so the two view axes stay parallel
                // instead of turning toward each other.
                MatrixMath.setLookAt(m, this.eye.x + eyeOffset.x * s, this.eye.y + eyeOffset.y * s, this.eye.z + eyeOffset.z * s,
                        target.x + eyeOffset.x * s, target.y + eyeOffset.y * s, target.z + eyeOffset.z * s,
                        upVector.x, upVector.y, upVector.z);

                MatrixMath.toFloats(viewMatrix, 0, viewMatrixDouble, 0);
                MatrixMath.copyFloats(inverseViewMatrix, 0, viewMatrix, 0);

                // Elements 12 to 14 are the translation of a column-major matrix. Geometry is given
                // relative to the centre eye, so only this eye's offset, turned into eye space, stays.
                inverseViewMatrix[12] = (float) (-s * (m[0] * eyeOffset.x + m[4] * eyeOffset.y + m[8] * eyeOffset.z));
                inverseViewMatrix[13] = (float) (-s * (m[1] * eyeOffset.x + m[5] * eyeOffset.y + m[9] * eyeOffset.z));
                inverseViewMatrix[14] = (float) (-s * (m[2] * eyeOffset.x + m[6] * eyeOffset.y + m[10] * eyeOffset.z));

                // Each call overwrites viewMatrix and inverseViewMatrix, so after both calls
                // they hold the right eye's values.
                if (eye == 0)
                    MatrixMath.copyFloats(_leftViewMatrix, 0, inverseViewMatrix, 0);
                else
                    MatrixMath.copyFloats(_rightViewMatrix, 0, inverseViewMatrix, 0);
            }
            finally { stateLock.unlock(); }
        }
    }

    @Override
    public void onDrawFrame(final GL10 gl)
    {
        if (!_stereoEnabled)
        {
            super.onDrawFrame(gl);
            return;
        }

        frameRequested = false;
        frameStartMillis = System.currentTimeMillis();

        pickedItem = selectedItem;

        syncLayerRenderers(gl);
        updateCaches(gl);
        updateAnimator();
        updateFling();
        updateRotation();
        processPick(gl);

        // Eye matrices are only recomputed when the camera matrix is dirty; otherwise the previous
        // ones are reused.
        if (matrixDirty)
        {
            _frameToggle = 1;

            // view matrix for the left eye
            applyEyeOffset(gl, 0);

            // view matrix for the right eye
            applyEyeOffset(gl, 1);
        }

        applyCameraMatrices(gl);
        updateMarker(gl);

        // clear the scene
        final ClearColor cc = settings.getClearColor();
        gl.glClearColor(cc.red, cc.green, cc.blue, cc.alpha);
        // Cleared once for the whole surface: glClear ignores the viewport, so clearing inside
        // drawEye would erase the left half.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        drawEye(gl, 0);
        drawEye(gl, 1);

        checkGlError(gl);

        frameTimeMillis = (int) (System.currentTimeMillis() - frameStartMillis);
        if (frameTimeMillis > 200)
            Logger.log("MapRenderer3DStereo.onDrawFrame: Last frame time " + frameTimeMillis + "ms");

        processPendingEvents(gl);

        Thread.yield();
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int w, final int h)
    {
        final Surface surface = view.getHolder().getSurface();

        // HTC is tried first, and Real 3D only when HTC did not enable stereo; both are also
        // called in portrait to switch 3D off.
        _stereoEnabled = switchToHtc3d(surface, w, h);
        if (!_stereoEnabled)
            _stereoEnabled = switchToReal3d(view.getHolder(), w, h);

        super.onSurfaceChanged(gl, w, h);

        // The full-surface ratio is kept for each half: 1280×720 gives 1.78 although each eye's
        // viewport is 640×720, so each half shows a horizontally squeezed full view.
        if (_stereoEnabled)
            aspectRatio = viewWidth / viewHeight;
    }
}
