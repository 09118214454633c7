package app.gl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import androidx.core.math.MathUtils;

import core.GroundPoint;
import core.Point3;
import core.Vector3;

/**
 * Utilities for working with polygon data.
 */
public abstract class PolygonUtils
{
    /**
     * Computes the convex hull of a set of points using an
     * O(n log n) Monotone Chain algorithm.
     */
    public static GroundPoint[] convexHull(GroundPoint[] points)
    {
        int length = points.length;
        GroundPoint[] pointsSorted = points.clone();
        // The lower and upper passes together can push at most about 2n points.
        GroundPoint[] hull = new GroundPoint[length * 2]; // worst case
        int k = 0;

        // Sort the points by x, then by y
        Arrays.sort(pointsSorted, new Comparator()
            {
                // The lexicographic x-then-y order is what makes the monotone chain scan valid.
                public int compareByCoordinates(GroundPoint p1, GroundPoint p2)
                {
                    int c = Double.compare(p1.x, p2.x);
                    if (c != 0)
                    {
                        return c;
                    }
                    return Double.compare(p1.y, p2.y);
                }

                @Override
                public int compare(Object o1, Object o2)
                {
                    return compareByCoordinates((GroundPoint)o1, (GroundPoint)o2);
                }
            });

        // Build the lower hull
        for (int i = 0; i < length; i++)
        {
            // Drop the last hull points until the current point
            // makes a clockwise turn with the last edge.
            while (k >= 2
                   && !((hull[k - 1].x - hull[k - 2].x)
                       * (pointsSorted[i].y - hull[k - 2].y)
                       - (pointsSorted[i].x - hull[k - 2].x)
                       * (hull[k - 1].y - hull[k - 2].y) < 0.0))
            {
                k--;
            }

            // Add the current point.
            hull[k++] = pointsSorted[i];
        }

        // For the upper hull
        for (int i = length - 2, t = k + 1; i >= 0; i--)
        {
            // Drop the last hull points until the current point
            // makes a clockwise turn with the last edge.
            while (k >= t
                   && !((hull[k - 1].x - hull[k - 2].x)
                       * (pointsSorted[i].y - hull[k - 2].y)
                       - (pointsSorted[i].x - hull[k - 2].x)
                       * (hull[k - 1].y - hull[k - 2].y) < 0.0))
            {
                k--;
            }

            // Add the current point.
            hull[k++] = pointsSorted[i];
        }

        // Remove points that are equal to their predecessor; a sole point stays
        for (int i = 0; i < k && k > 1;)
        {
            // The wrap-around compare also removes the first point repeated at the end, which the
            // upper pass always adds.
            int previ = (i + k - 1) % k;
            // Duplicates are compared with equals, so GroundPoint's equals decides what counts as
            // the same point.
            if (hull[i].equals(hull[previ]))
            {
                for (int j = i + 1; j < k; j++)
                {
                    hull[j - 1] = hull[j];
                }
                k--;
            }
            else
            {
                i++;
            }
        }

        // Trim the unused points off of the hull and return it
        GroundPoint[] result = new GroundPoint[k];
        System.arraycopy(hull, 0, result, 0, k);
        return result;
    }

    /**
     * Returns true if a polygon is in clockwise order.
     */
    public static boolean isClockwise(GroundPoint[] p)
    {
        // The turn direction of the first non-collinear vertex decides the result, which holds
        // only for convex polygons.
        for (int i = 0; i < p.length; i++)
        {
            GroundPoint a = p[(i + p.length - 1) % p.length];
            GroundPoint b = p[i];
            GroundPoint c = p[(i + 1) % p.length];
            double crossProduct = ((b.x - a.x) * (c.y - b.y)
                                   - (b.y - a.y) * (c.x - b.x));
            if (crossProduct < 0.0)
            {
                return true;
            }
            else if (crossProduct > 0.0)
            {
                return false;
            }
        }
        // No turn was found; treat the polygon as clockwise
        return true;
    }

    /**
     * Returns the point on a segment that is closest to another point.
     */
    public static GroundPoint closestPointOnSegment(GroundPoint pt1,
                                                    GroundPoint pt2,
                                                    GroundPoint pt3)
    {
        double x3 = pt3.x;
        double x1 = pt1.x;
        double y3 = pt3.y;
        double y1 = pt1.y;

        double dx = pt2.x - x1;
        double dy = pt2.y - y1;

        // The parameter t of the projection along pt1 to pt2 is clamped to the segment. A
        // zero-length segment divides zero by zero, giving NaN.
        double projection = (dx * (x3 - x1) + dy * (y3 - y1)) / (dx * dx + dy * dy);
        projection = MathUtils.clamp(projection, 0.0, 1.0);

        return new GroundPoint(pt1.x + dx * projection,
                               pt1.y + dy * projection);
    }

    /**
     * Returns true if a 2D point is inside a convex polygon.
     */
    public static boolean containsPoint(GroundPoint[] polygon,
                                        double x,
                                        double y)
    {
        // Flip the sign so the inside is on the non-negative side of each edge in either winding.
        // Points on an edge count as inside.
        float windingScale = isClockwise(polygon) ? -1 : 1;
        for (int i = 0; i < polygon.length; i++)
        {
            // Load points A and B from the polygon. If we are
            // at the end of the array, loop to the beginning
            GroundPoint a = polygon[i];
            GroundPoint b = polygon[(i + 1) % polygon.length];

            if (windingScale
                * ((b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x)) < 0.0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if containsAll holds in both directions.
     */
    public static boolean isSameRegion(GroundPoint[] p1, GroundPoint[] p2)
    {
        return containsAll(p1, p2) && containsAll(p2, p1);
    }

    /**
     * Returns true if, for every edge of the first polygon, at least one
     * point of the second polygon lies on the inner side of that edge.
     */
    private static boolean containsAll(GroundPoint[] p1, GroundPoint[] p2)
    {
        // Points on an edge count as on the inner side.
        float windingScale = isClockwise(p1) ? -1 : 1;

        outer:
        for (int i = 0; i < p1.length; i++)
        {
            // Load points A and B from the polygon. If we are
            // at the end of the array, loop around to the beginning
            GroundPoint a = p1[i];
            GroundPoint b = p1[(i + 1) % p1.length];

            // One point on the inner side is enough for this edge.
            for (int j = 0; j < p2.length; j++)
            {
                GroundPoint c = p2[j];
                if (windingScale
                    * ((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x))
                    >= 0.0)
                {
                    continue outer;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Transforms a point by a 4x4 matrix, with perspective division.
     */
    public static Point3 transformPoint(Point3 in, double[] matrix)
    {
        double[] arr = new double[] {
            in.x, in.y, in.z, 1, 0, 0, 0, 0 };
        // The first four slots are the input and the last four receive the product.
        MatrixMath.multiplyTransposedVector(arr, 4, matrix, 0, arr, 0);
        // Perspective divide by w. For w equal to 2, (4,6,8) becomes (2,3,4).
        return new Point3(arr[4] / arr[7], arr[5] / arr[7], arr[6] / arr[7]);
    }

    /**
     * Transforms a vector by a 4x4 matrix.
     */
    public static Vector3 transformVector(Vector3 in, double[] matrix)
    {
        // w is 0 so translation does not apply to directions.
        double[] arr = new double[] {
            in.x, in.y, in.z, 0, 0, 0, 0, 0 };
        MatrixMath.multiplyTransposedVector(arr, 4, matrix, 0, arr, 0);
        return new Vector3(arr[4], arr[5], arr[6]);
    }


    /**
     * Returns the convex hull of the projected polygon, with edges subdivided
     * where the projection bends them outward.
     *
     * @param polygon The polygon
     * @param projector Transforms points in the polygon into 2D display coordinates
     * @param maxEdgeLength The maximum length of an edge piece before projection
     * @param minEdgeLength Distance threshold below which subdivision stops
     */
    public static GroundPoint[] tessellateOutline(GroundPoint[] polygon,
                                                  Projector projector,
                                                  double maxEdgeLength,
                                                  double minEdgeLength)
    {
        // Compute the 2D shape coordinates.
        GroundPoint[] shape2D = new GroundPoint[polygon.length];
        for (int i = 0; i < polygon.length; i++)
        {
            GroundPoint point2D = projector.transform(polygon[i]);
            shape2D[i] = point2D;
        }

        // Compute the bounds.
        double minX = Double.MAX_VALUE;
        // Start the bounds at the extremes so the first point sets them.
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < shape2D.length; i++)
        {
            GroundPoint pt = shape2D[i];
            minX = Math.min(minX, pt.x);
            maxX = Math.max(maxX, pt.x);
            minY = Math.min(minY, pt.y);
            maxY = Math.max(maxY, pt.y);
        }

        // Infinite projected coordinates make subdivision meaningless, so the box is returned with
        // infinite corners.
        if (Double.isInfinite(minX) || Double.isInfinite(maxX) || Double.isInfinite(minY) || Double.isInfinite(maxY))
        {
            // Give up and return the bounding box
            return new GroundPoint[] { new GroundPoint(minX, minY),
                                       new GroundPoint(maxX, minY),
                                       new GroundPoint(maxX, maxY),
                                       new GroundPoint(minX, maxY) };
        }

        // Determine on which side of an edge "outward" lies
        double mulSign = isClockwise(shape2D) ? 1 : -1;

        List outline = new ArrayList(2 * polygon.length + 1);
        for (int i = 0; i < polygon.length; i++)
        {
            // a and c are the start and end points of the current edge
            GroundPoint ptA = polygon[i];
            GroundPoint ptC = polygon[(i + 1) % polygon.length];

            GroundPoint ptA2D = shape2D[i];
            GroundPoint ptC2D = shape2D[(i + 1) % polygon.length];

            outline.add(ptA2D);

            // Use the distance between ptA and ptC as the
            // basis for subdividing the edge
            double dx = ptC.x - ptA.x;
            double dy = ptC.y - ptA.y;
            double length = Math.sqrt(dx * dx + dy * dy);
            // Edge length is measured in input space. For example, 10 over a maximum of 4 gives
            // ceil 2.5, which is 3 samples.
            int divisions = (int)Math.ceil(length / maxEdgeLength);

            for (int b = 0; b < divisions; b++)
            {
                // With 3 divisions the fractions are 0, 1/4 and 2/4. The probe adds one more step,
                // landing at 1/4, 2/4 and 3/4.
                double fraction = (double)b / (double)(divisions + 1);

                // Sample position along the edge
                double ptBx = ptA.x + dx * fraction;
                double ptBy = ptA.y + dy * fraction;
                // Step to the next sample position
                double derivX = dx / (divisions + 1);
                double derivY = dy / (divisions + 1);

                // A depth of 8 caps the recursion at 2^8-1 splits per sample.
                subdivideEdge(projector, mulSign, minEdgeLength, ptBx, ptBy, derivX, derivY, ptA2D, ptC2D, outline, 8);
            }
        }
        // Taking the hull removes any inward-bent points that were added, and orders the result.
        return convexHull((GroundPoint[])outline.toArray(new GroundPoint[outline.size()]));
    }

    private static void subdivideEdge(Projector projector, double mulSign, double minEdgeLength, double ptBx, double ptBy, double derivX, double derivY, GroundPoint ptA2D, GroundPoint ptC2D, List outline, int depth)
    {
        if (depth <= 0)
        {
            return;
        }
        // Inserted points are pushed 20% past the projected point so the outline stays outside the
        // curved edge.
        double gapSize = 1.2;

        double ac2DDx = ptC2D.x - ptA2D.x;
        double ac2DDy = ptC2D.y - ptA2D.y;
        double ac2DLength = Math.sqrt(ac2DDx * ac2DDx + ac2DDy * ac2DDy);

        // If this segment is below a given length, we're done dividing it
        if (ac2DLength < minEdgeLength)
        {
            return;
        }

        // Project the position in screen space.
        GroundPoint ptB2D = projector.transform(
            new GroundPoint(ptBx + derivX,
                            ptBy + derivY));

        // Signed distance of the projected point from the line from a to c
        double abDistance2D = (ac2DDx * (ptB2D.y - ptA2D.y) - ac2DDy * (ptB2D.x - ptA2D.x)) * mulSign / ac2DLength;

        // If b lies too far outside the line from a to c, split the edge
        if (abDistance2D > minEdgeLength)
        {
            // Find the nearest point from b to the segment from a to c.
            GroundPoint ptSafePt = closestPointOnSegment(ptA2D, ptC2D, ptB2D);

            // Push the new point a little further out from the segment.
            GroundPoint pos = new GroundPoint(ptSafePt.x + (ptB2D.x - ptSafePt.x) * gapSize,
                                              ptSafePt.y + (ptB2D.y - ptSafePt.y) * gapSize);
            // Subdivide the first half with a doubled threshold and half the step
            subdivideEdge(projector, mulSign, minEdgeLength * 2, ptBx, ptBy, 0.5
                          * derivX, 0.5 * derivY, ptA2D, pos, outline, depth - 1);
            // Adding pos between the two recursive calls keeps the outline points in edge order.
            outline.add(pos);
            // Subdivide the second half with a doubled threshold and half the step
            subdivideEdge(projector, mulSign, minEdgeLength * 2, ptBx + derivX, ptBy + derivY, 0.5
                          * derivX, 0.5 * derivY, pos, ptC2D, outline, depth - 1);
        }
    }

    public interface Projector
    {
        GroundPoint transform(GroundPoint point);
    }
}
