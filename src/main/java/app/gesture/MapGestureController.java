package app.gesture;

import app.map.render.MapView;
import globe.MapModel;
import coords.CoordinateSystem;
import app.anim.Panner;

import androidx.core.math.MathUtils;
import app.gl.MatrixMath;
import app.gl.PolygonUtils;

import android.view.MotionEvent;

import core.MapConfig;
import app.core.ViewConstraints;
import core.MutablePoint3;
import core.RenderSettings;
import core.Point3;
import app.core.ZoomLimits;
import core.Vector3;

/** Receives the user's touch events and turns them into view changes: panning,
 * tilting, rotating and zooming with one or two pointers.
 * The single-pointer panning with animation is delegated to the {@code Panner}. */
public class MapGestureController implements GestureHandler {

	/** The map painting component whose view is changed */
	private final MapView host;

	/** A reference to the model of the map, used for any coordinate transformation */
	private MapModel model;

	/** A reference to the {@code CoordinateSystem} object used by the model. */
	private CoordinateSystem coords;

	/** The view settings for the limit of the view transformation */
	private ViewConstraints settings;

	/** The general settings used */
	private RenderSettings config;

	/** Mode: panning the view with one pointer. */
	private static final int DOWN = 0;
	/** Mode: two pointers down, the gesture is not yet classified. */
	private static final int TWO_POINTERS = 1;
	/** Specifies the map mode for tilting the view. */
	private static final int TILT = 2;
	/** Specifies the map mode for rotation. */
	private static final int ROTATE_MATRIX = 3;
	/** Specifies the map mode for zooming the view. */
	private static final int ZOOM_MATRIX = 4;
	/** Specifies the map mode for rotating and zooming the view. */
	private static final int ROTATE_ZOOM_MATRIX = 5;
	/** Specifies the custom panner mode. */
	private static final int PANNER = 6;

	/** The last screen coordinates of the first pointer. */
	private MutablePoint3 startTouch = new MutablePoint3();
	/** The last screen coordinates of the second pointer. */
	private MutablePoint3 endTouch = new MutablePoint3();
	/** The last vector between the two pointers */
	private MutablePoint3 lastDelta = new MutablePoint3();
	/** The accumulated drag of the first pointer: x, y and travelled length */
	private MutablePoint3 dragOne = new MutablePoint3();
	/** The accumulated drag of the second pointer: x, y and travelled length */
	private MutablePoint3 dragTwo = new MutablePoint3();
	/** The current map mode */
	private int mode = PANNER;
	/** True while the current single touch may still be a tap */
	private boolean tapPending = false;

	/**
	 * The world point under the first pointer at the previous event.
	 * Paired with the current one to compute the incremental transformation.
	 */
	private Point3 startPoint;

	/**
	 * The world point under the second pointer at the previous event.
	 * Paired with the current one to compute the incremental transformation.
	 */
	private Point3 endPoint;

	/**
	 * The world point under the middle of the two pointers when rotation or zoom started;
	 * used as the centre of rotation and zoom.
	 */
	private Point3 midPoint;

	/**
	 * The {@code Panner} object used for animating a transformed pan. */
	public Panner panner;

	public MapGestureController(MapView host, MapConfig mapConfig) {
		this.host = host;
		model = host.getProjection();
		coords = model.getProjector();
		settings = mapConfig.viewConstraints;
		config = mapConfig.renderSettings;
		panner = new Panner(this, config);
	}


	/* GENERAL NAVIGATION SUPPORT */

	/** Compares the second vector with the first: the sine of the angle between them,
	 * divided by how much the projection of the second on the first differs in length from the first.
	 * @param da0 first difference, x coords
	 * @param da1 first difference, y coords
	 * @param db0 second difference, x coords
	 * @param db1 second difference, y coords
	 * @return the turn ratio, or 1 if either vector is zero */
	private float computeTurnRatio(double da0, double da1, double db0, double db1) {
		// A zero vector has no direction, so the neutral value 1 is returned instead of dividing
		// by zero below.
		if ((da0 == 0D && da1 == 0D) || (db0 == 0D && db1 == 0D)) return 1F;
		// m is the length of the projection of b onto a, taken relative to a's length. For
		// example, a = (2, 0) and b = (3, 0) gives 6 / 4 = 1.5.
		double dot = Math.abs(da0 * db0 + da1 * db1);
		double invD = Math.abs(da0 * da0 + da1 * da1);
		double m = dot / invD;
		double cross = Math.abs(da0 * db1 - da1 * db0);
		cross /= Math.sqrt(da0 * da0 + da1 * da1);
		cross /= Math.sqrt(db0 * db0 + db1 * db1);
		// The sine of the angle is divided by how far m strays from 1 in either direction: max(1/m
		// - 1, m - 1). If the vectors are collinear with m = 1.5, the divisor is 0.5 and the
		// result is 0. If m is exactly 1, the divisor is 0 and the result is NaN or infinity. If b
		// is perpendicular to a, m = 0 and the divisor is infinite.
		cross /= Math.max(1D / m - 1D, m - 1d);
		return (float) cross;
	}

	/**
	 * Returns the rotation matrix around the point for the angle specified */
	private double[] getRotationMatrixAt(Point3 p, float angle) {
		// The pivot comes from the model's rotation centre for p, but the axis is the surface
		// normal at p itself.
		Point3 c = model.getRotationCentre(p);
		double[] tn = new double[16];
		MatrixMath.setTranslate(tn, -c.x, -c.y, -c.z);
		Vector3 up = coords.normalAt(p);
		double[] ma = new double[16];
		MatrixMath.setRotate(ma, up.x, up.y, up.z, angle); // rotate to align
		// now multiply the rotation and translation by concatenation
		double[] lm = new double[16];
		// The product applies the translation first and then the rotation. Adding c back into the
		// translation column completes "move to origin, rotate, move back" as one matrix.
		MatrixMath.multiplyMatrices(lm,0, ma,0, tn,0);
		lm[12] += c.x;
		lm[13] += c.y;
		lm[14] += c.z;
		return lm;
	}

	/**
	 * Returns the rotation matrix around the point and the axis specified for the angle specified.
	 * The axis will be normalized; a zero axis gives the identity. */
	private double[] getRotationMatrix(Point3 p, Vector3 v, float angle) {
		// Without this length check, dividing by zero would give NaN axis components. For example,
		// tilting with a view direction parallel to the up vector makes the cross product zero.
		final double n = v.length();
		if (n == 0D) {
			double[] i = new double[16];
			MatrixMath.setIdentity(i, 0);
			return i;
		}
		double[] tn = new double[16];
		MatrixMath.setTranslate(tn, -p.x, -p.y, -p.z);
		double[] ma = new double[16];
		MatrixMath.setRotate(ma, v.x / n, v.y / n, v.z / n, angle);
		// now multiply the rotation and translation by concatenation
		double[] lm = new double[16];
		MatrixMath.multiplyMatrices(lm,0, ma,0, tn,0);
		lm[12] += p.x;
		lm[13] += p.y;
		lm[14] += p.z;
		return lm;
	}

	/**Returns a transformation matrix that interpolate the transformation from the two points specified.
	 * @param a the initial point
	 * @param b the final point
	 * @param u the scale of the transformation, where 0 means no transformation and 1 means a whole one */
	private double[] getInterpolatedMatrix(Point3 a, Point3 b, double u) {
		return coords.translation(a, b, u);
	}

	/** Returns the x coordinate of the pointer with specified index. */
	private static float pointerX(MotionEvent event, int index) {
		return event.getX(Math.min(index, event.getPointerCount() - 1));
	}

	/** Returns the y coordinate of the pointer with specified index. */
	private static float pointerY(MotionEvent event, int index) {
		return event.getY(Math.min(index, event.getPointerCount() - 1));
	}


	/** Change the view performing zooming and rotation together */
	private void handleZoomRotate(final float x1, final float y1, final float x2, final float y2) { // user rotated and zoomed the view
		// The lock is held only while position, centre and up are read, so that the three come
		// from the same camera state. finally makes sure it is always released, even if a getter
		// throws.
		host.setLocked(true);	// lock motion notification
		Point3 position, centre;
		Vector3 upside;
		float resolution;
		try {
			position = host.getEye();
			centre = host.getTarget();
			upside = host.getUpVector();
			// This reference distance is the base for the zoom limits below. Each zoom level
			// halves the allowed camera distance.
			resolution = host.getGroundResolution();
		} finally { host.setLocked(false); }
		// calculate the new position of the two touched points
		final Point3 a = pickPoint(x1, y1, 0.45f);
		final Point3 b = pickPoint(x2, y2, 0.45f);
		// Each move event first drags the world so the point now under the first pointer returns
		// to where it was on the previous event. Rotation and zoom are then applied relative to
		// that anchored point.
		if(a != null && b != null && startPoint != null && endPoint != null) {
			double[] atr = getInterpolatedMatrix(a, startPoint, 1D);	// get the matrix to align the touch coordinate with the selected point
			// apply transformation
			centre = PolygonUtils.transformPoint(centre, atr);
			position = PolygonUtils.transformPoint(position, atr);
			upside = PolygonUtils.transformVector(upside, atr);
			if(settings.isRotationEnabled()) {
				Vector3 da = new Vector3(a, b);	// the moved vector
				Vector3 db = new Vector3(startPoint, endPoint);	// the initial vector
				// product of the lengths, used to get the cosine between initial and final
				double cx = da.length() * db.length();
				if(cx > 0) {	// if possible
					Vector3 orientation = PolygonUtils.transformVector(new Vector3(0D, 0D, 1D), coords.localFrame(startPoint));
					// rotation : is positive if moving compared vector turn to the positive side compared versor
					Vector3 cross = Vector3.cross(da, db);
					// acos gives only the unsigned angle between the old and new pointer vectors.
					// The sign comes from which side of the local frame's z axis their cross
					// product falls. The clamp keeps rounding errors from pushing the cosine
					// outside [-1, 1], which would make acos return NaN. 57.29578 converts radians
					// to degrees.
					double angle = Math.acos(MathUtils.clamp((da.x * db.x + da.y * db.y + da.z * db.z) / cx, -1D, 1D)) * -Math.signum(Vector3.dot(orientation, cross));
					double[] rt = getRotationMatrixAt(startPoint, (float) angle * 57.29578F);
					// apply rotation
					centre = PolygonUtils.transformPoint(centre, rt);
					position = PolygonUtils.transformPoint(position, rt);
					upside = PolygonUtils.transformVector(upside, rt);
				}
			}
			// now the zoom, apply vector angle between touched point
			double an = coords.angleBetween(a, b);	//获取a和b上触摸点同轴的角度，来决定放大倍数
			double bn = coords.angleBetween(startPoint, endPoint);
			// the ratio is applied to the distance between the centre and the position
			double dn = (new Vector3(position.x - centre.x, position.y - centre.y, position.z - centre.z)).length();
			if(dn > 0D && an > 0d && bn > 0d) {
				// The zoom ratio is the old angular separation of the pointers over the new one.
				// Spreading the fingers to twice the angle halves the camera distance. The ratio
				// is then clamped so that dn * ratio stays between reference / 2^max and reference
				// / 2^min.
				double ratio = bn / an;
				ZoomLimits limits = settings.getZoomLimits();
				float scale = resolution / (float) Math.pow(2, limits.min);	// the largest allowed distance
				if(dn * ratio > scale) {
					ratio = scale / dn;
				} else {
					scale = resolution / (float) Math.pow(2, limits.max);
					// the smallest allowed distance
					if(dn * ratio < scale) ratio = scale / dn;
				}
				// move the centre towards the touched point, then scale the distance of the position
				double[] cmv = getInterpolatedMatrix(centre, startPoint, 1D - ratio);
				centre = PolygonUtils.transformPoint(centre, cmv);
				Point3 p2 = PolygonUtils.transformPoint(position, cmv);
				upside = PolygonUtils.transformVector(upside, cmv);
				position = new Point3(centre.x + (p2.x - centre.x) * ratio,
						centre.y + (p2.y - centre.y) * ratio,
						centre.z + (p2.z - centre.z) * ratio);
			}
			host.setCameraState(position.x, position.y, position.z, centre.x, centre.y, centre.z, upside.x, upside.y, upside.z, true, true, true);
		}

		// now set the new touch position for next time
		startPoint = pickPoint(x1, y1, 0.45f);
		endPoint = pickPoint(x2, y2, 0.45f);
	}

	/** Tracks the two pointers until the intended gesture (tilt, rotation, zoom or both) can be decided. */
	private void handleDualPointerMove(float x1, float y1, float x2, float y2) {
		// Pointers more than 360 screen units apart vertically skip classification entirely and go
		// straight to combined rotate and zoom. Otherwise the per-event drag of each pointer is
		// added to dragOne and dragTwo as x, y and path length in z.
		if(Math.abs(y1 - y2) > 360F) {	// pointers far apart vertically: rotate and zoom together
			mode = ROTATE_ZOOM_MATRIX;
		} else {
			// accumulate the drag of each pointer to decide the intended gesture
		double diffx = x1 - startTouch.x;
		double diffy = y1 - startTouch.y;
		double diffl = Math.sqrt(diffx * diffx + diffy * diffy);
		dragOne.set(dragOne.x + diffx, dragOne.y + diffy, dragOne.z + diffl);
		diffx = x2 - endTouch.x;
		diffy = y2 - endTouch.y;
		diffl = Math.sqrt(diffx * diffx + diffy * diffy);
		dragTwo.set(dragTwo.x + diffx, dragTwo.y + diffy, dragTwo.z + diffl);
		// decide only once either pointer travelled a little
		if(dragOne.z > 10D || dragTwo.z > 10D) {
			// if the pointers moved vertically in opposite directions, it's a rotation and/or zoom
			if(dragOne.y * dragTwo.y <= 0D) {
				mode = ROTATE_ZOOM_MATRIX;
			}
		}
		// the tilt threshold is higher than the zoom threshold
		if(mode == TWO_POINTERS && (dragOne.z > 30D || dragTwo.z > 30D)) {
			// must detect approximate not-vertical directions
			if(Math.abs((float) (dragOne.x / Math.sqrt(dragOne.x * dragOne.x + dragOne.y * dragOne.y))) > 0.707F) {
				mode = ROTATE_ZOOM_MATRIX;	// so 0.707 = near sin 45 deg.
			} else if(Math.abs((float) (dragTwo.x / Math.sqrt(dragTwo.x * dragTwo.x + dragTwo.y * dragTwo.y))) > 0.707F) {
				mode = ROTATE_ZOOM_MATRIX;
			} else mode = TILT;
		}
		}
		// Unless free gestures are enabled, the combined mode is narrowed to one of its parts.
		// With sensitivity 0 the threshold is 2^0 * 0.75 = 0.75, so a turn ratio above that means
		// rotation and anything else means zoom.
		if(mode == ROTATE_ZOOM_MATRIX && !config.isFreeGestureEnabled()) {
			// choose between rotation only and zoom only
			if(computeTurnRatio(startTouch.x - endTouch.x, startTouch.y - endTouch.y, x2 - x1, y2 - y1) > Math.pow(2D, config.getGestureSensitivity()) * 0.75D) mode = ROTATE_MATRIX;
			else mode = ZOOM_MATRIX;
		}
		// Entering rotate or zoom captures the world points and the current pointer vector, which
		// handleRotation and handleZoom compare against on the next move. For TILT the screen
		// positions keep being recorded, because handleTilt reads startTouch.y.
		switch(mode) {
			case ROTATE_MATRIX:
			case ZOOM_MATRIX:
				startPoint = pickPoint(x1, y1, 0.45f);
				endPoint = pickPoint(x2, y2, 0.45f);
				midPoint = pickPoint((x1 + x2) * 0.5D, (y1 + y2) * 0.5D, 0.45f);
				lastDelta.set(x2 - x1, y2 - y1);	// save the last drag vector for the new mode
				break;
			case ROTATE_ZOOM_MATRIX:	// zoom and rotation together
				startPoint = pickPoint(x1, y1, 0.45f);
				endPoint = pickPoint(x2, y2, 0.45f);
				break;
			default:	// still undecided or tilting: keep tracking the screen positions
				startTouch.set(x1, y1);
				endTouch.set(x2, y2);
				break;
		}
	}

	/** Rotate the view around the mid point using the current start and end point to perform the transformation. */
	private void handleRotation(float x1, float y1, float x2, float y2) {
		// we need to discover the direction changes
		double dlx = lastDelta.x;
		double dly = lastDelta.y;
		double dlr = x2 - x1;
		double dll = y2 - y1;
		float vrt = computeTurnRatio(dlx, dly, dlr, dll);
		// If the pointer vector has barely turned since the last event, the gesture is treated as
		// zoom. With sensitivity 0 the threshold is 0.25. The zoom handler switches back above 3,
		// so the two thresholds form a hysteresis band that prevents flickering between modes.
		if(vrt < Math.pow(2D, config.getGestureSensitivity() * 0.5F) * 0.25D) {
			// the vector between the pointers barely turned, so the user wants to zoom
			mode = ZOOM_MATRIX;	// revert to the zoom
			handleZoom(x1, y1, x2, y2);	// force immediate zoom movement
			return;
		}
		host.setLocked(true);	// lock motion notification
		Point3 position, centre;
		Vector3 upside;
		try {
			position = host.getEye();
			centre = host.getTarget();
			upside = host.getUpVector();
		} finally { host.setLocked(false); }
		final Point3 a = pickPoint(x1, y1, 0.45f);	// the local coordinate from the first point
		final Point3 b = pickPoint(x2, y2, 0.45f);	// the local coordinate from the second point
		if(a != null && b != null && startPoint != null && endPoint != null && midPoint != null && settings.isRotationEnabled()) {
			Vector3 da = new Vector3(a, b);	// the moved vector
			Vector3 db = new Vector3(startPoint, endPoint);	// the initial vector
			// product of the lengths, used to get the cosine between initial and final
			double ab = da.length() * db.length();
			if(ab > 0D) {	// if possible
				Vector3 orientation = PolygonUtils.transformVector(new Vector3(0D, 0D, 1), coords.localFrame(midPoint));
				// rotation : is positive if moving compared vector turn to the positive side compared versor
				Vector3 cross = Vector3.cross(da, db);
				double angle = Math.acos(MathUtils.clamp((da.x * db.x + da.y * db.y + da.z * db.z) / ab, -1D, 1D)) * -Math.signum(Vector3.dot(orientation, cross));
				double[] rt = getRotationMatrixAt(midPoint, (float) angle * 57.29578F);
				// apply rotation
				centre = PolygonUtils.transformPoint(centre, rt);
				position = PolygonUtils.transformPoint(position, rt);
				upside = PolygonUtils.transformVector(upside, rt);
				host.setCameraState(position.x, position.y, position.z, centre.x, centre.y, centre.z, upside.x, upside.y, upside.z, true, false, false);
			}
		}
		// now set the new touch position for next time
		startPoint = pickPoint(x1, y1, 0.45f);
		endPoint = pickPoint(x2, y2, 0.45f);
		lastDelta.set(dlr, dll);	// record the last vector between the pointers
	}

	/** Scale the view around the mid point. */
	private void handleZoom(float x1, float y1, float x2, float y2) {
		// we need to discover the direction changes
		double dlx = lastDelta.x;
		double dly = lastDelta.y;
		double dlr = x2 - x1;
		double dll = y2 - y1;
		final float vrt = computeTurnRatio(dlx, dly, dlr, dll);
		if(vrt > Math.pow(2D, config.getGestureSensitivity() * 0.5F) * 3D) {
			// the vector between the pointers turned, so the user wants to rotate
			mode = ROTATE_MATRIX;	// revert to the rotate
			handleRotation(x1, y1, x2, y2);	// force immediate rotation movement
			return;
		}
		host.setLocked(true);	// lock motion notification
		Point3 position, centre;
		Vector3 upside;
		float resolution;
		try {
			position = host.getEye();
			centre = host.getTarget();
			upside = host.getUpVector();
			resolution = host.getGroundResolution();
		} finally { host.setLocked(false); }
		final Point3 a = pickPoint(x1, y1, 0.45f);	// the local coordinate from the first point
		final Point3 b = pickPoint(x2, y2, 0.45f);	// the local coordinate from the second point
		if(a != null && b != null && startPoint != null && endPoint != null && midPoint != null) {
			// now, the zoom, apply vector angle between touched point
			double an = coords.angleBetween(a, b);
			double bn = coords.angleBetween(startPoint, endPoint);
			// the ratio is applied to the distance between the centre and the position
			double dn = (new Vector3(position.x - centre.x, position.y - centre.y, position.z - centre.z)).length();
			if(dn > 0D && an > 0d && bn > 0d) {
				double ratio = bn / an;
				ZoomLimits limits = settings.getZoomLimits();
				float scale = resolution / (float) Math.pow(2D, limits.min);	// the largest allowed distance
				if(dn * ratio > scale) {
					ratio = scale / dn;
				} else {
					scale = resolution / (float) Math.pow(2D, limits.max);
					if(dn * ratio < scale) { // the smallest allowed distance
						ratio = scale / dn;
					}
				}
				// move the centre towards the mid point, then scale the distance of the position
				double[] cmv = getInterpolatedMatrix(centre, midPoint, 1D - ratio);
				centre = PolygonUtils.transformPoint(centre, cmv);
				Point3 p2 = PolygonUtils.transformPoint(position, cmv);
				upside = PolygonUtils.transformVector(upside, cmv);
				position = new Point3(centre.x + (p2.x - centre.x) * ratio,
						centre.y + (p2.y - centre.y) * ratio,
						centre.z + (p2.z - centre.z) * ratio);
				host.setCameraState(position.x, position.y, position.z, centre.x, centre.y, centre.z, upside.x, upside.y, upside.z, false, false, true);
			}
		}
		// now set the new touch position for next time
		startPoint = pickPoint(x1, y1, 0.45f);
		endPoint = pickPoint(x2, y2, 0.45f);
		lastDelta.set(dlr, dll);	// record the last vector between the pointers
	}

	/** Tilt the view using the first finger. */
	private void handleTilt(final float x, final float y) {
		host.setLocked(true);	// lock motion notification
		Point3 position, centre;
		Vector3 upside;
		float pitch;
		try {
			position = host.getEye();
			centre = host.getTarget();
			upside = host.getUpVector();
			pitch = host.getPitch();
		} finally { host.setLocked(false); }
		// the vertical drag is converted to an angle
		double dlen = 0.003490658476948738d * (y - startTouch.y);
		// the tilt axis is perpendicular to the view direction and the up vector
		Vector3 tilt = Vector3.cross(new Vector3(position, centre), upside);
		// clamp the resulting pitch to the tilt limits
		ZoomLimits limits = settings.getTiltLimits();
		float deg = (float) (dlen * 57.295780181884766);
		// The step actually applied is the clamped new pitch minus the current pitch, so repeated
		// drags cannot pass the tilt limits.
		float newpitch = MathUtils.clamp(deg + pitch, limits.min, limits.max);
		double[] lm = getRotationMatrix(centre, tilt, newpitch - pitch);
		centre = PolygonUtils.transformPoint(centre, lm);
		position = PolygonUtils.transformPoint(position, lm);
		upside = PolygonUtils.transformVector(upside, lm);
		host.setCameraState(position.x, position.y, position.z, centre.x, centre.y, centre.z, upside.x, upside.y, upside.z, false, true, true);
		// now set the new touch position for next time
		startTouch.set(x, y);
	}

	/** Translate the view on the screen. */
	private void handlePan(final float x, final float y) {
		host.setLocked(true);	// lock motion notification
		Point3 position, centre;
		Vector3 upside;
		try {
			position = host.getEye();
			centre = host.getTarget();
			upside = host.getUpVector();
		} finally { host.setLocked(false); }
		final Point3 a = pickPoint(x, y, 0.45f);	// the local coordinate from the first point
		if(a != null && startPoint != null) {
			// Panning only moves the world so the point under the finger stays under it.
			// startPoint must be set beforehand, by onDown or a pointer-up handler, or the first
			// move is only an anchor.
			double[] lm = getInterpolatedMatrix(a, startPoint, 1D);
			centre = PolygonUtils.transformPoint(centre, lm);
			position = PolygonUtils.transformPoint(position, lm);
			upside = PolygonUtils.transformVector(upside, lm);
			host.setCameraState(position.x, position.y, position.z, centre.x, centre.y, centre.z, upside.x, upside.y, upside.z, true, false, false);
		}
		startPoint = pickPoint(x, y, 0.45f);	// the local coordinate from the first point
		startTouch.set(x, y);
	}

	/** Returns the world point under the screen coordinates specified.
	 * @param x The X coordinate supplied
	 * @param y The Y coordinate supplied
	 * @param FP not used
	 * @return the picked point, or null if there is none */
	private Point3 pickPoint(final double x, final double y, final float FP) {
		return host.screenToMap(x, y, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The raised priority applies to whatever thread delivers the touch events, and it stays
		// raised after this call returns.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
		final float x1 = event.getX();
		final float y1 = event.getY();
		switch(event.getAction()) {
			case MotionEvent.ACTION_MOVE: // user is dragging view
				switch(mode) {
					case DOWN:
						handlePan(x1, y1);
						return true;
					case TWO_POINTERS:
						// decide which transformation the user wants
						handleDualPointerMove(x1, y1, pointerX(event, 1), pointerY(event, 1));
						return true;
					case TILT:
						handleTilt(x1, y1);
						return true;
					case ROTATE_MATRIX:
						handleRotation(x1, y1, pointerX(event, 1), pointerY(event, 1));
						return true;
					case ZOOM_MATRIX:
						handleZoom(x1, y1, pointerX(event, 1), pointerY(event, 1));
						return true;
					case ROTATE_ZOOM_MATRIX:
						handleZoomRotate(x1, y1, pointerX(event, 1), pointerY(event, 1));
						return true;
					case PANNER:
						if (panner.isActive()) {
							panner.drag(x1, y1);
						}
						return true;
				}
				return true;
			case MotionEvent.ACTION_CANCEL: // the gesture was aborted
				switch(mode) {
					case DOWN:
						tapPending = false;	// an aborted touch is no tap
						mode = PANNER;
						return true;
					case TWO_POINTERS:
					case TILT:
					case ROTATE_MATRIX:
					case ZOOM_MATRIX:
						// no pointer stays down: the next touch starts a new gesture
						mode = PANNER;
						return true;
					case ROTATE_ZOOM_MATRIX:
						// no pointer stays down: the next touch starts a new gesture
						mode = PANNER;
						return true;
					case PANNER:
						// stop animating
						if (panner.isActive()) {
							panner.release();
						}
						return true;
				}
				return true;
			// ACTION_POINTER_2_UP has the same value as ACTION_POINTER_UP, so this case also
			// covers what the later ACTION_POINTER_UP label would match, and the earlier case
			// takes precedence.
			case MotionEvent.ACTION_POINTER_2_UP: // the second pointer was lifted
				switch(mode) {
					case TWO_POINTERS:
					case TILT:
					case ROTATE_MATRIX:
					case ZOOM_MATRIX:
						// revert every action to map pan
						startPoint = pickPoint(x1, y1, 0.45f);
						mode = DOWN;
						host.startFling();
						host.beginRotation();
						return true;
					case ROTATE_ZOOM_MATRIX:
						mode = DOWN;
						host.startFling();
						host.beginRotation();
						return true;
					case PANNER:
						if (panner.isActive()) {
							panner.secondRelease();
						}
						return true;
				}
				return true;
			// ACTION_POINTER_2_DOWN has the same value as ACTION_POINTER_DOWN. A second pointer
			// therefore always ends up here, never in the ACTION_DOWN branch.
			case MotionEvent.ACTION_POINTER_2_DOWN: // the second pointer was pressed
				final float x2 = pointerX(event, 1);
				final float y2 = pointerY(event, 1);
				tapPending = false;	// this is not a tap
				host.stopFling();
				host.stopRotation();
				switch(mode) {
					case DOWN:
						onTwoPointerDown(x1, y1, x2, y2);
						return true;
					case PANNER:
						if (panner.isActive()) {
							panner.secondPress(x2, y2);
							return true;
						}
						onTwoPointerDown(x1, y1, x2, y2);
						return true;
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				switch(mode) {
					case DOWN:
						if (tapPending) {
							host.onTap(x1, y1);
						}
						mode = PANNER;
						return true;
					case TWO_POINTERS:
					case TILT:
					case ROTATE_MATRIX:
					case ZOOM_MATRIX:
						// revert every action to map pan
						startPoint = pickPoint(pointerX(event, 1), pointerY(event, 1), 0.45f);
						mode = DOWN;
						host.startFling();
						host.beginRotation();
						return true;
					case ROTATE_ZOOM_MATRIX:
						// revert every action to map pan
						startPoint = endPoint;
						mode = DOWN;
						host.startFling();
						host.beginRotation();
						return true;
					case PANNER:
						if (panner.isActive()) {
							panner.release();
						}
						return true;
				}
				return true;
			case MotionEvent.ACTION_DOWN: // user is first touching view
			case MotionEvent.ACTION_POINTER_DOWN:
				// This path starts a new single touch as a possible tap and passes it to the
				// panner. Leaving DOWN only happens via the later ACTION_POINTER_DOWN label, which
				// this switch shares with ACTION_POINTER_2_DOWN.
				if (mode == PANNER) {
					tapPending = true;
					host.stopFling();
					host.stopRotation();
					if (!panner.isActive()) {
						// if not animating ....
						panner.activate();
					}
					panner.press(x1, y1);
				} else if (mode == DOWN) {
					// the first pointer is pressed again while the second one stays down
					dragOne.set(0D, 0D, 0D);
					dragTwo.set(0D, 0D, 0D);
					startTouch.set(x1, y1, 0D);
					endTouch.set(pointerX(event, 1), pointerY(event, 1), 0D);
					mode = TWO_POINTERS;
				}
				return true;
		}
		return true;
	}

	@Override
	public void onPause() {
		// stop panner animation
		panner.halt();
		panner.dispose();
	}

	@Override
	public void onResume(){
		// onPause disposes of the panner, so a new one is created if it is no longer alive.
		if(!panner.isAlive()) panner = new Panner(this, config);
	}

	@Override
	public void onScroll(float dx, float dy) {
		// The map moves by the deltas from the pointer's last position, and the pan is re-anchored
		// at that position in single-pointer panning mode.
		final float x = (float) startTouch.x, y = (float) startTouch.y;
		handlePan(x + dx, y + dy);
		onDown(x, y);
	}

	/** Scale the view by the measure specified. */
	@Override
	public void onZoomStep(float scale, float durationMillis) {
		host.zoomBy((float) (Math.log(scale) / Math.log(2)), (int) durationMillis);
	}

	/**
	 * Zoom out by one step with animation, if enabled.
	 */
	@Override
	public void onZoomOut() {
		if (config.isZoomOutEnabled()) {
			host.zoomBy(-1F, 300);
		}
	}

	/** Restart pan transformation from the point specified. */
	@Override
	public void onDown(float x, float y) {
		startPoint = pickPoint(x, y, 0.45f);
		startTouch.set(x, y);
		mode = DOWN;
	}

	/** Zoom the view on the focused point specified on the screen. */
	@Override
	public void onDoubleTap(float x, float y) {
		if (config.isDoubleTapZoomEnabled()) {
			Point3 geopoint = host.screenToMap(x, y, false);
			// A tap off the map yields no point, so neither the zoom nor the move is started.
			if (geopoint == null) {
				// do not animate invalid point
				return;
			}

			host.zoomBy(1F, 300);
			host.setTargetAnimated(geopoint.x, geopoint.y, geopoint.z,
					300, false);
		}
	}

	@Override
	public void onTwoPointerDown(float x1, float y1, float x2, float y2) {
		// a rotation and zoom has begun with the pressing
		dragOne.set(0D, 0D, 0D);	// the drag delta vectors, for zoom or rotation detection
		dragTwo.set(0D, 0D, 0D);
		startTouch.set(x1, y1, 0D);
		endTouch.set(x2, y2, 0D);
		mode = TWO_POINTERS;
	}

	@Override
	public void onReset() {
		// The model and its coordinate system are fetched again, because the host may have
		// replaced them. Gesture state is reset to idle.
		model = host.getProjection();
		coords = model.getProjector();
		mode = PANNER;
		tapPending = false;
	}
}
