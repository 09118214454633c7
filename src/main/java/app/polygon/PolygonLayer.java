/*
 * The label updater calls collectRequests for each chosen Placement, adding one request that pairs
 * the source's tile with that placement. create then builds each tile's mesh, and setBatches
 * publishes the finished list. setBatches replaces tiles and bumps version, so a reader can
 * compare getVersion to see when getTiles changed. create needs the coordinate system, and
 * getScreenProjector needs context, so both must be set first.
 */
package app.polygon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;

import app.gl.MeshData;
import app.layer.Feature;
import app.layer.Layer;
import core.ClearColor;
import core.MutablePoint3;
import mesh.Placement;
import mesh.TileBatch;
import mesh.TileMeshRequest;
import screen.ScreenProjector;
import tilesources.TileSource;

/**
 * The tiled base map: the label updater picks its tiles, this layer builds their meshes and the
 * fading layer draws them.
 */
public class PolygonLayer extends Layer implements Feature, TileBatch.Factory {
    /** Grid cells per tile side. */
    private static final int GRID = 4;
    private static final ClearColor COLOR = new ClearColor(1, 1, 1, 1);

    private final TileSource tileSource;
    private final int layer;
    private volatile List tiles;
    private volatile long version;

    public PolygonLayer(TileSource tileSource, int layer) {
        this.tileSource = tileSource;
        this.layer = layer;
    }

    public TileSource getTileSource() {
        return tileSource;
    }

    /** The tile batches to draw, changed when the version changes. */
    public List getTiles() {
        return tiles;
    }

    public long getVersion() {
        return version;
    }

    public ClearColor getColor() {
        return COLOR;
    }

    public boolean isFadeEnabled() {
        return true;
    }

    @Override
    public void collectRequests(Placement placement, List requests) {
        requests.add(new TileMeshRequest(new TileSource.Tile(tileSource, placement.zoom, placement.x, placement.y, this), placement));
    }

    @Override
    public void setBatches(List batches) {
        // tiles and version are volatile, so the render side sees the new list.
        tiles = batches;
        version++;
    }

    @Override
    public ScreenProjector getScreenProjector() {
        return context.featureSource.getProjector();
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getLayer() {
        return layer;
    }

    /** A grid over the tile, on the surface, textured with the whole tile image. */
    @Override
    public TileBatch create(TileMeshRequest request) {
        Placement tile = request.tile;
        // 2^zoom tiles per side at this zoom.
        double n = 1 << tile.zoom;
        // 5 by 5 = 25 vertices, normals and texture coordinates, and 2 * 4 * 4 = 32 triangles.
        MeshData.MeshBuilder builder = MeshData.create((GRID + 1) * (GRID + 1), (GRID + 1) * (GRID + 1), (GRID + 1) * (GRID + 1), 2 * GRID * GRID);
        MutablePoint3 point = new MutablePoint3();
        for (int row = 0; row <= GRID; row++) {
            // Grid rows lie at even steps in Mercator y, so they line up with the tile image. Row
            // 0 is the tile's north edge and row GRID its south edge.
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (tile.y + row / (double) GRID) / n))));
            for (int column = 0; column <= GRID; column++) {
                double lon = (tile.x + column / (double) GRID) / n * 360 - 180;
                // point is reused, so the position must be added before normalAt overwrites it
                // with the normal.
                coordinateSystem.toWorld(lon, lat, 0, point);
                builder.addVertex(point.x, point.y, point.z);
                coordinateSystem.normalAt(point.x, point.y, point.z, point);
                builder.addNormal(point.x, point.y, point.z);
                // u follows the column and v the row, so v 0 is the north edge, as at the top of
                // the image.
                builder.addTexCoord(column / (float) GRID, row / (float) GRID);
                if (row < GRID && column < GRID) {
                    // E.g. row 1, column 2 is vertex 7, giving triangles (7, 12, 8) and (8, 12,
                    // 13).
                    int corner = row * (GRID + 1) + column;
                    builder.addIndices(corner, corner + GRID + 1, corner + 1);
                    builder.addIndices(corner + 1, corner + GRID + 1, corner + GRID + 2);
                }
            }
        }
        MeshData mesh = builder.build();
        // Direct native-order buffers for GL, rewound to position 0 so GL reads from the start.
        FloatBuffer texCoords = ByteBuffer.allocateDirect(mesh.getTexCoords().length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoords.put(mesh.getTexCoords()).position(0);
        ShortBuffer indices = ByteBuffer.allocateDirect(mesh.getIndices().length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(mesh.getIndices()).position(0);
        return new TileBatch(request, mesh.getVertices(), mesh.getNormals(), texCoords, indices);
    }
}
