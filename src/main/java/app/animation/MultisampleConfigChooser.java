/*
 * Supplies GLSurfaceView with its EGL config. chooseConfig builds one attribute list from the
 * sample count and returns the first config EGL matches.
 */
package app.animation;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGBA 8888 config with a 16-bit depth buffer and the given number of samples per
 * pixel (0: no multisampling).
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private final int samples;

    public MultisampleConfigChooser(int samples) {
        this.samples = samples;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // EGL_SAMPLE_BUFFERS is 1 only when samples is positive, so 0 asks for no multisample
        // buffer.
        int[] wanted = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0,
                EGL10.EGL_SAMPLES, samples, EGL10.EGL_NONE };
        // Only one config is fetched, so EGL's own ordering of the matches decides which is
        // returned.
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // A failed call or zero matches throws instead of returning null to GLSurfaceView.
        if (!egl.eglChooseConfig(display, wanted, configs, 1, count) || count[0] == 0) {
            throw new IllegalArgumentException("no such EGL config");
        }
        return configs[0];
    }
}
