package app.render;

import javax.microedition.khronos.opengles.GL10;

import core.Frame;
import core.Point3;
import drawables.Drawable;
import drawing.LightingSource;

/**
 * Layer with effects and projection support.
 */
public interface EffectLayer extends Layer {
	/**
	 * Renders using per-item colors taken from the given picking buffer.
	 */
	void drawPicking(GL10 gl, Frame frame, LightingSource picking, Pass pass);

	/**
	 * Projects the object onto the specified frame.
	 */
	Point3 project(Drawable drawable, Frame frame, Point3 input);
}
