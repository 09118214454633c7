package app.layer;

import java.util.List;

import mesh.Placement;
import screen.ScreenProjector;

/**
 * A layer drawn from tiles: the label updater picks the tiles in view, asks the feature for its
 * requests on each and hands it the built batches.
 */
public interface Feature {

    /**
     * The lists here are raw: their element types are not checked when compiling, only when
     * elements are cast.
     */
    boolean isEnabled();

    boolean isVisibleAt(float zoom);

    /** Adds the mesh requests (mesh.TileMeshRequest) the feature needs for the placed tile. */
    void collectRequests(Placement placement, List requests);

    /** The tile batches (mesh.TileBatch) to draw from now on. */
    void setBatches(List batches);

    ScreenProjector getScreenProjector();

    boolean isFlagged();

    int getPriority();

    int getLayer();
}
