package app.render;

import javax.microedition.khronos.opengles.GL10;

import core.Frame;

/**
 * Layer that can be drawn into the scene.
 */
public interface Layer {
	/**
	 * Render pass.
	 */
	enum Pass {
		BASE,
		OVERLAY
	}

	/**
	 * Returns whether the layer has no transition in progress.
	 */
	boolean isReady();

	/**
	 * Frees the layer's GL resources once it is no longer drawn; the layers shown hold none.
	 */
	void release(GL10 gl);

	/**
	 * Renders the layer into the given frame.
	 */
	void draw(GL10 gl, Frame frame, Pass pass);

	/**
	 * Updates per-frame state of the layer.
	 */
	void sync(GL10 gl);
}
