/*
 * Animates map camera values by interpolating from the view's current state to a requested target
 * and pushing each intermediate value back to the view. animate and enqueueMove build an Animation
 * from the live view, drop any queued animation of the same kind, and append the new one. step
 * computes each animation's progress through an accelerate-decelerate curve, applies it and asks
 * for another redraw while anything is queued. runAll jumps every queued animation to its end, and
 * cancelType drops matching ones where they stand. All list access goes through the list's own
 * monitor, but the view itself is read and written outside it.
 */
package app.animation;

import app.gl.PolygonUtils;
import app.map.render.MapView;
import coords.CoordinateSystem;
import core.Point3;
import app.log.Logger;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class AnimationQueue {
    /**
     * Holds queued Animation objects; each method that touches it locks on the list itself.
     */
    private final List animations = new LinkedList();
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final MapView view;

    /**
     * One tween of a single view property: types 0 and 1 move the target point, 2 the heading, 3
     * the zoom and 4 the tilt. Scalar types use fromValue and toValue and leave the points null,
     * while point types do the reverse.
     */
    private class Animation {
        public final int type;
        public final long startTime;
        public long endTime;
        public final float fromValue;
        public final float toValue;
        public final Point3 fromPoint;
        public final Point3 toPoint;

        public Animation(int kind, int durationMs, float target) {
            type = kind;
            float origin;
            switch (kind) {
                case 2:
                    origin = view.getHeading();
                    // Both ends are normalized into [0, 360), with negatives handled by the added
                    // 360. Origin then moves by a full turn when the ends are more than half a
                    // turn apart, so the tween spans at most 180 degrees. Example: heading 350 to
                    // target 10 gives a gap of 340, so origin becomes -10 and the heading runs
                    // from -10 to 10.
                    origin = ((origin % 360) + 360) % 360;
                    target = ((target % 360) + 360) % 360;
                    // Rotate the short way around.
                    if (Math.abs(target - origin) > 180) {
                        if (target > origin)
                            origin += 360;
                        else
                            origin -= 360;
                    }
                    break;
                case 3:
                    origin = view.getZoomLevel();
                    break;
                case 4:
                    origin = view.getPitch();
                    break;
                default:
                    // Unknown kinds are logged and tween from 0 to the given target rather than
                    // failing.
                    Logger.log("AnimationQueue: unsupported animation type " + kind);
                    origin = 0;
                    break;
            }
            // startTime uses the wall clock, the same clock step compares against.
            startTime = System.currentTimeMillis();
            endTime = startTime + durationMs;
            fromValue = origin;
            toValue = target;
            fromPoint = null;
            toPoint = null;
        }

        public Animation(int kind, int durationMs, Point3 dest) {
            Point3 origin;
            switch (kind) {
                case 0:
                case 1:
                    origin = view.getTarget();
                    break;
                default:
                    Logger.log("AnimationQueue: unsupported animation type " + kind);
                    // For unknown kinds the start equals the destination, so the move has zero
                    // length.
                    origin = dest;
                    break;
            }
            type = kind;
            startTime = System.currentTimeMillis();
            endTime = startTime + durationMs;
            fromValue = 0;
            toValue = 0;
            fromPoint = origin;
            toPoint = dest;
        }

        public void apply(float interpolationT) {
            switch (type) {
                case 0:
                case 1:
                    Point3 current = pointAt(interpolationT);
                    // Both point types set the target; only the boolean passed on tells type 0
                    // from type 1.
                    view.setTarget(current.x, current.y, current.z, type == 0);
                    break;
                case 2:
                    view.setHeading(valueAt(interpolationT));
                    break;
                case 3:
                    view.setZoom(valueAt(interpolationT));
                    break;
                case 4:
                    view.setTilt(valueAt(interpolationT));
                    break;
            }
        }

        public Point3 pointAt(float t) {
            // The path shape comes from the current projection's projector, which returns the
            // offset from fromPoint toward toPoint at fraction t; that offset is then applied to
            // fromPoint.
            double[] delta = view.getProjection().getProjector().translation(fromPoint, toPoint, t);
            return PolygonUtils.transformPoint(fromPoint, delta);
        }

        public float valueAt(float t) {
            // Linear blend; easing is already folded into t by step, so an eased t of 0.5 from 4
            // to 10 yields 7.
            return fromValue + (toValue - fromValue) * t;
        }

        public void setDuration(int durationMs) {
            // The end time is reset from the start time, not added to the current end.
            endTime = startTime + durationMs;
        }
    }

    public AnimationQueue(MapView mapView) {
        view = mapView;
    }

    // Types 0 and 1 both move the center and replace each other.
    private boolean sameKind(int a, int b) {
        if (a == b) return true;
        if ((a == 0 || a == 1)
                && (b == 0 || b == 1))
            return true;
        return false;
    }

    public void animate(int kind, int durationMs, float target) {
        // The candidate is built first, capturing the view's current value as its start, so a
        // replacement continues from wherever the old animation left the view.
        Animation candidate = new Animation(kind, durationMs, target);
        synchronized (animations) {
            ListIterator iter = animations.listIterator();
            while (iter.hasNext()) {
                Animation existing = (Animation) iter.next();
                if (sameKind(kind, existing.type)) {
                    float candTarget = candidate.toValue;
                    float candStart = candidate.fromValue;
                    // speed and mergedSpan come from the same candidate span, so newDuration lands
                    // near durationMs and is then clamped to 1..2*durationMs. A zero span gives
                    // 0/0 = NaN, which casts to 0 and clamps to 1 ms; a zero durationMs also ends
                    // at 1 ms.
                    float speed = (candTarget - candStart) / durationMs;
                    float mergedSpan = candTarget - candStart;
                    int newDuration = (int) (mergedSpan / speed);
                    candidate.setDuration(Math.max(1, Math.min(durationMs * 2, newDuration)));
                    // Each queued animation of the same kind is dropped, not applied, so its
                    // property keeps whatever value the last step gave it.
                    iter.remove();
                }
            }
            animations.add(candidate);
        }
        view.scheduleRedraw();
    }

    public void enqueueMove(int kind, int durationMs, Point3 dest) {
        // The projector is fetched once and used for both distances.
        CoordinateSystem space = view.getProjection().getProjector();
        Animation candidate = new Animation(kind, durationMs, dest);
        synchronized (animations) {
            ListIterator iter = animations.listIterator();
            while (iter.hasNext()) {
                Animation existing = (Animation) iter.next();
                if (sameKind(kind, existing.type)) {
                    // For point kinds toPoint is dest, so candLength and mergedLength are the same
                    // distance. newDuration therefore again lands near durationMs before the
                    // clamp. A zero-length move, including any unknown kind, gives NaN and ends up
                    // at 1 ms.
                    float candLength = (float) space.distance(candidate.fromPoint, candidate.toPoint);
                    float speed = candLength / durationMs;
                    float mergedLength = (float) space.distance(candidate.fromPoint, dest);
                    int newDuration = (int) (mergedLength / speed);
                    candidate.setDuration(Math.max(1, Math.min(durationMs * 2, newDuration)));
                    iter.remove();
                }
            }
            animations.add(candidate);
        }
        view.scheduleRedraw();
    }

    public void runAll() {
        // The list is copied and cleared under the lock, and each animation is then applied at t =
        // 1 outside it. View setters therefore run without holding the list. Unlike step, this
        // neither uses the interpolator nor schedules a redraw.
        List snapshot;
        synchronized (animations) {
            snapshot = new LinkedList(animations);
            animations.clear();
        }
        for (Iterator it = snapshot.iterator(); it.hasNext(); ) {
            Animation a = (Animation) it.next();
            a.apply(1.0F);
        }
    }

    public void cancelType(int kind) {
        synchronized (animations) {
            // Matching animations are removed without a final apply, leaving the view mid-tween;
            // kind 0 also cancels kind 1 and the reverse.
            ListIterator iter = animations.listIterator();
            while (iter.hasNext()) {
                Animation existing = (Animation) iter.next();
                if (sameKind(kind, existing.type))
                    iter.remove();
            }
        }
    }

    public void step() {
        long now = System.currentTimeMillis();
        List active;
        synchronized (animations) {
            // Returning here on an empty list skips scheduleRedraw, so this class stops requesting
            // redraws once every animation has finished.
            if (animations.isEmpty()) return;
            // The copy is taken before expired entries are removed, so an animation past its end
            // still gets one last apply below, at t clamped to 1, and finishes exactly at its
            // target.
            active = new LinkedList(animations);
            ListIterator iter = animations.listIterator();
            while (iter.hasNext()) {
                Animation a = (Animation) iter.next();
                if (now > a.endTime) {
                    iter.remove();
                }
            }
        }
        for (int i = 0; i < active.size(); ++i) {
            Animation a = (Animation) active.get(i);
            // A zero duration goes straight to the end, with no division by zero.
            float t = a.endTime > a.startTime ? (float) (now - a.startTime) / (a.endTime - a.startTime) : 1;
            a.apply(interpolator.getInterpolation(Math.min(1, t)));
        }
        view.scheduleRedraw();
    }
}
