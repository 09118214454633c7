/*
 * Tests that the grid clusterer merges near sprites into a single marker at their centroid, drops
 * a group that reaches past the query bounds, and returns a lone sprite unchanged.
 */
package com.melnerex.islandsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import clustering.SpriteSet;
import core.Frame;
import core.GroundPoint;
import core.Point3;
import core.Vector3;
import drawables.Drawable;
import drawables.Sprite;
import geometry.Bounds;
import geometry.RenderContext;
import projection.DefaultScreenProjector;

import org.junit.Test;

public class GridClustererTest {
    /**
     * Each group handed to the marker factory, in call order, so the test can inspect what was
     * merged.
     */
    private final List<List<Drawable>> merged = new ArrayList<>();
    /**
     * The centroid given with each merged group, kept at the same index as the group in merged.
     */
    private final List<GroundPoint> centroids = new ArrayList<>();

    /**
     * Builds a sprite at the given ground position and adds it to the set the clusterer reads.
     */
    private Sprite at(SpriteSet set, double x, double y) {
        Sprite sprite = new Sprite(new GroundPoint(x, y), null, null, null);
        set.add(sprite);
        return sprite;
    }

    /**
     * Zoom 10, cell 0.05 over the 360 wide plane: radius 0.05 * 360 / 512 = 0.035. Points within
     * it merge (two at least); a group with a member beyond the query bounds plus one radius is
     * left out, a lone point stays itself.
     */
    @Test
    public void groupsNearPointsAndLeavesEdgeGroupsOut() {
        SpriteSet set = new SpriteSet(new DefaultScreenProjector());
        // a and b are 0.03 apart, under the 0.035 radius, so they merge; alone is far from every
        // other point.
        Sprite a = at(set, 0, 0), b = at(set, 0.03, 0), alone = at(set, 0.5, 0.5);
        // This pair is also 0.03 apart, but x 1.05 lies past 1 + 0.035 = 1.035, so its group is
        // left out.
        at(set, 1.02, 0.9);
        at(set, 1.05, 0.9);
        // Cell size 0.05 and a group minimum of two; the projector records every merged group and
        // places its marker at the centroid.
        GridClusterer clusterer = new GridClusterer(set, 0.05f, 2, new GridClusterer.Projector() {
            public GroundPoint resolveMarkerPosition(Drawable d) {
                return ((Sprite) d).getPosition();
            }

            public Drawable createClusterMarker(List<Drawable> drawables, GroundPoint centroid) {
                merged.add(drawables);
                centroids.add(centroid);
                return new Sprite(centroid, null, null, null);
            }
        });
        Frame zoom10 = new Frame(new Point3(), new Point3(), new Vector3(0, 0, 1), new double[16], new float[16], 0, 0, 10, 1, 1);
        List<Object> found = new ArrayList<>(clusterer.query(new RenderContext(new Bounds(-1, 1, -1, 1), zoom10, null)));

        assertEquals(1, merged.size());
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(merged.get(0)));
        // Centroid x is (0 + 0.03) / 2 = 0.015.
        assertEquals(0.015, centroids.get(0).x, 1e-9);
        // Two results: the marker for a and b, and alone; the edge pair adds nothing.
        assertEquals(2, found.size());
        assertTrue(found.contains(alone));
    }
}
