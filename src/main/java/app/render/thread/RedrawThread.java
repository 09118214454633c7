/*
 * Runs a low-priority background loop that refreshes route layers after delays. Callers schedule
 * layers with a due time, and the loop takes every request that is due. It then snapshots the
 * host's aspect ratio, frame and projection under the host lock, works out the ground region the
 * frustum covers, updates each visible layer overlapping it and asks the host to redraw. With
 * nothing due, it waits until the nearest due time or a notify. The thread starts in its
 * constructor but accepts requests only after ensureStarted; requestStop ends the loop, and
 * waitForStop joins it and drops the host and renderer.
 */
package app.render.thread;

import app.gl.MatrixMath;
import app.map.render.MapView;
import globe.MapModel;
import gfx.Renderer;
import app.markers.RouteLayer;
import geometry.Bounds;
import core.Frame;
import core.MapConfig;
import core.Point3;
import geometry.RenderContext;
import core.Vector3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RedrawThread extends Thread {
    private float aspectRatio;
    private Frame frame;
    private MapModel model;
    /**
     * Both flags are volatile and are also written under the instance lock, which the notify calls
     * need.
     */
    private volatile boolean acceptingRequests;
    private volatile boolean finished;

    /**
     * Cache for computeRegion: the last sampled ground points and the region built from them,
     * reset when the projection model changes.
     */
    private List lastSamples = new ArrayList();
    private Bounds lastRegion = new Bounds(0, 0, 0, 0);
    /**
     * Pending requests, guarded by this object's monitor; schedule's merge keeps at most one entry
     * per layer.
     */
    private List requests = new LinkedList();

    private MapView host;
    private Renderer listener;

    private static class PendingRequest {
        final RouteLayer target;
        /**
         * Mutable so a repeat schedule can pull the due time earlier.
         */
        long dueTime;

        PendingRequest(RouteLayer layer, long when) {
            target = layer;
            dueTime = when;
        }
    }

    public RedrawThread(MapView host, MapConfig config) {
        this.host = host;
        listener = config.renderer;
        setPriority(Thread.MIN_PRIORITY);
        // host and listener are assigned before start, and the loop first finds an empty queue and
        // waits.
        start();
    }

    private Bounds computeRegion() {
        double[] invMatrix = new double[16];
        // Inverting the frustum maps clip-space corners back into model space.
        MatrixMath.invert(invMatrix, 0, frame.frustum, 0);

        List sampledPoints = new ArrayList(12);
        double[] scratch = new double[8];

        // Intersect the 12 edges of the slightly enlarged clip-space cube with the model.
        for (int edge = 0; edge < 12; ++edge) {
            // Edges 0-3 run along axis 0, 4-7 along axis 1 and 8-11 along axis 2. mask places edge
            // bits 0 and 1 on the two other axes, and farMask adds the axis the edge runs along.
            // Example: edge 5 has axis 1, mask 1 and farMask 3, so it runs from (-1.1, 1.1, 1) to
            // (-1.1, -1.1, 1).
            int axis = edge >> 2 & 3;
            int bitShift = 4 - axis >> 2;
            int mask = (edge & 1) << bitShift | (edge & 2) << (5 - axis >> 2);
            int farMask = mask | 1 << axis;

            // x and y reach 1.1 to sample a margin beyond the screen edges, while z stays at the
            // clip planes of plus and minus 1.
            scratch[4] = (mask & 1) == 0 ? 1.1F : -1.1F;
            scratch[5] = (mask & 2) == 0 ? 1.1F : -1.1F;
            scratch[6] = (mask & 4) == 0 ? 1.0F : -1.0F;
            scratch[7] = 1.0F;
            MatrixMath.multiplyTransposedVector(scratch, 0, invMatrix, 0, scratch, 4);
            // Dividing by w finishes the unprojection.
            Point3 nearPoint = new Point3(scratch[0] / scratch[3], scratch[1] / scratch[3], scratch[2] / scratch[3]);

            scratch[4] = (farMask & 1) == 0 ? 1.1F : -1.1F;
            scratch[5] = (farMask & 2) == 0 ? 1.1F : -1.1F;
            scratch[6] = (farMask & 4) == 0 ? 1.0F : -1.0F;
            scratch[7] = 1.0F;
            MatrixMath.multiplyTransposedVector(scratch, 0, invMatrix, 0, scratch, 4);
            Point3 farPoint = new Point3(scratch[0] / scratch[3], scratch[1] / scratch[3], scratch[2] / scratch[3]);

            Vector3 direction = new Vector3(nearPoint, farPoint);
            // Only intersections with a parameter from 0 to 1 become samples.
            for (double hitT : model.intersectRay(nearPoint, direction, true)) {
                if (!(hitT < 0) && !(hitT > 1)) {
                    sampledPoints.add(new Point3(nearPoint.x + direction.x * hitT, nearPoint.y + direction.y * hitT, nearPoint.z + direction.z * hitT));
                }
            }
        }

        // Relies on Point3 equality; an unchanged view reuses the cached bounds without calling
        // boundsOf.
        if (sampledPoints.equals(lastSamples)) {
            return lastRegion;
        }

        Bounds computed = model.boundsOf((Point3[]) sampledPoints.toArray(new Point3[sampledPoints.size()]));
        lastRegion = computed;
        lastSamples = sampledPoints;
        return computed;
    }

    private void applyRequests(List batch) {
        Bounds bounds = computeRegion();
        // One context, built from the region and the current frame, is shared by every layer in
        // the batch.
        RenderContext context = new RenderContext(bounds, frame, model.getProjector());
        for (Iterator it = batch.iterator(); it.hasNext(); ) {
            RouteLayer layer = (RouteLayer) it.next();
            // Hidden layers and layers outside the region are skipped, but their requests are
            // consumed anyway.
            if (layer.isVisible() && layer.intersects(bounds)) {
                layer.update(context);
            }
        }
    }

    private boolean refreshState() {
        MapModel prev = model;
        // The host is locked only while the three values are read, so the reads happen inside one
        // locked span.
        host.setLocked(true);
        try {
            aspectRatio = host.getAspectRatio();
            frame = host.getViewState();
            model = host.getProjection();
        } finally {
            host.setLocked(false);
        }

        // A new model clears the sample cache, so a region from the old model is never reused.
        if (model != prev) {
            lastSamples = new ArrayList();
            lastRegion = new Bounds(0, 0, 0, 0);
        }
        // An aspect ratio of zero means skip this batch; run drops the taken requests in that case.
        return aspectRatio != 0;
    }

    /**
     * Requests are ignored until ensureStarted is called. A repeat request for the same layer
     * merges into one entry and keeps the earlier due time.
     */
    public void schedule(RouteLayer layer, int delayMs) {
        // The due time is absolute wall-clock milliseconds, matching run's clock.
        long scheduledAt = System.currentTimeMillis() + delayMs;
        synchronized (this) {
            if (acceptingRequests) {
                boolean merged = false;
                for (Iterator it = requests.iterator(); it.hasNext(); ) {
                    PendingRequest existing = (PendingRequest) it.next();
                    if (existing.target == layer) {
                        existing.dueTime = Math.min(existing.dueTime, scheduledAt);
                        merged = true;
                        break;
                    }
                }
                if (!merged) {
                    requests.add(new PendingRequest(layer, scheduledAt));
                }
                // notify wakes run so it rescans the queue and recomputes its wait.
                notify();
            }
        }
    }

    public void requestStop() {
        synchronized (this) {
            // Pending requests stay queued; the loop checks finished at the top and again before
            // waiting.
            finished = true;
            notify();
        }
    }

    public boolean isIdle() {
        synchronized (this) {
            // A batch already taken by run no longer counts, so this can report idle while layers
            // are still being updated.
            return requests.isEmpty();
        }
    }

    public void waitForStop() {
        try {
            join();
        } catch (InterruptedException ignored) {
            // On interrupt the host and renderer references are kept.
            return;
        }
        host = null;
        listener = null;
    }

    public void ensureStarted() {
        synchronized (this) {
            // Requests scheduled before this point were discarded, not held.
            acceptingRequests = true;
            notify();
        }
    }

    @Override
    public void run() {
        List batch = new ArrayList();

        while (!finished) {
            long now = System.currentTimeMillis();
            batch.clear();

            long nextDeadline = Long.MAX_VALUE;
            synchronized (this) {
                Iterator it = requests.iterator();
                while (it.hasNext()) {
                    PendingRequest request = (PendingRequest) it.next();
                    long due = request.dueTime;
                    // One millisecond of slack treats a request due just ahead of now as ready.
                    // Example: at now 1000, due 1001 is taken and due 1500 sets nextDeadline to
                    // 500.
                    if (due <= now + 1) {
                        batch.add(request.target);
                        it.remove();
                    } else {
                        nextDeadline = Math.min(nextDeadline, due - now);
                    }
                }
            }

            if (!batch.isEmpty()) {
                // A zero aspect ratio skips prepare, update and redraw, and the requests taken from
                // the queue are lost.
                if (!refreshState()) continue;
                // The renderer sees the whole batch before any layer updates.
                listener.prepare(batch);
                applyRequests(batch);
                host.scheduleRedraw();
                // After a batch the loop rescans at once, without waiting, to catch requests that
                // came due meanwhile.
                continue;
            }

            synchronized (this) {
                try {
                    if (finished) break;
                    // No pending deadline: wait until notified.
                    if (nextDeadline == Long.MAX_VALUE) {
                        // wait(0) waits until notified, so an empty queue sleeps until schedule,
                        // ensureStarted or requestStop.
                        nextDeadline = 0;
                    }
                    wait(nextDeadline);
                } catch (InterruptedException ignored) {

                }
            }
        }
    }
}
