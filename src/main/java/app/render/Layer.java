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
	 * Called before drawing; the layers shown do nothing here.
	 */
	void prepare(GL10 gl);

	/**
	 * Renders the layer into the given frame.
	 */
	void draw(GL10 gl, Frame frame, Pass pass);

	/**
	 * Updates per-frame state of the layer.
	 */
	void release(GL10 gl);
}
