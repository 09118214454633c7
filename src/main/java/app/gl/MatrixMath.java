/*
 * Double-precision 4x4 matrix helpers for OpenGL-style transforms, each matrix stored as 16
 * column-major values at a caller-given offset, so row r and column c sit at index c*4 + r. The
 * builders fill matrices, multiplyMatrices and invert combine them, and the copy helpers move them
 * between float and double arrays. project and unproject chain these steps through the shared
 * static scratch array and hold its lock for the whole computation, so concurrent callers cannot
 * overwrite each other's intermediate values.
 */
package app.gl;

import android.opengl.Matrix;

public abstract class MatrixMath {

	/**
	 * Work area for project and unproject: 0-15 hold the combined matrix, 16-19 the input vector,
	 * 20-23 the transformed vector, and 32-47 the projection (in unproject, then its inverse);
	 * callers must hold its lock.
	 */
	private static final double[] scratch = new double[64];

	/**
	 * Each of these four helpers moves exactly 16 entries from a, starting at j, to res, starting
	 * at i, so both arrays need 16 entries past their offsets.
	 */
	public static void copyDoubles(double[] res, int i, double[] a, int j) {
		for(int s = 0; s < 16; ++s) {
			res[s + i] = a[s + j];
		}
	}

	public static void copyFloats(float[] res, int i, float[] a, int j) {
		for(int s = 0; s < 16; ++s) {
			res[s + i] = a[s + j];
		}
	}

	public static void toFloats(float[] res, int i, double[] a, int j) {
		for(int s = 0; s < 16; ++s) {
			res[s + i] = (float)a[s + j];
		}
	}

	public static void toDoubles(double[] res, int i, float[] a, int j) {
		for(int s = 0; s < 16; ++s) {
			res[s + i] = a[s + j];
		}
	}

	/**
	 * Writes only the six perspective terms at 0, 5, 8, 9, 10 and 14, and every other entry of m
	 * keeps its earlier value; with near 1 and far 10, k is -1/9, so m[10] is about -1.22 and
	 * m[14] about -2.22.
	 */
	public static void setFrustum(float[] m, double left, double right,
			double bottom, double top, double near, double far) {
		double i = 1.0 / (right - left);
		double j = 1.0 / (top - bottom);
		double k = 1.0 / (near - far);

		m[0] = (float)(near * i * 2);
		m[5] = (float)(near * j * 2);
		m[8] = (float)((right + left) * i);
		m[9] = (float)((top + bottom) * j);
		m[10] = (float)((far + near) * k);
		m[14] = (float)(2 * far * near * k);
	}

	/**
	 * Inverts by the adjugate: the input is transposed into a local copy, pairwise products of its
	 * lower rows give the first eight cofactors, the products array is refilled from the upper
	 * rows for the last eight, and all are divided by the determinant. Since the input is copied
	 * before res is written, res may be the same array as in; res is written even when false is
	 * returned.
	 */
	public static boolean invert(double[] res, int i, double[] in, int j) {
		double[] transposed = new double[16];
		transpose(transposed, in, j);

		// elements required for cofactor
		double[] cofactors = new double[12];

		cofactors[0] = transposed[10] * transposed[15];
		cofactors[1] = transposed[11] * transposed[14];
		cofactors[2] = transposed[9] * transposed[15];
		cofactors[3] = transposed[11] * transposed[13];
		cofactors[4] = transposed[9] * transposed[14];
		cofactors[5] = transposed[10] * transposed[13];
		cofactors[6] = transposed[8] * transposed[15];
		cofactors[7] = transposed[11] * transposed[12];
		cofactors[8] = transposed[8] * transposed[14];
		cofactors[9] = transposed[10] * transposed[12];
		cofactors[10] = transposed[8] * transposed[13];
		cofactors[11] = transposed[9] * transposed[12];

		// first half of matrix
		double[] mat = new double[16];
		mat[0] = cofactors[0] * transposed[5] + cofactors[3] * transposed[6] + cofactors[4] * transposed[7];
		mat[0] -= cofactors[1] * transposed[5] + cofactors[2] * transposed[6] + cofactors[5] * transposed[7];

		mat[1] = cofactors[1] * transposed[4] + cofactors[6] * transposed[6] + cofactors[9] * transposed[7];
		mat[1] -= cofactors[0] * transposed[4] + cofactors[7] * transposed[6] + cofactors[8] * transposed[7];

		mat[2] = cofactors[2] * transposed[4] + cofactors[7] * transposed[5] + cofactors[10] * transposed[7];
		mat[2] -= cofactors[3] * transposed[4] + cofactors[6] * transposed[5] + cofactors[11] * transposed[7];

		mat[3] = cofactors[5] * transposed[4] + cofactors[8] * transposed[5] + cofactors[11] * transposed[6];
		mat[3] -= cofactors[4] * transposed[4] + cofactors[9] * transposed[5] + cofactors[10] * transposed[6];

		mat[4] = cofactors[1] * transposed[1] + cofactors[2] * transposed[2] + cofactors[5] * transposed[3];
		mat[4] -= cofactors[0] * transposed[1] + cofactors[3] * transposed[2] + cofactors[4] * transposed[3];

		mat[5] = cofactors[0] * transposed[0] + cofactors[7] * transposed[2] + cofactors[8] * transposed[3];
		mat[5] -= cofactors[1] * transposed[0] + cofactors[6] * transposed[2] + cofactors[9] * transposed[3];

		mat[6] = cofactors[3] * transposed[0] + cofactors[6] * transposed[1] + cofactors[11] * transposed[3];
		mat[6] -= cofactors[2] * transposed[0] + cofactors[7] * transposed[1] + cofactors[10] * transposed[3];

		mat[7] = cofactors[4] * transposed[0] + cofactors[9] * transposed[1] + cofactors[10] * transposed[2];
		mat[7] -= cofactors[5] * transposed[0] + cofactors[8] * transposed[1] + cofactors[11] * transposed[2];

		// elements required for the second half of the matrix
		cofactors[0] = transposed[2] * transposed[7];
		cofactors[1] = transposed[3] * transposed[6];
		cofactors[2] = transposed[1] * transposed[7];
		cofactors[3] = transposed[3] * transposed[5];
		cofactors[4] = transposed[1] * transposed[6];
		cofactors[5] = transposed[2] * transposed[5];
		cofactors[6] = transposed[0] * transposed[7];
		cofactors[7] = transposed[3] * transposed[4];
		cofactors[8] = transposed[0] * transposed[6];
		cofactors[9] = transposed[2] * transposed[4];
		cofactors[10] = transposed[0] * transposed[5];
		cofactors[11] = transposed[1] * transposed[4];

		mat[8] = cofactors[0] * transposed[13] + cofactors[3] * transposed[14] + cofactors[4] * transposed[15];
		mat[8] -= cofactors[1] * transposed[13] + cofactors[2] * transposed[14] + cofactors[5] * transposed[15];

		mat[9] = cofactors[1] * transposed[12] + cofactors[6] * transposed[14] + cofactors[9] * transposed[15];
		mat[9] -= cofactors[0] * transposed[12] + cofactors[7] * transposed[14] + cofactors[8] * transposed[15];

		mat[10] = cofactors[2] * transposed[12] + cofactors[7] * transposed[13] + cofactors[10] * transposed[15];
		mat[10] -= cofactors[3] * transposed[12] + cofactors[6] * transposed[13] + cofactors[11] * transposed[15];

		mat[11] = cofactors[5] * transposed[12] + cofactors[8] * transposed[13] + cofactors[11] * transposed[14];
		mat[11] -= cofactors[4] * transposed[12] + cofactors[9] * transposed[13] + cofactors[10] * transposed[14];

		mat[12] = cofactors[2] * transposed[10] + cofactors[5] * transposed[11] + cofactors[1] * transposed[9];
		mat[12] -= cofactors[4] * transposed[11] + cofactors[0] * transposed[9] + cofactors[3] * transposed[10];

		mat[13] = cofactors[8] * transposed[11] + cofactors[0] * transposed[8] + cofactors[7] * transposed[10];
		mat[13] -= cofactors[6] * transposed[10] + cofactors[9] * transposed[11] + cofactors[1] * transposed[8];

		mat[14] = cofactors[6] * transposed[9] + cofactors[11] * transposed[11] + cofactors[3] * transposed[8];
		mat[14] -= cofactors[10] * transposed[11] + cofactors[2] * transposed[8] + cofactors[7] * transposed[9];

		mat[15] = cofactors[10] * transposed[10] + cofactors[4] * transposed[8] + cofactors[9] * transposed[9];
		mat[15] -= cofactors[8] * transposed[9] + cofactors[11] * transposed[10] + cofactors[5] * transposed[8];

		// find determinant
		double det = transposed[0] * mat[0] + transposed[1] * mat[1] +
			transposed[2] * mat[2] + transposed[3] * mat[3];
		// A determinant of zero gives an infinite reciprocal here, reported as failure below.
		double detInvert = 1 / det;

		for(int s = 0; s < 16; ++s) {
			res[s + i] = detInvert * mat[s];
		}

		return detInvert != 0 && !Double.isInfinite(detInvert);
	}

	/**
	 * Computes res = a * b: entry (row s, column t) sums a(row s, column u) times b(row u, column
	 * t); res must not overlap a or b, because results are written while inputs are still being
	 * read.
	 */
	public static void multiplyMatrices(double[] res, int i, double[] a, int j,
			double[] b, int k) {

		for(int s = 0; s < 4; ++s) {
			for(int t = 0; t < 4; ++t) {
				double scratch = 0;
				for(int u = 0; u < 4; ++u) {
					scratch += a[(u * 4) + s + j] * b[(t * 4) + u + k];
				}
				res[(t * 4) + s + i] = scratch;
			}
		}
	}

	/**
	 * Sets res[s] to the sum over t of a[t*4 + s] * v[t], which is the column-major matrix at a
	 * times the column vector v; res must not overlap v.
	 */
	public static void multiplyTransposedVector(double[] res, int i, double[] a,
			int j, double[] v, int k) {

		for(int s = 0; s < 4; ++s) {
			double scratch = 0;
			for(int t = 0; t < 4; ++t) {
				scratch += a[(t * 4) + s + j] * v[t + k];
			}
			res[s + i] = scratch;
		}
	}

	public static void multiplyVector(float[] res, int i, float[] a, int j,
			float[] v, int k) {

		Matrix.multiplyMV(res, i, a, j, v, k);
	}

	/**
	 * Fills all 16 entries; with left 0 and right 800, m[0] is 0.0025 and m[12] is -1, so x 0 maps
	 * to -1 and x 800 maps to 1.
	 */
	public static void setOrtho(float[] m, double left, double right,
			double bottom, double top, double near, double far) {
		double i = 1.0 / (right - left);
		double j = 1.0 / (top - bottom);
		double k = 1.0 / (far - near);

		m[0] = (float)(i * 2);
		m[5] = (float)(2 * j);
		m[10] = (float)(-2 * k);
		m[12] = (float)(-(right + left) * i);
		m[13] = (float)(-(top + bottom) * j);
		m[14] = (float)(-(far + near) * k);
		m[15] = 1;
		m[1] = 0;
		m[2] = 0;
		m[3] = 0;
		m[4] = 0;
		m[6] = 0;
		m[7] = 0;
		m[8] = 0;
		m[9] = 0;
		m[11] = 0;
	}

	/**
	 * Multiplies proj by mv, transforms (objX, objY, objZ, 1), divides by w and maps the result
	 * into the viewport read at viewport[k..k+3]; it returns false and leaves win untouched when w
	 * is 0.
	 */
	public static boolean project(double objX, double objY, double objZ,
			double[] mv, int i, float[] proj, int j, int[] viewport, int k,
			double[] win, int l) {
		synchronized(scratch) {
			toDoubles(scratch, 32, proj, j);
			multiplyMatrices(scratch, 0, scratch, 32, mv, i);
			scratch[16] = objX;
			scratch[17] = objY;
			scratch[18] = objZ;
			scratch[19] = 1.0;
			multiplyTransposedVector(scratch, 20, scratch, 0, scratch, 16);
			if(scratch[23] == 0) {
				return false;
			}
			scratch[23] = 1.0 / scratch[23];
			// With viewport x 0 and width 800, a normalised x of 0.5 gives 0 + 800 * 1.5 * 0.5 =
			// 600.
			win[l] = viewport[k] + viewport[k + 2] * (scratch[20] * scratch[23] + 1.0) * 0.5;
			win[l + 1] = viewport[k + 1] + viewport[k + 3] * (scratch[21] * scratch[23] + 1.0) * 0.5;
			win[l + 2] = (1.0 + scratch[22] * scratch[23]) * 0.5;
		}
		return true;
	}

	/**
	 * An entry is on the diagonal when its row s % 4 equals its column s / 4, which puts ones at
	 * 0, 5, 10 and 15.
	 */
	public static void setIdentity(double[] m, int i) {
		for(int s = 0; s < 16; ++s) {
			m[s + i] = s % 4 == s / 4 ? 1 : 0;
		}
	}

	/**
	 * f is the unit direction from eye to center, s = f × up normalised is the side axis, and u =
	 * s × f is the true up; the rotation rows are s, u and -f. If eye equals center, or up is
	 * parallel to f, a length is zero and the entries become NaN or infinite.
	 */
	public static void setLookAt(double[] m, double eyeX, double eyeY, double eyeZ,
			double centerX, double centerY, double centerZ,
			double upX, double upY, double upZ) {
		double fx = centerX - eyeX;
		double fy = centerY - eyeY;
		double fz = centerZ - eyeZ;

		double onef = 1.0 / Math.sqrt(fx * fx + fy * fy + fz * fz);
		fx *= onef;
		fy *= onef;
		fz *= onef;

		double sx = fy * upZ - fz * upY;
		double sy = fz * upX - fx * upZ;
		double sz = fx * upY - fy * upX;

		double ones = 1.0 / Math.sqrt(sx * sx + sy * sy + sz * sz);
		sx *= ones;
		sy *= ones;
		sz *= ones;

		double ux = sy * fz - sz * fy;
		double uy = sz * fx - sx * fz;
		double uz = sx * fy - sy * fx;

		m[0] = sx;
		m[1] = ux;
		m[2] = -fx;
		m[3] = 0;

		m[4] = sy;
		m[5] = uy;
		m[6] = -fy;
		m[7] = 0;

		m[8] = sz;
		m[9] = uz;
		m[10] = -fz;
		m[11] = 0;

		// The translation is minus the rotated eye, so the eye lands at the origin.
		m[12] = -sx * eyeX - sy * eyeY - sz * eyeZ;
		m[13] = - ux * eyeX - uy * eyeY - uz * eyeZ;
		m[14] = -m[2] * eyeX - m[6] * eyeY - m[10] * eyeZ;
		m[15] = 1;
	}

	/**
	 * The axis (x, y, z) is expected to be unit length. It is not normalized here. The turn is
	 * clockwise about the axis (by -angle in the right-handed sense); the callers rely on this.
	 */
	public static void setRotate(double[] m, double x, double y, double z,
			double angle) {
		// degrees to radians, halved for the quaternion
		double radians = (angle * 0.01745329238474369) / 2;
		double sinA = Math.sin(radians);
		double cosA = Math.cos(radians);

		// Scaling the axis by sin(angle/2) gives the vector part of the rotation quaternion, with
		// cosA as its scalar part; at 180 degrees about (0, 0, 1), sinA is 1 and zz is 2, so m[0]
		// and m[5] become -1 and m[10] stays 1.
		x *= sinA;
		y *= sinA;
		z *= sinA;

		double x2 = 2.0 * x;
		double xx = x2 * x;
		double y2 = 2.0 * y;
		double yy = y2 * y;
		double z2 = 2.0 * z;
		double zz = z2 * z;
		double xy = x2 * y;
		double xw = x2 * cosA;
		double xz = x2 * z;
		double yw = y2 * cosA;
		double yz = y2 * z;
		double zw = z2 * cosA;

		m[0] = 1 - yy - zz;
		m[1] = xy - zw;
		m[2] = xz + yw;
		m[3] = 0;

		m[4] = xy + zw;
		m[5] = 1 - xx - zz;
		m[6] = yz - xw;
		m[7] = 0;

		m[8] = xz - yw;
		m[9] = yz + xw;
		m[10] = 1 - xx - yy;
		m[11] = 0;

		m[12] = 0;
		m[13] = 0;
		m[14] = 0;
		m[15] = 1;
	}

	public static void setTranslate(double[] m, double x, double y, double z) {
		m[0] = 1;
		m[1] = 0;
		m[2] = 0;
		m[3] = 0;
		m[4] = 0;
		m[5] = 1;
		m[6] = 0;
		m[7] = 0;
		m[8] = 0;
		m[9] = 0;
		m[10] = 1;
		m[11] = 0;
		m[12] = x;
		m[13] = y;
		m[14] = z;
		m[15] = 1;
	}

	/**
	 * Reads 16 values at m+i and always writes res from index 0, so res must not be the same array
	 * as m.
	 */
	public static void transpose(double[] res, double[] m, int i) {
		for(int j = 0; j < 4; j++) {
			int k = j * 4 + i;
			res[j] = m[k];
			res[j + 4] = m[k + 1];
			res[j + 8] = m[k + 2];
			res[j + 12] = m[k + 3];
		}
	}

	/**
	 * Reverses project: it inverts proj * model into slot 32, maps window coordinates back to [-1,
	 * 1] and transforms them, reading the viewport only from index 0. With width 800, winX 400
	 * becomes 0; it returns false and leaves win untouched when w is 0.
	 */
	public static boolean unproject(double winX, double winY, double winZ,
			double[] model, int i, float[] proj, int j,
			int[] viewport, double[] win, int k) {
		synchronized(scratch) {
			toDoubles(scratch, 32, proj, j);
			multiplyMatrices(scratch, 0, scratch, 32, model, i);
			invert(scratch, 32, scratch, 0);

			scratch[16] = (winX - viewport[0]) / viewport[2] * 2.0 - 1.0;
			scratch[17] = (winY - viewport[1]) / viewport[3] * 2.0 - 1.0;
			scratch[18] = 2.0 * winZ - 1.0;
			scratch[19] = 1.0;

			multiplyTransposedVector(scratch, 20, scratch, 32, scratch, 16);
			if(scratch[23] == 0) {
				return false;
			}
			scratch[23] = 1.0 / scratch[23];
			win[k] = scratch[20] * scratch[23];
			win[k + 1] = scratch[21] * scratch[23];
			win[k + 2] = scratch[22] * scratch[23];
		}
		return true;
	}

}
