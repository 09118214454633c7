/*
 * Holds the arrays of one triangle mesh. MeshBuilder allocates them from counts and fills them in
 * call order. build wraps the same arrays without copying, so later builder calls still change the
 * built mesh.
 */
package app.gl;

public class MeshData {
	private final double[] vertices;
	private final float[]  normals;
	private final float[]  texCoords;
	private final short[]  indices;

	public static MeshBuilder create(int vertexCount, int normalCount,
			int texCoordCount, int indexCount) {
		return new MeshBuilder(vertexCount, normalCount, texCoordCount, indexCount);
	}

	public MeshData(double[] vertices, float[] normals, float[] texCoords,
			short[] indices) {
		this.vertices = vertices;
		this.normals = normals;
		this.texCoords = texCoords;
		this.indices = indices;
	}

	public float[] getTexCoords() {
		return texCoords;
	}

	public float[] getNormals() {
		return normals;
	}

	public short[] getIndices() {
		return indices;
	}

	public double[] getVertices() {
		return vertices;
	}

	public static class MeshBuilder {
		int vertexPos, normalPos, texCoordPos, indexPos;
		private double[] vertices;
		private float[] normals;
		private float[] texCoords;
		private short[] indices;

		/**
		 * The counts are items, not array slots: each vertex and normal takes three entries, each
		 * texture coordinate two, and indexCount counts triangles of three indices. An add beyond
		 * its count throws ArrayIndexOutOfBoundsException, and slots never filled stay zero.
		 */
		public MeshBuilder(int vertexCount, int normalCount, int texCoordCount,
				int indexCount) {
			this.vertices = new double[vertexCount * 3];
			this.normals = new float[normalCount * 3];
			this.texCoords = new float[texCoordCount * 2];
			this.indices = new short[indexCount * 3];
		}

		public void addNormal(double x, double y, double z) {
			normals[normalPos++] = (float)x;
			normals[normalPos++] = (float)y;
			normals[normalPos++] = (float)z;
		}

		public void addTexCoord(float u, float v) {
			texCoords[texCoordPos++] = u;
			texCoords[texCoordPos++] = v;
		}

		/**
		 * The cast to short keeps the low 16 bits, so indices above 32767 come out negative.
		 */
		public void addIndices(int a, int b, int c) {
			indices[indexPos++] = (short)a;
			indices[indexPos++] = (short)b;
			indices[indexPos++] = (short)c;
		}

		public void addVertex(double x, double y, double z) {
			vertices[vertexPos++] = x;
			vertices[vertexPos++] = y;
			vertices[vertexPos++] = z;
		}

		public MeshData build() {
			return new MeshData(vertices, normals, texCoords, indices);
		}
	}
}
