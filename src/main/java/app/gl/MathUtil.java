package app.gl;

/**
 * Size helpers for GL textures (clamping is androidx MathUtils.clamp).
 */
public abstract class MathUtil {

	/**
	 * The smallest power of two not below n, e.g. 100 gives 128 and 128 gives 128.
	 */
	public static int textureSize(int n) {
		// An n of 0 or less gives 1.
		int size = 1;
		while (size < n) {
			size <<= 1;
		}
		return size;
	}
}
