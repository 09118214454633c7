package mesh;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * The mesh of one tile in world space: positions (x, y, z), normals, texture coordinates and
 * triangle indices.
 */
public class TileBatch {
    public final TileMeshRequest key;
    /**
     * Positions stay in doubles, three per vertex, so large world coordinates keep their
     * precision.
     */
    public final double[] positions;
    public final float[] normals;
    public final FloatBuffer texCoords;
    public final ShortBuffer indices;

    public TileBatch(TileMeshRequest key, double[] positions, float[] normals, FloatBuffer texCoords, ShortBuffer indices) {
        this.key = key;
        this.positions = positions;
        this.normals = normals;
        this.texCoords = texCoords;
        this.indices = indices;
    }

    /** Builds the batch of a request. */
    public interface Factory {
        /**
         * The request given becomes the new batch's key.
         */
        TileBatch create(TileMeshRequest request);
    }
}
