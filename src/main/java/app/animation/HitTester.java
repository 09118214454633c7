/*
 * Decides whether a label fits on screen by building its quad, projecting the vertices to
 * normalized screen space, taking their convex hull and testing that footprint against labels
 * already accepted. A quad tree holds accepted candidates keyed by the bounds of their hulls, and
 * clear empties it. setMatrix must supply the frame before any placement, since both the
 * projection here and the QuadRenderer read it. hits and hitMap are shared scratch storage, so
 * placements must not overlap.
 */
package app.animation;

import app.gl.MatrixMath;
import app.gl.PolygonUtils;
import app.gl.QuadTree;
import app.gl.VertexBuffer;
import coords.CoordinateSystem;
import labels.LabelState;
import items.LabelItem;
import geometry.Bounds;
import core.Frame;
import core.GroundPoint;
import core.Point3;

import java.util.Iterator;
import java.util.List;

public class HitTester {
    /**
     * Square spanning -1 to 1 on both axes, the screen range after the perspective divide, used
     * when bounds are enforced.
     */
    private static GroundPoint[] corners = new GroundPoint[] {
            new GroundPoint(-1, -1),
            new GroundPoint(-1, 1),
            new GroundPoint(1, 1),
            new GroundPoint(1, -1)
    };

    private final QuadTree pickFilter = new QuadTree();
    private final VertexBuffer hits = new VertexBuffer();
    private final QuadRenderer quadRenderer;
    private final CoordinateSystem coordinates;

    private float[] hitMap = new float[4];
    private Frame matrix;

    private static class Candidate {
        LabelItem item;
        LabelState state;
        /**
         * Convex hull of the label's projected quad, set once a probe yields one.
         */
        GroundPoint[] footprint;

        Candidate(LabelItem item) {
            this.item = item;
            this.state = (LabelState) item.getLayout().state;
        }
    }

    private static class Probe {
        final Point3 position;
        final float angle;

        Probe(Point3 pos, float a) {
            position = pos;
            angle = a;
        }
    }

    public HitTester(CoordinateSystem system) {
        coordinates = system;
        quadRenderer = new QuadRenderer(system);
    }

    private GroundPoint[] findPoints(Probe probe, Candidate subject) {
        double[] localPos = coordinates.localFrame(probe.position);
        // The shared buffer is cleared so it holds only this quad's six vertices, as two triangles
        // of three floats each.
        hits.clear();

        boolean ok = quadRenderer.emitQuad(subject.item, subject.state, probe.position, localPos,
                probe.angle, hits, null, null);
        if (!ok) return null;

        GroundPoint[] projected = new GroundPoint[hits.size() / 3];
        for (int i = 0; i < hits.size() / 3; ++i) {
            float[] p = hits.positions();
            // Each vertex goes through the projection matrix with w = 1; x and y are then divided
            // by w.
            MatrixMath.multiplyVector(hitMap, 0, matrix.projectionMatrix, 0, new float[] {p[i * 3], p[i * 3 + 1], p[i * 3 + 2], 1}, 0);
            // Clamp w so points behind the camera do not flip.
            if (hitMap[3] < 0.25F) hitMap[3] = 0.25F;
            projected[i] = new GroundPoint(hitMap[0] / hitMap[3], hitMap[1] / hitMap[3]);
        }
        // Hull of the six projected vertices, two of which repeat corners of the quad.
        return PolygonUtils.convexHull(projected);
    }

    private Probe pickCandidate(Candidate entry, int attempt) {
        // prepare runs on every attempt, even the one that returns null. Only attempt 0 yields a
        // probe, at the layout's own anchor and angle, so tryPlaceAny tests a single position.
        entry.item.prepare();
        if (attempt > 0) return null;
        return new Probe(entry.item.getLayout().anchor, entry.item.getLayout().angle);
    }

    public boolean tryPlace(LabelItem item, boolean enforceBounds)
    {
        Candidate entry = new Candidate(item);
        // With no layout state there is nothing to measure, so the label is rejected.
        if (entry.state == null) return false;

        // Unlike tryPlaceAny, this neither calls prepare nor records a placement on the item; it
        // only reserves space.
        Probe probe = new Probe(item.getLayout().anchor, item.getLayout().angle);
        GroundPoint[] hull = findPoints(probe, entry);
        if (hull == null) return false;

        entry.footprint = hull;
        // With enforceBounds, a hull that PolygonUtils.isSameRegion rejects against the screen
        // square fails before any overlap test.
        if (enforceBounds && !PolygonUtils.isSameRegion(corners, hull))
            return false;

        Bounds region = new Bounds(entry.footprint);
        List overlaps = pickFilter.query(region);
        // Only two pinned labels may overlap.
        for (Iterator it = overlaps.iterator(); it.hasNext(); ) {
            Candidate other = (Candidate) it.next();
            if (!entry.state.pinned || !other.state.pinned)
                return false;
        }
        // Only accepted labels enter the filter, and later calls see them until clear.
        pickFilter.add(region, entry);
        return true;
    }

    public void clear() {
        pickFilter.clear();
    }

    public boolean tryPlaceAny(LabelItem item)
    {
        Candidate entry = new Candidate(item);
        if (entry.state == null) return false;

        for (int attempt = 0; attempt < 5; ++attempt) {
            Probe probe = pickCandidate(entry, attempt);
            if (probe == null) break;

            GroundPoint[] hull = findPoints(probe, entry);
            // A quad facing away gives no hull and the loop moves to the next attempt, which with
            // the current pickCandidate ends it.
            if (hull == null) continue;

            entry.footprint = hull;
            Bounds region = new Bounds(hull);
            List overlaps = pickFilter.query(region);
            boolean clash = false;
            for (Iterator it = overlaps.iterator(); it.hasNext(); ) {
                Candidate other = (Candidate) it.next();
                if (!entry.state.pinned || !other.state.pinned) {
                    clash = true;
                    break;
                }
            }
            if (clash) continue;

            // The winning probe is written back to the item before its space is reserved.
            item.setPlacement(probe.position, probe.angle);
            pickFilter.add(region, entry);
            return true;
        }
        return false;
    }

    public void setMatrix(Frame m) {
        // The frame is shared with the QuadRenderer, so hull projection and quad building use the
        // same view.
        matrix = m;
        quadRenderer.setViewport(m);
    }
}
