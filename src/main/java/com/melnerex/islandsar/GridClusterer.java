package com.melnerex.islandsar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import u1.f_2;
import u1.g_2;
import u1.h_2;

/**
 * Merges drawables whose projected points lie within a radius set by zoom into cluster drawables,
 * for each tile query.
 */
class GridClusterer extends P1.a_2 {
    private P1.d_2 source;
    private float cellSize;
    private int minClusterSize;
    private Projector projector;

    interface Projector {
        h_2 project(w1.c_2 d);
        w1.c_2 mergeCluster(List<w1.c_2> drawables, h_2 centroid);
    }

    GridClusterer(P1.d_2 source,
                  float cellSızeDp, int minClusterSize, Projector projector) {
        super(source.a());
        this.source = source;
        this.cellSize = cellSızeDp;
        this.minClusterSize = minClusterSize;
        this.projector = projector;
    }

    private class ClusterGroup {
        List<w1.c_2> members;
        h_2 centroid;

        ClusterGroup(w1.c_2 d) {
            this.members = new ArrayList<w1.c_2>();
            this.members.add(d);
            this.centroid = GridClusterer.this.projector.project(d);
        }

        void add(w1.c_2 d) {
            h_2 p = GridClusterer.this.projector.project(d);

            // Recovers the coordinate sum from the mean times the count, adds the new point, and
            // divides again. For example, a mean of 2 over 3 points plus a point at 6 gives
            // (6+6)/4 = 3.
            double mx = this.centroid.a * (double) this.members.size();
            double my = this.centroid.b * (double) this.members.size();
            mx += p.a;
            my += p.b;

            this.members.add(d);
            this.centroid =
                    new h_2(mx / this.members.size(), my / this.members.size());
        }
    }

    private Collection clusterPoints(Collection allPoints, double clusterRadius, g_2 actualBounds) {
        ArrayList clusterGroups = new ArrayList();
        PriorityQueue pointQueue = new PriorityQueue(
                allPoints.size() + 1,
                new Comparator() {
                    public int compareDrawables(w1.c_2 d1, w1.c_2 d2) {
                        // Orders by h(), then by hashCode, so the order can vary from run to run.
                        // The subtraction can overflow for hash codes far apart.
                        if (d1.h() != d2.h()) {
                            return d1.h() < d2.h() ? -1 : 1;
                        } else {
                            return d1.hashCode() - d2.hashCode();
                        }
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return this.compareDrawables((w1.c_2)o1, (w1.c_2)o2);
                    }
                });
        pointQueue.addAll(allPoints);
        u1.m_2 workSpace = new u1.m_2();

        // Each point joins the first group whose centroid lies within clusterRadius
        nextPoint:
        while(!pointQueue.isEmpty()) {
            w1.c_2 point = (w1.c_2)pointQueue.poll();
            h_2 mercator = this.projector.project(point);

            for(Iterator groupIter = clusterGroups.iterator(); groupIter.hasNext();) {
                ClusterGroup group = (ClusterGroup)groupIter.next();
                workSpace.a(mercator.a - group.centroid.a, mercator.b - group.centroid.b);
                double dx = workSpace.a;
                double dy = workSpace.b;
                // Compares squared distances to avoid a square root. A point joins the first
                // matching group in list order, not the nearest one.
                if (dx * dx + dy * dy <= clusterRadius * clusterRadius) {
                    group.add(point);
                    continue nextPoint;
                }
            }

            ClusterGroup newClusterGroup = new ClusterGroup(point);
            clusterGroups.add(newClusterGroup);
        }

        ArrayList allClusteredPoints = new ArrayList();

        // Groups with any member outside actualBounds are left out entirely
        nextGroup:
        for(Iterator groupIterator = clusterGroups.iterator(); groupIterator.hasNext();) {
            ClusterGroup group = (ClusterGroup)groupIterator.next();

            for(Iterator memberIterator = group.members.iterator(); memberIterator.hasNext();) {
                w1.c_2 clusterMember = (w1.c_2)memberIterator.next();
                h_2 bounded = this.projector.project(clusterMember);
                // A group with any member outside actualBounds is dropped whole. This tile then
                // leaves it to the neighbouring tile whose bounds hold it.
                if (!actualBounds.b(bounded)) {
                    continue nextGroup;
                }
            }

            // Smaller groups are returned as their separate drawables rather than merged.
            if (group.members.size() >= this.minClusterSize) {
                allClusteredPoints.add(this.projector.mergeCluster(group.members, group.centroid));
                continue;
            }
            allClusteredPoints.addAll(group.members);
        }
        return allClusteredPoints;
    }

    private g_2 expandBounds(g_2 bounds, double bufferSize, u1.a_2 clampBounds) {
        // Bounds grow by bufferSize on each side but never pass the clamp rectangle.
        double left = Math.max(bounds.a - bufferSize, clampBounds.a);
        double right = Math.min(bounds.c + bufferSize, clampBounds.b);
        double top = Math.max(bounds.b - bufferSize, clampBounds.d);
        double bottom = Math.min(bounds.d + bufferSize, clampBounds.c);
        return new g_2(left, right, top, bottom);
    }

    @Override
    public Collection c(f_2 tileQuery) {
        int zoom = tileQuery.b;

        g_2 bounds = b.a(tileQuery.a);

        u1.a_2 clamp = this.source.a().f();
        double clampScale = Math.max(clamp.b(), clamp.a());
        // The radius halves with each zoom level. For example, cellSize 40 with clampScale 1 gives
        // 40/(2^10·0.5) ≈ 0.078 at zoom 10.
        double clusterRadius = (double)this.cellSize * clampScale / ((1 << zoom) * 0.5);
        // Fetches points from two radii beyond the tile so that groups crossing the edge see all
        // their members.
        g_2 sourceBounds = this.expandBounds(bounds, 2.0 * clusterRadius, clamp);

        f_2 sourceQuery = new f_2(sourceBounds, tileQuery.c, tileQuery.d);
        Collection unboundedPoints = this.source.c(sourceQuery);

        // Keeps only groups fully within one radius of the tile.
        g_2 actualBounds = this.expandBounds(bounds, 1.0 * clusterRadius, clamp);
        return this.clusterPoints(unboundedPoints, clusterRadius, actualBounds);
    }
}
