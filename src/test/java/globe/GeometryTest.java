/*
 * Checks the geometry against known numbers: the sphere projection's coordinate system must
 * round-trip ground points and build translations between world points, its ray test and mesh must
 * fit a globe centred on the origin, bounds must treat edges as inside, and the Mercator
 * projection must wrap points past the date line.
 */
package globe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.gl.MeshData;
import app.gl.PolygonUtils;
import coords.CoordinateSystem;
import core.GroundPoint;
import core.Point3;
import core.Vector3;
import geometry.Bounds;

import org.junit.Test;

public class GeometryTest {
    private final SphereProjection sphere = new SphereProjection();
    private final CoordinateSystem coords = sphere.getProjector();

    @Test
    public void groundToSphereAndBack() {
        // The third ground value, 1200, must survive the trip to world coordinates and back, with
        // a looser tolerance than the two angles.
        GroundPoint ground = coords.toGround(coords.toWorld(new GroundPoint(-63.5, 44.6, 1200)));
        assertEquals(-63.5, ground.x, 1e-9);
        assertEquals(44.6, ground.y, 1e-9);
        assertEquals(1200, ground.z, 1e-6);
    }

    @Test
    public void translationTakesOnePointToTheOther() {
        Point3 a = coords.toWorld(new GroundPoint(10, 20));
        Point3 b = coords.toWorld(new GroundPoint(30, -5));
        Point3 moved = PolygonUtils.transformPoint(a, coords.translation(a, b, 1.0));
        assertEquals(0, new Vector3(moved, b).length(), 0.01);
    }

    @Test
    public void rayHitsTheGlobeInFrontAndMissesBeside() {
        Point3 origin = new Point3(1000000, 0, 0);
        double[] hits = sphere.intersectRay(origin, new Vector3(-1, 0, 0), false);
        // The expected hits put the surface 500000 from the origin: the ray starts 1000000 out on
        // x and heads straight in, so it enters at 1000000 - 500000 and leaves at 1000000 +
        // 500000.
        assertArrayEquals(new double[] {500000, 1500000}, hits, 0.01);
        // Aimed diagonally, the ray passes the origin at about 707107 (1000000 / √2), which is
        // beyond 500000, so no distances come back.
        assertEquals(0, sphere.intersectRay(origin, new Vector3(-1, 1, 0), false).length);
    }

    @Test
    public void boundsContainAndIntersect() {
        Bounds box = new Bounds(new GroundPoint[] {new GroundPoint(0, 0), new GroundPoint(10, 5)});
        assertTrue(box.contains(new Bounds(2, 8, 1, 4)));
        assertFalse(box.contains(new Bounds(2, 12, 1, 4)));
        // Sharing only the corner (10, 5) counts as intersecting, while a gap of 0.5 past x = 10
        // does not.
        assertTrue(box.intersects(new Bounds(10, 20, 5, 6)));
        assertFalse(box.intersects(new Bounds(10.5, 20, 0, 5)));
    }

    @Test
    public void mercatorWrapsAtTheDateLine() {
        MercatorProjection flat = new MercatorProjection(null, null);
        CoordinateSystem plane = flat.getProjector();
        Point3 east = plane.toWorld(new GroundPoint(179, 10));
        // Adds the x width of 2° of longitude to 179°, which puts the point at 181°, past the date
        // line.
        Point3 across = new Point3(east.x + plane.toWorld(new GroundPoint(2, 0)).x, east.y, 0);
        GroundPoint wrapped = plane.toGround(flat.wrapPoint(across));
        assertEquals(-179, wrapped.x, 1e-9);
        assertEquals(10, wrapped.y, 1e-9);
        // Wrapping must land on the world x of -179° itself, not just map back to the same ground
        // point.
        assertEquals(plane.toWorld(new GroundPoint(-179, 10)).x, flat.wrapPoint(across).x, 1e-6);
    }

    @Test
    public void globeMeshHasOutwardUnitNormalsAndTextureWithinOne() {
        MeshData mesh = sphere.buildMesh();
        double[] v = mesh.getVertices();
        float[] n = mesh.getNormals();
        for (int i = 0; i < v.length; i += 3) {
            Vector3 normal = new Vector3(n[i], n[i + 1], n[i + 2]);
            assertEquals(1, normal.length(), 1e-5);
            // A positive dot product with the vertex position means the normal points away from
            // the origin.
            assertTrue(Vector3.dot(normal, new Vector3(v[i], v[i + 1], v[i + 2])) > 0);
        }
        for (float t : mesh.getTexCoords()) {
            assertTrue(t >= 0 && t <= 1);
        }
        // There must be one (u, v) pair for every three vertex coordinates.
        assertEquals(v.length / 3 * 2, mesh.getTexCoords().length);
    }
}
