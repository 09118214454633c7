package app.gl;

/**
 * Colour conversions for GL buffers.
 */
public abstract class BufferUtil {

	/**
	 * Splits an ARGB colour into red, green, blue and alpha from 0 to 1.
	 */
	public static void toRgba(int color, float[] rgba) {
		rgba[0] = ((color >> 16) & 0xFF) / 255.0F;
		rgba[1] = ((color >> 8) & 0xFF) / 255.0F;
		rgba[2] = (color & 0xFF) / 255.0F;
		// For example 0x80FF0000 gives red 1, green 0, blue 0 and alpha 128 / 255, about 0.502.
		rgba[3] = ((color >>> 24) & 0xFF) / 255.0F;
	}
}
