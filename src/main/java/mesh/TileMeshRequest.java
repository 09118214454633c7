package mesh;

import tilesources.TileSource;

/**
 * One tile to draw: its image (source, whose factory builds the batch) and where it lies.
 */
public class TileMeshRequest {
    public final TileSource.Tile source;
    public final Placement tile;

    public TileMeshRequest(TileSource.Tile source, Placement tile) {
        this.source = source;
        this.tile = tile;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TileMeshRequest)) return false;
        TileMeshRequest r = (TileMeshRequest) other;
        // Equal when both the image and the place match; neither source nor tile may be null.
        return source.equals(r.source) && tile.equals(r.tile);
    }

    @Override
    public int hashCode() {
        return source.hashCode() * 31 + tile.hashCode();
    }
}
