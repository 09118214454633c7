package gfx;

import java.util.List;

/**
 * Hook the workers call around their batches: before the route layers of a batch update, and
 * before the tile batches are handed out again. Nothing needs either yet.
 */
public class Renderer {

    /**
     * Does nothing here; a subclass can override either hook.
     */
    public void prepare(List routeLayers) {
    }

    public void resetBatches() {
    }
}
