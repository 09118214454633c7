package app.map.render;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A GL stand-in that records the calls of the current frame (method name and arguments) and
 * drives a renderer headless. Its pixel read gives the colour last drawn (the picking pass's last
 * sprite).
 */
public class RecordingGl {
    /**
     * Cleared before each frame; streaming it needs its lock held, as drew does.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private int textureIds;
    private FloatBuffer colors;
    /** The vertices last pointed at. */
    public FloatBuffer vertices;
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class, GL11.class },
            (proxy, method, args) -> {
                // Ids count up from 1, so no texture gets 0; one id is written per call, at the
                // given offset.
                if (method.getName().equals("glGenTextures")) ((int[]) args[1])[(Integer) args[2]] = ++textureIds;
                if (method.getName().equals("glColorPointer")) colors = (FloatBuffer) args[3];
                if (method.getName().equals("glVertexPointer") && args[3] instanceof FloatBuffer) vertices = (FloatBuffer) args[3];
                // Writes the last four colour floats as bytes, 0.5 giving 128; nothing is written
                // before a colour pointer is set.
                if (method.getName().equals("glReadPixels") && colors != null) {
                    for (int i = 0; i < 4; i++) {
                        ((ByteBuffer) args[6]).put(i, (byte) Math.round(colors.get(colors.limit() - 4 + i) * 255));
                    }
                }
                calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                // A proxy may not return null for a primitive, so int and boolean calls get 0 and
                // false.
                return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
            });

    public void startSurface(MapView renderer) {
        renderer.onSurfaceCreated(gl, null);
        // 480 by 800 pixels, the size the tests' touch points assume.
        renderer.onSurfaceChanged(gl, 480, 800);
    }

    /** Draws frames until the condition holds (at most 5 s). */
    public boolean drawUntil(MapView renderer, BooleanSupplier done) throws InterruptedException {
        // Tries every 20 ms; after each frame calls holds only that frame's calls.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            calls.clear();
            renderer.onDrawFrame(gl);
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    public boolean drew(String call) {
        synchronized (calls) {
            return calls.stream().anyMatch(c -> c.startsWith(call));
        }
    }
}
