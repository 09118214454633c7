/*
 * Sphere-based MapModel built around one shared SphereProjector. It converts between world points
 * and latitude and longitude and answers geometry queries for the map. These cover the lat/lng
 * bounds of a point set found by sampling great circles, ray and sphere intersection, camera
 * distance and depth limits, a 65 by 65 latitude and longitude mesh, the horizon circle seen from
 * a point, and scaling points onto the surface. It does not wrap, and its rotation centre is
 * always the origin.
 */
package globe;

import app.gl.GeoConstants;
import app.gl.MeshData;
import app.gl.PolygonUtils;

import coords.CoordinateSystem;
import coords.SphereProjector;

import java.util.ArrayList;
import java.util.List;

import geometry.Bounds;
import core.GroundPoint;
import core.MutableLatLng;
import core.MutablePoint3;
import core.Point3;
import core.Vector3;

import screen.ScreenProjector;

public class SphereProjection
  implements MapModel
{
  private final CoordinateSystem projector = new SphereProjector(6378137.0D, 500000.0D);
  
  @Override
  public float computeGroundResolution(float viewWidth, float viewHeight, int tileSize)
  {
    // The 500000 here matches the sphere radius given to the projector, so resolution scales with
    // view height relative to that radius.
    return viewHeight * 500000.0F / (tileSize * GeoConstants.tileScale);
  }
  
  @Override
  public Bounds boundsOf(Point3[] points)
  {
    List hullPoints = new ArrayList();
    
    MutableLatLng current = new MutableLatLng();
    MutableLatLng start = new MutableLatLng();
    MutableLatLng end = new MutableLatLng();
    
    double minLon = Double.MAX_VALUE;
    double minLat = Double.MAX_VALUE;
    double maxLon = -Double.MAX_VALUE;
    double maxLat = -Double.MAX_VALUE;
    for (int i = 0; i < points.length - 1; i++)
    {
      Point3 from = points[i];
      projector.toLatLng(from.x, from.y, from.z, start);
      double startCos = Math.cos(start.lat * Math.PI / 180.0D);
      for (int j = i + 1; j < points.length; j++)
      {
        Point3 to = points[j];
        projector.toLatLng(to.x, to.y, to.z, end);
        // Uses the smaller of the two endpoint latitude cosines, floored at 0.1, so steps shrink
        // near the poles but never go below 1.8 degrees. Example: both endpoints at 60 degrees
        // give cos 0.5 and a 9-degree step.
        double cosLat = Math.max(0.1D, Math.min(startCos, Math.cos(end.lat * Math.PI / 180.0D)));
        double distance = projector.distance(from, to);
        double stepDegrees = 18.0D * cosLat;
        // sample the great circle between both points in steps of at most stepDegrees
        int steps = (int)Math.ceil(distance / 500000.0D / Math.PI * 180.0D / stepDegrees);
        // Coincident points give 0 steps. The loop still adds the start point once.
        double fraction = steps > 0 ? 1.0D / steps : 0.0D;
        // The same fractional rotation is applied to each previous sample, so every step moves an
        // equal share of the way from one point toward the other.
        double[] rotation = projector.translation(from, to, fraction);
        Point3 point = from;
        int step = 0;
        while (step <= steps)
        {
          if (step > 0) {
            point = PolygonUtils.transformPoint(point, rotation);
          }
          projector.toLatLng(point.x, point.y, point.z, current);
          hullPoints.add(new GroundPoint(current));
          
          minLon = Math.min(minLon, current.lon);
          maxLon = Math.max(maxLon, current.lon);
          minLat = Math.min(minLat, current.lat);
          maxLat = Math.max(maxLat, current.lat);
          step++;
        }
      }
    }
    // a wide longitude span is taken to enclose a pole
    if (maxLon - minLon > 90.0D)
    {
      // Samples on both sides of the equator with a wide longitude span return the whole globe.
      if ((minLat < 0.0D) && (maxLat > 0.0D)) {
        return new Bounds(-180.0D, 180.0D, -90.0D, 90.0D);
      }
      // The box is extended to the south pole, and corner points across the full longitude range
      // are added so the hull covers the cap.
      if (minLat < 0.0D)
      {
        minLat = -90.0D;
        hullPoints.add(new GroundPoint(-180.0D, -90.0D));
        hullPoints.add(new GroundPoint(180.0D, -90.0D));
        hullPoints.add(new GroundPoint(-180.0D, maxLat));
        hullPoints.add(new GroundPoint(180.0D, maxLat));
      }
      else if (maxLat > 0.0D)
      {
        maxLat = 90.0D;
        hullPoints.add(new GroundPoint(-180.0D, minLat));
        hullPoints.add(new GroundPoint(180.0D, minLat));
        hullPoints.add(new GroundPoint(-180.0D, 90.0D));
        hullPoints.add(new GroundPoint(180.0D, 90.0D));
      }
      minLon = -180.0D;
      maxLon = 180.0D;
    }
    // Sets with more than 16 samples use the plain box rather than the hull.
    if (hullPoints.size() > 16) {
      return new Bounds(minLon, maxLon, minLat, maxLat);
    }
    GroundPoint[] hull = (GroundPoint[])hullPoints.toArray(new GroundPoint[hullPoints.size()]);
    hull = PolygonUtils.convexHull(hull);
    return new Bounds(hull);
  }
  
  @Override
  public double[] intersectRay(Point3 origin, Vector3 direction, boolean nearestOnMiss)
  {
    double dx = direction.x;
    double dy = direction.y;
    double dz = direction.z;
    // quadratic in t for |origin + t * direction| = radius, scaled to the unit sphere
    double a = (dx * dx + dy * dy + dz * dz) * 4.000000016384E-012D;
    double ox = origin.x;
    double oy = origin.y;
    double oz = origin.z;
    double b = (dx * ox + dy * oy + dz * oz) * 2.0D * 4.000000016384E-012D;
    double discriminant = b * b - 4.0D * a * ((ox * ox + oy * oy + oz * oz) * 4.000000016384E-012D - 1.0D);
    if (discriminant < 0.0D)
    {
      if (nearestOnMiss) {
        return new double[] { -0.5D * b / a };
      }
      return new double[0];
    }
    if (discriminant == 0.0D) {
      return new double[] { -0.5D * b / a };
    }
    double root = Math.sqrt(discriminant);
    double first = -0.5D * (b + root) / a;
    double second = -0.5D * (b - root) / a;
    if (first < second) {
      return new double[] { first, second };
    }
    return new double[] { second, first };
  }
  
  @Override
  public float computeMaxDepth(Point3 from, Point3 to, float tilt, double factor)
  {
    Vector3 offset = new Vector3(from, to);
    // Example: a length of 1000 with a factor of 2 gives 2000 before the tilt cap and the lower
    // floor are applied.
    double length = offset.length();
    double distance = length * factor;
    
    tilt += 35.0F;
    // When the shifted tilt reaches 90 or more, the cap is skipped, because the cosine would be
    // zero or negative.
    if (tilt < 90.0F)
    {
      double cos = Math.cos(tilt * 0.017453292F);
      double limit = length * Math.cos(0.6108652353286743D) / cos;
      distance = Math.min(distance, limit * 1.1D * Math.PI / 2.0D);
    }
    return (float)Math.max(distance, (1.0D - Math.cos(0.09817477042468103D)) * 500000.0D);
  }
  
  @Override
  public CoordinateSystem getProjector()
  {
    return projector;
  }
  
  @Override
  public boolean isWrapping()
  {
    return false;
  }
  
  @Override
  public Point3 wrapPoint(Point3 point)
  {
    return point;
  }
  
  @Override
  public MeshData buildMesh()
  {
    // The index loop below adds 8192 triangles, two for each of the 64 by 64 cells.
    MeshData.MeshBuilder builder = MeshData.create(65 * 65, 65 * 65, 65 * 65, 8192);
    
    MutablePoint3 position = new MutablePoint3();
    MutablePoint3 normal = new MutablePoint3();
    // 65 x 65 vertex grid over latitude and longitude
    for (int row = 0; row <= 64; row++)
    {
      // Row 0 sits at latitude -90 with v = 1, and row 64 at +90 with v = 0.
      float v = 1.0F - row * 1.0F / 64;
      double lat = row * 180.0D / 64 - 90.0D;
      for (int column = 0; column <= 64; column++)
      {
        // The first and last columns lie on the same meridian but get u values of 0 and 1.
        double lon = column * 360.0D / 64 - 180.0D;
        projector.toWorld(lon, lat, 0.0D, position);
        projector.normalAt(position.x, position.y, position.z, normal);
        
        builder.addVertex(position.x, position.y, position.z);
        builder.addNormal(normal.x, normal.y, normal.z);
        // u runs from 0 to 1 across the 64 columns.
        float u = column * 1.0F / 64.0F;
        
        builder.addTexCoord(u, v);
      }
    }
    for (int row = 0; row < 64; row++) {
      for (int column = 0; column < 64; column++)
      {
        // Vertices are stored row by row, 65 per row. Example: cell (0,0) gives triangles (0,1,65)
        // and (1,66,65).
        int current = row * 65 + column;
        int below = (row + 1) * 65 + column;
        
        builder.addIndices(current, current + 1, below);
        builder.addIndices(current + 1, below + 1, below);
      }
    }
    return builder.build();
  }
  
  @Override
  public Point3 getRotationCentre(Point3 point)
  {
    return new Point3(0.0D, 0.0D, 0.0D);
  }
  
  /** Samples the sphere's horizon circle as seen from the given point. */
  @Override
  public Point3[] getGroundPolygon(Point3 eye)
  {
    Vector3 axis = new Vector3(eye.x, eye.y, eye.z);
    
    Vector3 crossX = Vector3.cross(axis, new Vector3(1.0D, 0.0D, 0.0D));
    Vector3 crossY = Vector3.cross(axis, new Vector3(0.0D, 1.0D, 0.0D));
    Vector3 crossZ = Vector3.cross(axis, new Vector3(0.0D, 0.0D, 1.0D));
    
    Vector3 longest = crossX;
    if (crossY.length() > longest.length()) {
      longest = crossY;
    }
    if (crossZ.length() > longest.length()) {
      longest = crossZ;
    }
    Vector3 tangent = longest.normalize();
    
    Vector3 bitangent = Vector3.cross(axis, tangent);
    bitangent = bitangent.normalize();
    
    // The centre lies along the eye direction at a distance inversely proportional to the eye's
    // distance, so it moves toward the origin as the eye moves away.
    double scale = 2.49999998976E11D / Vector3.dot(axis, axis);
    Vector3 circleCenter = new Vector3(axis.x * scale, axis.y * scale, axis.z * scale);
    double radius = 2.49999998976E11D - Vector3.dot(circleCenter, circleCenter);
    // A negative squared radius is clamped to 0, so every point collapses onto the circle centre
    // instead of becoming NaN.
    radius = Math.sqrt(Math.max(0.0D, radius));
    
    Point3[] result = new Point3[36];
    for (int j = 0; j < 36; j++)
    {
      double angle = -(float)j * 10.0F * 0.017453292F;
      double cos = Math.cos(angle) * radius;
      double sin = Math.sin(angle) * radius;
      result[j] = new Point3(tangent.x * cos + bitangent.x * sin + circleCenter.x, tangent.y * cos + bitangent.y * sin + circleCenter.y, tangent.z * cos + bitangent.z * sin + circleCenter.z);
    }
    return result;
  }
  
  @Override
  public Point3 clampToSurface(Point3 point)
  {
    double length = point.x * point.x + point.y * point.y + point.z * point.z;
    length = Math.sqrt(length);
    // The point keeps its direction and is scaled to a length of 500000.
    double scale = 500000.0D / length;
    return new Point3(point.x * scale, point.y * scale, point.z * scale);
  }
  
  @Override
  public float getPixelRatio()
  {
    return 1.0F;
  }
  
  @Override
  public int subdivisionsFor(ScreenProjector screen, int level, int maxLevel)
  {
    // Example: level 0 gives 64, level 4 gives 4, and level 6 or higher gives 1.
    if (level >= 6) {
      return 1;
    }
    return 1 << 6 - level;
  }
  
  @Override
  public float computeCameraDistance(Point3 from, Point3 to, float tilt)
  {
    Vector3 offset = new Vector3(from, to);
    double length = offset.length();
    
    // The base is the shorter of 90% of the length and the length minus 600.24, floored at 0.25.
    // Example: a length of 1000 gives 399.76, and a length of 100 gives 0.25.
    double distance = Math.min(0.9D * length, Math.max(length - 600.2401123046875D, 0.25D));
    tilt -= 35.0F;
    if (Math.abs(tilt) < 90.0F)
    {
      double cos = Math.cos(tilt * 0.017453292F);
      distance = distance * Math.cos(0.6108652353286743D) / cos / 2.0D;
    }
    // The result never exceeds 5000.
    return (float)Math.min(distance, 5000.0D);
  }
}
