/*
 * Groups the drawables of a SpriteSet into cluster markers for one render request. query works out
 * a search radius from the zoom and the projection's extent. It fetches drawables from a widened
 * area and passes them to clusterPoints. There each drawable, taken in z order, joins the first
 * group whose running centroid is within the radius. A group is kept only if all its members lie
 * inside the bounds widened by one radius. A kept group becomes one Projector-built marker if it
 * has at least minClusterSize members; otherwise its drawables are returned as they are.
 */
package com.melnerex.islandsar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import app.markers.MarkerSource;
import clustering.SpriteSet;
import core.GroundPoint;
import core.MutablePoint3;
import drawables.Drawable;
import geometry.Bounds;
import geometry.RenderContext;

class GridClusterer extends MarkerSource {
    private SpriteSet source;
    /**
     * Holds the constructor's cellSizeDp value unchanged; query scales it to a radius as cellSize
     * * extent / (2^zoom * 0.5), so cellSize 0.01, extent 1000 and zoom 3 give 10 / 4 = 2.5.
     */
    private float cellSize;
    private int minClusterSize;
    private Projector projector;

    /**
     * Supplies the position used for every distance and bounds test, and builds the marker that
     * replaces a large enough group.
     */
    interface Projector {
        GroundPoint resolveMarkerPosition(Drawable d);
        Drawable createClusterMarker(List<Drawable> drawables, GroundPoint centroid);
    }

    GridClusterer(SpriteSet source,
                  float cellSizeDp, int minClusterSize, Projector projector) {
        super(source.getProjection());
        this.source = source;
        this.cellSize = cellSizeDp;
        this.minClusterSize = minClusterSize;
        this.projector = projector;
    }

    /**
     * Keeps its centroid equal to the mean position of its members, updated as each member joins.
     */
    private class ClusterGroup {
        List<Drawable> members;
        GroundPoint centroid;

        ClusterGroup(Drawable d) {
            this.members = new ArrayList<Drawable>();
            this.members.add(d);
            this.centroid = GridClusterer.this.projector.resolveMarkerPosition(d);
        }

        /**
         * Turns the old mean back into a sum by multiplying by the old count, adds the new point
         * and divides by the new count: centroid (2,0) with 2 members plus point (5,3) gives sums
         * (9,3) and centroid (3,1). The multiply must happen before members.add, or the count is
         * one too high.
         */
        void add(Drawable d) {
            GroundPoint p = GridClusterer.this.projector.resolveMarkerPosition(d);

            double mx = this.centroid.x * this.members.size();
            double my = this.centroid.y * this.members.size();
            mx += p.x;
            my += p.y;

            this.members.add(d);
            this.centroid =
                    new GroundPoint(mx / this.members.size(), my / this.members.size());
        }
    }

    private Collection clusterPoints(Collection allPoints, double clusterRadius, Bounds actualBounds) {
        ArrayList clusterGroups = new ArrayList();
        // Polls lower z order first, so lower drawables seed groups. The capacity is size + 1
        // because PriorityQueue rejects a capacity below 1, which an empty input would otherwise
        // give.
        PriorityQueue pointQueue = new PriorityQueue(
                allPoints.size() + 1,
                new Comparator() {
                    public int compareDrawables(Drawable d1, Drawable d2) {
                        // Orders by z order, then by hashCode, so the order can vary from run to run.
                        if (d1.getZOrder() != d2.getZOrder()) {
                            return d1.getZOrder() < d2.getZOrder() ? -1 : 1;
                        } else {
                            return Integer.compare(d1.hashCode(), d2.hashCode());
                        }
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return this.compareDrawables((Drawable)o1, (Drawable)o2);
                    }
                });
        pointQueue.addAll(allPoints);
        // Scratch point reused for each offset instead of allocating one per comparison.
        MutablePoint3 workSpace = new MutablePoint3();

        // Each point joins the first group whose centroid lies within clusterRadius
        nextPoint:
        while(!pointQueue.isEmpty()) {
            Drawable point = (Drawable)pointQueue.poll();
            GroundPoint mercator = this.projector.resolveMarkerPosition(point);

            for(Iterator groupIter = clusterGroups.iterator(); groupIter.hasNext();) {
                ClusterGroup group = (ClusterGroup)groupIter.next();
                workSpace.set(mercator.x - group.centroid.x, mercator.y - group.centroid.y);
                double dx = workSpace.x;
                double dy = workSpace.y;
                // Squared distances avoid a square root; a point exactly clusterRadius away still
                // joins. Each join moves the centroid, so later points are tested against the
                // updated mean.
                if (dx * dx + dy * dy <= clusterRadius * clusterRadius) {
                    group.add(point);
                    continue nextPoint;
                }
            }

            // No existing group was close enough, so the point seeds a new group centred on
            // itself.
            ClusterGroup newClusterGroup = new ClusterGroup(point);
            clusterGroups.add(newClusterGroup);
        }

        ArrayList allClusteredPoints = new ArrayList();

        // Groups with any member outside actualBounds are left out entirely
        nextGroup:
        for(Iterator groupIterator = clusterGroups.iterator(); groupIterator.hasNext();) {
            ClusterGroup group = (ClusterGroup)groupIterator.next();

            for(Iterator memberIterator = group.members.iterator(); memberIterator.hasNext();) {
                Drawable clusterMember = (Drawable)memberIterator.next();
                GroundPoint bounded = this.projector.resolveMarkerPosition(clusterMember);
                if (!actualBounds.contains(bounded)) {
                    continue nextGroup;
                }
            }

            // With minClusterSize 3, a group of 2 is returned as two drawables and a group of 3 as
            // one marker at its centroid.
            if (group.members.size() >= this.minClusterSize) {
                allClusteredPoints.add(this.projector.createClusterMarker(group.members, group.centroid));
                continue;
            }
            allClusteredPoints.addAll(group.members);
        }
        return allClusteredPoints;
    }

    /**
     * Grows each side by bufferSize, then clips it to clampBounds so the result never extends past
     * the projection.
     */
    private Bounds expandBounds(Bounds bounds, double bufferSize, Bounds clampBounds) {
        double left = Math.max(bounds.minX - bufferSize, clampBounds.minX);
        double right = Math.min(bounds.maxX + bufferSize, clampBounds.maxX);
        double top = Math.max(bounds.minY - bufferSize, clampBounds.minY);
        double bottom = Math.min(bounds.maxY + bufferSize, clampBounds.maxY);
        return new Bounds(left, right, top, bottom);
    }

    @Override
    public Collection query(RenderContext tileQuery) {
        // Zoom is truncated toward zero, so 3.9 is treated as 3 and the radius halves only at
        // whole zoom steps.
        int zoom = (int) tileQuery.frame.zoom;

        Bounds bounds = tileQuery.bounds;

        Bounds clamp = this.source.getProjection().getBounds();
        double clampScale = Math.max(clamp.maxX - clamp.minX, clamp.maxY - clamp.minY);
        double clusterRadius = this.cellSize * clampScale / ((1 << zoom) * 0.5);
        // Fetches with twice the radius so groups at the edge can gather neighbours outside the
        // view. Output is then limited to one radius, which drops groups that reach too far
        // outward.
        Bounds sourceBounds = this.expandBounds(bounds, 2.0 * clusterRadius, clamp);

        RenderContext sourceQuery = new RenderContext(sourceBounds, tileQuery.frame, tileQuery.coordinates);
        Collection unboundedPoints = this.source.query(sourceQuery);

        Bounds actualBounds = this.expandBounds(bounds, 1.0 * clusterRadius, clamp);
        return this.clusterPoints(unboundedPoints, clusterRadius, actualBounds);
    }
}
