package app.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A growable list of floats, handed to GL as a direct native-order FloatBuffer.
 */
public class VertexBuffer {
	/**
	 * Starts with 64 floats; capacity at least doubles when it grows.
	 */
	private float[] data = new float[64];
	private int size;

	public void add(float... values) {
		reserve(size + values.length);
		System.arraycopy(values, 0, data, size, values.length);
		size += values.length;
	}

	public void addVertex(float x, float y, float z) {
		add(x, y, z);
	}

	public void addUv(float u, float v) {
		add(u, v);
	}

	/**
	 * Replaces the content with the first count values.
	 */
	public void set(float[] values, int count) {
		// size is zeroed first so reserve copies no old values into a grown array.
		size = 0;
		reserve(count);
		System.arraycopy(values, 0, data, 0, count);
		size = count;
	}

	/**
	 * Grows the capacity to at least count floats.
	 */
	public void reserve(int count) {
		if (count > data.length) {
			// For example 64 full plus 3 more grows to 128; 64 full plus 200 grows to 264.
			float[] grown = new float[Math.max(count, data.length * 2)];
			System.arraycopy(data, 0, grown, 0, size);
			data = grown;
		}
	}

	public void clear() {
		size = 0;
	}

	public int size() {
		return size;
	}

	/**
	 * The backing array; only the first size() values are set.
	 */
	public float[] positions() {
		return data;
	}

	/**
	 * Copies count values from start into a new direct FloatBuffer, positioned at 0.
	 */
	public FloatBuffer slice(int start, int count) {
		// Four bytes per float; each call gives a new buffer, which later changes to this list
		// don't reach.
		FloatBuffer buffer = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(data, start, count);
		buffer.position(0);
		return buffer;
	}
}
