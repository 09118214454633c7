/*
 * selectTiles projects the screen corners onto the ground and finds the bounds they cover. It
 * clamps the frame's zoom to the source's range, then lowers the zoom while the covering tile
 * rectangle holds more than MAX_TILES. Each tile in the rectangle goes into required as a
 * Placement with its four world-space corners and a rank. Nothing is added to optional. Tile
 * numbering is the Web Mercator scheme, with column 0 at longitude -180 and row 0 at the north
 * edge.
 */
package app.animation;

import java.util.List;

import app.gl.MatrixMath;
import core.Frame;
import core.MutablePoint3;
import core.Point3;
import core.RenderSettings;
import core.Vector3;
import geometry.Bounds;
import globe.MapModel;
import mesh.Placement;
import screen.ScreenProjector;
import tilesources.TileSource;

/**
 * Picks the tiles of a source that cover the view, at the zoom whose tiles show at about their
 * own size, ranked by their distance from the view's centre.
 */
public class TerrainTileTree {
    /** At most this many tiles; past it a lower zoom is taken. */
    private static final int MAX_TILES = 64;

    private final TileSource source;
    private final MapModel model;

    public TerrainTileTree(TileSource source, ScreenProjector screen, int priority, int layer, MapModel model, boolean flagged, RenderSettings settings) {
        this.source = source;
        this.model = model;
    }

    public void selectTiles(Frame frame, List required, List optional) {
        Bounds area = visibleArea(frame);
        // Rounds before clamping, e.g. 12.6 becomes 13, then is held within the source's zoom
        // range.
        int zoom = Math.max(source.minZoom, Math.min(source.maxZoom, Math.round(frame.zoom)));
        int[] range = tileRange(area, zoom);
        // E.g. a 10 by 8 rectangle at zoom 13 is 80 tiles, so zoom 12 is tried, about halving each
        // side. At minZoom the loop stops even if more than 64 tiles remain.
        while (zoom > source.minZoom && (range[2] - range[0] + 1) * (range[3] - range[1] + 1) > MAX_TILES) {
            range = tileRange(area, --zoom);
        }
        // The range is inclusive, hence the +1: columns 3 to 6 give a centre of 5.0, and tile 3
        // (centre 3.5) ranks 1.5 in x.
        double centreX = (range[0] + range[2] + 1) / 2.0, centreY = (range[1] + range[3] + 1) / 2.0;
        MutablePoint3 corner = new MutablePoint3();
        for (int x = range[0]; x <= range[2]; x++) {
            for (int y = range[1]; y <= range[3]; y++) {
                Point3[] corners = new Point3[4];
                for (int i = 0; i < 4; i++) {
                    // Bit 0 of i picks the east edge and bit 1 the south edge, so the corners come
                    // out NW, NE, SW, SE.
                    model.getProjector().toWorld(longitude(x + (i & 1), zoom), latitude(y + (i >> 1), zoom), 0, corner);
                    corners[i] = new Point3(corner.x, corner.y, corner.z);
                }
                float rank = (float) Math.hypot(x + 0.5 - centreX, y + 0.5 - centreY);
                required.add(new Placement(this, rank, zoom, x, y, corners));
            }
        }
    }

    /** The ground (longitude, latitude) under the screen's corners. */
    private Bounds visibleArea(Frame frame) {
        double[] inverse = new double[16];
        // The inverse of the frustum matrix maps normalized device coordinates back to world
        // space.
        MatrixMath.invert(inverse, 0, frame.frustum, 0);
        Point3[] ground = new Point3[4];
        for (int i = 0; i < 4; i++) {
            // Screen corner i at x, y of ±1; z -1 is the near plane and z 1 the far plane.
            Point3 near = unproject(inverse, (i & 1) * 2 - 1, (i >> 1) * 2 - 1, -1);
            Point3 far = unproject(inverse, (i & 1) * 2 - 1, (i >> 1) * 2 - 1, 1);
            Vector3 ray = new Vector3(near, far);
            // A ray that misses the surface within the view takes the far corner.
            ground[i] = model.clampToSurface(far);
            for (double t : model.intersectRay(near, ray, false)) {
                // Only a hit between the two planes (t from 0 to 1) counts, and the first such t
                // in the returned order wins.
                if (t >= 0 && t <= 1) {
                    ground[i] = new Point3(near.x + ray.x * t, near.y + ray.y * t, near.z + ray.z * t);
                    break;
                }
            }
        }
        return model.boundsOf(ground);
    }

    private static Point3 unproject(double[] inverse, double x, double y, double z) {
        double[] world = new double[4];
        MatrixMath.multiplyTransposedVector(world, 0, inverse, 0, new double[] { x, y, z, 1 }, 0);
        // Dividing by w undoes the perspective projection.
        return new Point3(world[0] / world[3], world[1] / world[3], world[2] / world[3]);
    }

    /** First and last tile column and row (x1, y1, x2, y2) over the area. */
    private static int[] tileRange(Bounds area, int zoom) {
        // At zoom z there are 2^z tiles per side. The north edge (maxY) gives the first row, the
        // south edge the last.
        int n = 1 << zoom;
        return new int[] { column(area.minX, n), row(area.maxY, n), column(area.maxX, n), row(area.minY, n) };
    }

    private static int column(double lon, int n) {
        // E.g. longitude 0 at zoom 1 gives (180 / 360) * 2 = 1, column 1; longitude 180 is clamped
        // to column n - 1.
        return Math.max(0, Math.min(n - 1, (int) Math.floor((lon + 180) / 360 * n)));
    }

    private static int row(double lat, int n) {
        // Latitude is capped at ±85 so the tangent stays finite; the row is then clamped to 0
        // through n - 1.
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(Math.max(-85, Math.min(85, lat))) / 2));
        return Math.max(0, Math.min(n - 1, (int) Math.floor((1 - y / Math.PI) / 2 * n)));
    }

    private static double longitude(int x, int zoom) {
        // West edge of column x; x equal to 2^zoom gives 180, the east edge of the last column.
        return x / (double) (1 << zoom) * 360 - 180;
    }

    private static double latitude(int y, int zoom) {
        // Inverse Mercator: the north edge of row y; row 0 gives about 85.05.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / (double) (1 << zoom)))));
    }
}
