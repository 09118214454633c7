package app.map.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import app.animation.AnimationQueue;
import app.cache.TextureCache;
import app.gesture.GestureHandler;
import app.gesture.MapGestureController;
import app.gl.GeoConstants;
import androidx.core.math.MathUtils;
import app.gl.MatrixMath;
import app.gl.TextureLoader;
import app.gl.PolygonUtils;
import app.gl.VertexBuffer;
import drawables.Drawable;
import app.layer.Feature;
import data.FeatureSource;
import screen.ScreenProjector;
import app.log.Logger;
import app.markers.LabelLayer;
import app.markers.MarkerLayer;
import app.markers.RouteLayer;
import geometry.Bounds;
import core.ClearColor;
import core.Frame;
import core.Vector3;
import core.GroundPoint;
import core.MapConfig;
import model.MarkerStyle;
import core.MutablePoint3;
import core.Point3;
import core.RenderSettings;
import app.core.ViewConstraints;
import app.core.ZoomLimits;
import drawing.LightingSource;
import app.polygon.PolygonLayer;
import coords.CoordinateSystem;
import app.render.EffectLayer;
import app.render.FadingLayer;
import app.render.Layer;
import app.render.SpriteLayer;
import app.render.thread.FeatureLabelUpdater;
import app.render.thread.LabelPlacer;
import app.render.thread.RedrawThread;
import globe.MapModel;
import overlay.RenderHandler;
import overlay.Renderer;

import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRenderer3D implements MapView
{

	// Label cache
	private TextureCache labelCache = new TextureCache(1024 * 1024);

	// Sprite textures
	private TextureCache spriteTextures = new TextureCache(1024 * 1024);

	// Layer renderers, keyed by layer
	private Map layerRenderers = new HashMap();

	// Number of tiles loaded since the last label refresh
	protected int pendingLoads;

	// The current map model and its coordinate system
	protected volatile MapModel mapProjection;
	protected volatile CoordinateSystem coordinateSystem;

	// Overlay renderer
	private OverlayRenderer overlayRenderer;

	// The view
	protected GLSurfaceView view;

	// The context
	protected final MapConfig mapContext;

	// The layer registry
	private final FeatureSource layerRegistry;

	// The view constraints
	private final ViewConstraints viewConstraints;

	// The view settings
	protected final RenderSettings settings;

	// OpenGL matrices
	protected final float[] projectionMatrix = {
		0f, 0f, 0f, 0f,
		0f, 0f, 0f, 0f,
		0f, 0f, 0f, -1f,
		0f, 0f, 0f, 0f
	};
	protected final float[] orthoMatrix = new float[16];
	protected final float[] viewMatrix = new float[16];
	protected double[] viewMatrixDouble = new double[16];
	protected final float[] inverseViewMatrix = new float[16];

	// Camera state
	protected Point3 eye;
	protected Point3 target;
	protected Vector3 upVector;
	protected float heading;
	protected float tilt;
	protected float zoomLevel;
	protected float zoomFactor;
	protected Frame viewState;
	protected float viewWidth;
	protected float viewHeight;
	protected float aspectRatio;
	protected float cameraDistance;
	protected float maxDepth;
	private float groundResolution;
	private volatile boolean flinging;
	private float flingVelocity = 0;
	private Point3 dragStart = new Point3();
	private Point3 dragEnd = new Point3();
	private volatile boolean rotating;
	private float rotationVelocity = 0;

	// Last touch point, in GL window coordinates
	private final MutablePoint3 touchPoint = new MutablePoint3();

	// Pending event requests (guarded by synchronizing on the list)
	protected List pendingEvents = new LinkedList();

	// Has a redraw request been sent to the GL thread?
	protected volatile boolean frameRequested;

	// Picking and marker state
	private Point3 lastPickedPoint;
	private volatile boolean tapRequested;
	private volatile boolean pickRequested;
	protected long frameStartMillis;
	protected int frameTimeMillis;
	protected volatile boolean matrixDirty;
	protected volatile boolean projectionChanged;
	protected volatile Drawable selectedItem;
	protected float screenDensity = 240.0f;
	protected Drawable pickedItem;
	protected volatile Renderer activeRenderer;
	protected volatile boolean pickDirty; // Picked point needs to be recalculated
	protected volatile boolean textureDirty; // Marker style or texture needs to be updated
	protected MarkerStyle markerStyle;
	protected float markerAlpha;
	private int markerTextureId;
	private Bitmap originBitmap;
	private Bitmap cursorBitmap;
	private Bitmap hoverBitmap;
	private Bitmap selectedBitmap;

	// Projected marker anchor and ground polygon
	private GroundPoint pickedPoint; // null=>invalid, else=>valid
	private FloatBuffer pickVertices;

	// Screen offset applied to the viewing frustum
	protected Vector3 frustumOffset = null;

    // Picking buffer
    private final LightingSource picking = new LightingSource();

	// Camera animations and gestures
	private AnimationQueue cameraAnimator;
	protected final GestureHandler gestureHandler;

	// Workers
	private RedrawThread markerWorker;
	private FeatureLabelUpdater labelWorker;
	private LabelPlacer overlayWorker;

	protected ReentrantLock stateLock = new ReentrantLock();

	//------------------------------------------------------------------------

	/**
	 * Creates a new map renderer.
	 *
	 * @param context the runtime context
	 * @param projectionPlugin the projection seed
	 */
	public MapRenderer3D(MapConfig context, MapModel projectionPlugin)
	{
		mapContext = context;
		mapProjection = projectionPlugin;
		coordinateSystem = mapProjection.getProjector();
		view = null;
		layerRegistry = context.featureSource;
		viewConstraints = context.viewConstraints;
		settings = context.renderSettings;
		eye = coordinateSystem.toWorld(new GroundPoint(0.0, 0.0, 1.0));
		target = coordinateSystem.toWorld(new GroundPoint(0.0, 0.0, 0.0));

		upVector = PolygonUtils.transformVector(
			new Vector3(0.0, 1.0, 0.0), coordinateSystem.localFrame(eye)
			);
		updateMatrices();

		gestureHandler = new MapGestureController(this, context);
		cameraAnimator = new AnimationQueue(this);

		// Create (but don't start yet!) the workers.
		markerWorker = new RedrawThread(this, context);
		labelWorker = new FeatureLabelUpdater(this, context);
		overlayWorker = new LabelPlacer(this, context);

	}

	/**
	 * Constrains the camera position (target) so that it does
	 * not exceed the bounds specified in the view constraints.
	 */
	private void clampTarget()
	{
		// Snap the ground position to the surface.
		Point3 clampedTarget = mapProjection.clampToSurface(target);
		Bounds bounds = viewConstraints.getBounds();
		ScreenProjector layout = layerRegistry.getProjector();
		if (bounds != null) {
			// Get the current camera position, and clamp it (in layout space).
			GroundPoint groundPos = layout.toLayout(
				coordinateSystem.toGround(target)
				);
			GroundPoint groundPos2 = layout.fromLayout(
				MathUtils.clamp(groundPos.x, bounds.minX, bounds.maxX),
				MathUtils.clamp(groundPos.y, bounds.minY, bounds.maxY)
				);

			// Convert clamped position back to the map projection being used.
			clampedTarget = coordinateSystem.toWorld(groundPos2);
		}

		// The translation is applied to the eye and the up vector as well, so the camera keeps its
		// heading and tilt while its target is moved back inside the bounds.
		if (!clampedTarget.equals(target)) {
			double[] translationMatrix = coordinateSystem.translation(target, clampedTarget, 1.0);
			target = PolygonUtils.transformPoint(target, translationMatrix);
			eye = PolygonUtils.transformPoint(eye, translationMatrix);
			upVector = PolygonUtils.transformVector(upVector, translationMatrix);
		}
	}

	/**
	 * Checks for OpenGL errors, and logs them if they exist.
	 *
	 * @param gl the current OpenGL object
	 */
	protected static void checkGlError(GL10 gl)
	{
		int error = gl.glGetError();
		if (error != 0) {
			Logger.log("checkGLError: GLError 0x" + Integer.toHexString(error));
		}
	}

	/**
	 * Computes the frustum for the clip volume, based on the specified viewport size.
	 *
	 * @param viewWidth the viewport width
	 * @param viewHeight the viewport height
	 * @return the projection matrix
	 */
	private float[] buildProjectionMatrix(int viewWidth, int viewHeight)
	{
		// This holds the lock while it reads eye, target, tilt and frustumOffset, and builds a
		// fresh matrix, so pickPoint never touches the shared projectionMatrix used by the GL
		// thread.
		stateLock.lock();
		try {
			float[] projMatrix = new float[] {
				0f, 0f, 0f, 0f,
				0f, 0f, 0f, 0f,
				0f, 0f, 0f, -1f,
				0f, 0f, 0f, 0f
			};
			float newCameraDistance = computeCameraDistance();
			float newMaxDepth = computeMaxDepth();
			double tileWidth  = newCameraDistance * GeoConstants.FRUSTUM_SCALE;
			// tileHeight is negative and serves as both the left and the bottom extent, so the
			// frustum is symmetric before any offset is applied.
			double tileHeight = -tileWidth;
			double viewportAspectRatio = (float)viewWidth / (float)viewHeight;
			double frustumLeft   = tileHeight * viewportAspectRatio;
			double frustumRight  = tileWidth * viewportAspectRatio;
			double frustumBottom = tileHeight;
			double frustumTop    = tileWidth;

			if (frustumOffset != null) {
				// The offset is given in pixels and converted to frustum units: the full frustum
				// height is 2 * distance * FRUSTUM_SCALE for viewHeight pixels. Both axes divide
				// by viewHeight because the width already carries the aspect ratio. Example: with
				// viewHeight 1000, an offset of 100 shifts the frustum by a tenth of its height.
				double offsetX = 2.0f * newCameraDistance * GeoConstants.FRUSTUM_SCALE * frustumOffset.x / (double)viewHeight;
				double offsetY = 2.0f * newCameraDistance * GeoConstants.FRUSTUM_SCALE * frustumOffset.y / (double)viewHeight;
				frustumLeft += offsetX;
				frustumRight += offsetX;
				frustumBottom += offsetY;
				frustumTop += offsetY;
			}

			projMatrix[0] = (float)((2.0 * newCameraDistance) / (frustumRight - frustumLeft));
			projMatrix[5] = (float)((2.0 * newCameraDistance) / (frustumTop - frustumBottom));
			projMatrix[8] = (float)((frustumRight + frustumLeft) / (frustumRight - frustumLeft));
			projMatrix[9] = (float)((frustumTop + frustumBottom) / (frustumTop - frustumBottom));
			// This is the standard glFrustum depth mapping, with cameraDistance as the near plane
			// and maxDepth as the far plane. If the two are equal, these terms divide by zero.
			projMatrix[10] = (float)((-newMaxDepth - newCameraDistance) / (newMaxDepth - newCameraDistance));
			projMatrix[14] = (float)((-2.0 * newMaxDepth * newCameraDistance) / (newMaxDepth - newCameraDistance));
			return projMatrix;
		}
		finally {
			stateLock.unlock();
		}
	}

	/**
	 * Updates the camera angles, based on the current camera vectors.
	 */
	private void updateAnglesFromMatrix(
        boolean newUseHeading,
        boolean newUseTilt,
        boolean newUseZoom
        )
	{
		stateLock.lock();
		try {
			Vector3 viewDir = new Vector3(eye, target);

			float newHeading = heading;
			if (newUseHeading) {
				double[] viewMatrix = coordinateSystem.localFrame(eye);
				Vector3 axisX = new Vector3(viewMatrix[0], viewMatrix[1], viewMatrix[2]);
				Vector3 axisY = new Vector3(viewMatrix[4], viewMatrix[5], viewMatrix[6]);
				// Heading is only derived when the local frame at the eye has unit-length X and Y
				// axes (product within 1e-4 of 1); otherwise the previous heading is kept rather
				// than computed from a degenerate frame.
				if (axisX.length() * axisY.length() > 0.9999
                    && axisX.length() * axisY.length() < 1.0001)
                {
					double dxUp = Vector3.dot(axisX, upVector);
					double dyUp = Vector3.dot(axisY, upVector);
					// 57.29578 converts radians to degrees; subtracting 90 makes an up vector
					// along the local Y axis read as heading 0. Example: up along +Y gives
					// atan2(1, 0) = 90 degrees, so the heading is 0.
					newHeading = (float)Math.atan2(dyUp, dxUp) * 57.29578f - 90;
					if (newHeading < 0) {
						newHeading += 360;
					}
				}
			}

			float newTilt = tilt;
			if (newUseTilt) {
				double[] viewMatrix = coordinateSystem.localFrame(target);
				Vector3 axisZ = new Vector3(viewMatrix[8], viewMatrix[9], viewMatrix[10]);
				if (axisZ.length() > 0.999999
                    && axisZ.length() < 1.000001)
                {
					double dzView = Vector3.dot(axisZ, viewDir) / viewDir.length();
					double dzUp = Vector3.dot(axisZ, upVector);
					// Tilt is 90 minus the angle between the view direction and the local up axis,
					// clamped at 0. A camera looking straight down gives tilt 0, and getPitch then
					// reports 90.
					newTilt = 90 - (float)Math.atan2(-dzView, dzUp) * 57.29578f;
					newTilt = Math.max(newTilt, 0);
				}
			}

			float newZoomLevel = zoomLevel;
			float newZoomFactor = zoomFactor;
			if (newUseZoom) {
				// Calculate zoom, taking the ground resolution into account.
				newZoomLevel = (float)(Math.log(
					viewDir.length() / groundResolution
					) / GeoConstants.ZOOM_LOG_BASE);
				newZoomLevel = Math.max(newZoomLevel, 0);

				// Calculate zoom factor from zoom level
				newZoomFactor = (float)Math.pow(2.0, newZoomLevel);
			}

			// Commit any updated parameters to camera.
			if (newUseHeading) {
				heading = newHeading;
			}
			if (newUseTilt) {
				tilt = newTilt;
			}
			if (newUseZoom) {
				zoomLevel = newZoomLevel;
				zoomFactor = newZoomFactor;
			}
		}
		finally {
			stateLock.unlock();
		}
	}

	/**
	 * Updates the ground resolution for the current viewport size.
	 */
	private void updateGroundResolution()
	{
		stateLock.lock();
		try {
			groundResolution = mapProjection.computeGroundResolution(
				viewWidth, viewHeight, settings.getTileSize()
				);
		}
		finally {
			stateLock.unlock();
		}
	}

	/**
	 * Updates the current eye and projection matrix.
	 */
	private void updateMatrices()
	{
		// Update the eye matrix
		MatrixMath.setLookAt(
			this.viewMatrixDouble,
			eye.x, eye.y, eye.z,
			target.x, target.y, target.z,
			upVector.x, upVector.y, upVector.z
			);
		MatrixMath.toFloats(viewMatrix, 0, viewMatrixDouble, 0);

		// Keep only the rotation part of the view matrix (world to eye), as StereoRenderer does.
		MatrixMath.copyFloats(inverseViewMatrix, 0, viewMatrix, 0);
		// Clearing the translation leaves the camera at the origin. Geometry such as pickVertices
		// is then given relative to the eye, which keeps float precision at large world
		// coordinates.
		inverseViewMatrix[12] = 0;
		inverseViewMatrix[13] = 0;
		inverseViewMatrix[14] = 0;

		// Update the projection matrix
		cameraDistance = computeCameraDistance();
		maxDepth = computeMaxDepth();
		// This is the same computation as buildProjectionMatrix, written into the shared
		// projectionMatrix field. The two copies must be changed together, or picking and drawing
		// disagree.
		double tileWidth  = cameraDistance * GeoConstants.FRUSTUM_SCALE;
		double tileHeight = -tileWidth;
		double frustumLeft   = tileHeight * aspectRatio;
		double frustumRight  = tileWidth * aspectRatio;
		double frustumBottom = tileHeight;
		double frustumTop    = tileWidth;
		if (frustumOffset != null) {
			double leftBottomOffset = cameraDistance * 2.0f * GeoConstants.FRUSTUM_SCALE * frustumOffset.x / (double)viewHeight;
			double rightTopOffset = 2.0f * cameraDistance * GeoConstants.FRUSTUM_SCALE * frustumOffset.y / viewHeight;
			frustumLeft += leftBottomOffset;
			frustumRight += leftBottomOffset;
			frustumBottom += rightTopOffset;
			frustumTop += rightTopOffset;
		}
		projectionMatrix[0] = (float)((2.0 * cameraDistance) / (frustumRight - frustumLeft));
		projectionMatrix[5] = (float)((2.0 * cameraDistance) / (frustumTop - frustumBottom));
		projectionMatrix[8] = (float)((frustumRight + frustumLeft) / (frustumRight - frustumLeft));
		projectionMatrix[9] = (float)((frustumTop + frustumBottom) / (frustumTop - frustumBottom));
		projectionMatrix[10] = (float)((-maxDepth - cameraDistance) / (maxDepth - cameraDistance));
		projectionMatrix[14] = (float)((-2.0 * maxDepth * cameraDistance) / (maxDepth - cameraDistance));

		// Update view state
		viewState = new Frame(
			eye, target, upVector, viewMatrixDouble, projectionMatrix,
			heading, tilt, zoomLevel, cameraDistance, maxDepth
			);
	}

	/**
	 * Recalculates the camera eye and up vector, based on the current
	 * target position, the camera heading, and the tilt.
	 */
	private void recalculateCamera()
	{
		stateLock.lock();
		try {
			// Calculate eye-target vector length.
			double targetDistance = new Vector3(eye, target).length();

			// Get the local axes at the target position.
			double[] viewMatrix = coordinateSystem.localFrame(target);
			Vector3 axisX = new Vector3(viewMatrix[0], viewMatrix[1], viewMatrix[2]);
			Vector3 axisY = new Vector3(viewMatrix[4], viewMatrix[5], viewMatrix[6]);
			Vector3 axisZ = new Vector3(viewMatrix[8], viewMatrix[9], viewMatrix[10]);
			// If the local frame is degenerate, X and Y fall back to world axes, but axisZ keeps
			// the computed value. Heading and tilt are then applied about that Z.
			if (axisX.length() * axisY.length() <= 0.9999
                || axisX.length() * axisY.length() >= 1.0001)
            {
				// The local axes are invalid. Use default axes for now.
				axisX = new Vector3(1.0, 0.0, 0.0);
				axisY = new Vector3(0.0, 1.0, 0.0);
        	}

			// Apply heading rotation
			double[] rotateMatrix = new double[16];
			// Heading rotates the frame about the negated local up axis, and tilt then rotates it
			// about the rotated X axis. Swapping these two steps changes the resulting camera.
			MatrixMath.setRotate(rotateMatrix, -axisZ.x, -axisZ.y, -axisZ.z, heading);
			Vector3 newAxisX = PolygonUtils.transformVector(axisX, rotateMatrix);
			Vector3 newAxisY = PolygonUtils.transformVector(axisY, rotateMatrix);
			Vector3 newAxisZ = PolygonUtils.transformVector(axisZ, rotateMatrix);

			// Apply tilt rotation
			rotateMatrix = new double[16];
			MatrixMath.setRotate(rotateMatrix, -newAxisX.x, -newAxisX.y, -newAxisX.z, tilt);
			newAxisX = PolygonUtils.transformVector(newAxisX, rotateMatrix);
			newAxisY = PolygonUtils.transformVector(newAxisY, rotateMatrix);
			newAxisZ = PolygonUtils.transformVector(newAxisZ, rotateMatrix);

			// Extract up vector
			upVector = new Vector3(newAxisY);

			// Calculate new eye position
			eye = new Point3(
				target.x + newAxisZ.x * targetDistance,
				target.y + newAxisZ.y * targetDistance,
				target.z + newAxisZ.z * targetDistance
				);
		}
		finally {
			stateLock.unlock();
		}
	}

	/**
	 * Updates the vertices of the ground polygon.
	 */
	private void updateGroundPlane()
	{
		Point3 cameraPosition = viewState.eye;
		Point3[] ground = mapProjection.getGroundPolygon(cameraPosition);
		// An empty polygon clears pickVertices, so drawPickVolume draws nothing.
		if (ground.length < 1) {
			pickVertices = null;
			return;
		}

		// Calculate polygon center
		double centerX = 0.0;
		double centerY = 0.0;
		double centerZ = 0.0;
		for (int i = 0; i < ground.length; ++i) {
			centerX += ground[i].x;
			centerY += ground[i].y;
			centerZ += ground[i].z;
		}
		GroundPoint groundCenter = new GroundPoint(
			centerX / ground.length, centerY / ground.length, centerZ / ground.length
			);

		// Calculate polygon vertices (relative to the camera)
		VertexBuffer buf = new VertexBuffer();
		// Builds a triangle fan from the centroid as separate triangles, with the winding center,
		// v1, v0. The index i+1 wraps around to close the polygon.
		for (int i = 0; i < ground.length; ++i) {
			Point3 v0 = ground[i];
			Point3 v1 = ground[(i + 1) % ground.length];
			// Vertices are relative to the eye, which matches the inverse view matrix with its
			// translation cleared.
			buf.add(
				(float)(groundCenter.x - cameraPosition.x),
				(float)(groundCenter.y - cameraPosition.y),
				(float)(groundCenter.z - cameraPosition.z)
				);
			buf.add(
				(float)(v1.x - cameraPosition.x),
				(float)(v1.y - cameraPosition.y),
				(float)(v1.z - cameraPosition.z)
				);
			buf.add(
				(float)(v0.x - cameraPosition.x),
				(float)(v0.y - cameraPosition.y),
				(float)(v0.z - cameraPosition.z)
				);
		}
		pickVertices = buf.slice(0, buf.size());
	}

	/**
	 * Updates the screen position of the picked item.
	 */
	private void updatePickedPoint(Drawable item)
	{
		if (item == null) {
			pickedPoint = null;
			return;
		}
		if (item.getIcon().bitmap == null) {
			pickedPoint = null;
			return;
		}
		Layer layerRenderer = (Layer)layerRenderers.get(item.getLayer());
		if (!(layerRenderer instanceof EffectLayer)) {
			pickedPoint = null;
			return;
		}
		Point3 hitPoint = ((EffectLayer)layerRenderer).project(
			item, viewState, lastPickedPoint
			);
		// If the picked point faces away from the eye, ignore it.
		if (hitPoint != null) {
			Vector3 groundNormal = coordinateSystem.normalAt(hitPoint);
			double alphaBack = groundNormal.x * (hitPoint.x - viewState.eye.x)
				+ groundNormal.y * (hitPoint.y - viewState.eye.y)
				+ groundNormal.z * (hitPoint.z - viewState.eye.z);
			// A non-negative dot product between the surface normal and the eye-to-point vector
			// means the point faces away from the camera, for example on the far side of a globe,
			// so no marker is drawn.
			if (alphaBack >= 0.0) {
				hitPoint = null;
			}
		}

		stateLock.lock();
		try {
			// Calculate (screen x/y, z-clip) from model point.
			if (hitPoint == null) {
				pickedPoint = null;
			}
			else {
				// Project back to the viewing frustum.
				int[] view = { 0, 0, (int)viewWidth, (int)viewHeight };
				double[] topPoint = new double[3];
				MatrixMath.project(
					hitPoint.x, hitPoint.y, hitPoint.z,
					this.viewMatrixDouble, 0,
					this.projectionMatrix, 0,
					view, 0,
					topPoint, 0
					);

				// Save the projected pick point.
				// Ignore points that are outside the viewing frustum in the Z direction.
				if (topPoint[2] >= 0.0
                    && topPoint[2] < 1.0)
                {
					pickedPoint = new GroundPoint(topPoint[0], topPoint[1]);
				}
				else {
					pickedPoint = null;
				}
			}
		}
		finally {
			stateLock.unlock();
		}
	}

	/**
	 * Reloads all layers in the current layer registry.
	 */
	private void reloadLayers()
	{
		for (app.layer.Layer layer: (List<app.layer.Layer>)layerRegistry.getLayers()) {
			onLayerAdded(layer);
		}
		scheduleRedraw();
	}

	/**
	 * Returns the current view state.
	 *
	 * @return the current view state
	 */
	@Override
	public Frame getViewState()
	{
		stateLock.lock();
		try {
			return new Frame(
				eye, target, upVector, viewMatrixDouble, projectionMatrix,
				heading, tilt, zoomLevel, cameraDistance, maxDepth
				);
		}
		finally {
			stateLock.unlock();
		}
	}

	/**
	 * Sets the current camera heading in degrees (0-360).
	 *
	 * @param heading the new camera heading
	 */
	@Override
	public void setHeading(float heading)
	{
		// Make sure that the heading is normalized.
		heading = ((heading % 360) + 360) % 360;
		stateLock.lock();
		try {
			this.heading = heading;
			recalculateCamera();
			matrixDirty = true;
			refreshLayers();
		}
		finally {
			stateLock.unlock();
		}
	}

	/**
	 * Begins animating the camera heading.
	 *
	 * @param heading the new camera heading
	 * @param durationMillis the animation time
	 */
	@Override
	public void setHeadingAnimated(float heading, int durationMillis)
	{
		stopFling();
		stopRotation();
		if (durationMillis > 0) {
			cameraAnimator.animate(2, durationMillis, heading);
		}
		else {
			cameraAnimator.cancelType(2);
			setHeading(heading);
		}
	}

	/**
	 * Returns the current camera pitch in degrees.
	 *
	 * @return the current camera pitch in degrees
	 */
	@Override
	public float getPitch()
	{
		return 90 - tilt;
	}

	/**
	 * Starts the rotation animation.
	 */
	@Override
	public void beginRotation()
	{
		rotating = true;
		scheduleRedraw();
	}

	/**
	 * Smoothly changes the zoom level by the specified amount and duration.
	 *
	 * @param amount how much to change the zoom level
	 * @param durationMillis the animation time
	 */
	@Override
	public void zoomBy(float amount, int durationMillis)
	{
		setZoomAnimated(zoomLevel + amount, durationMillis);
	}

	/**
	 * Sets the map projection being used.
	 *
	 * @param mapPlugin the new map projection being used
	 */
	@Override
	public void setMapProjection(MapModel mapPlugin)
	{
		// Workers are stopped while the projection is swapped, so they never see a mix of the old
		// and new coordinate systems. They restart afterwards only if they were running before.
		boolean wasPaused = !isRunning();
		if (!wasPaused) {
			onPause();
		}

		Drawable selectedItem = getSelectedItem();
		clearSelection();
		stopFling();
		stopRotation();
        cameraAnimator.runAll();
		stateLock.lock();
		try {
			// Convert the old target and eye position to ground coordinates.
			GroundPoint oldPos = coordinateSystem.toGround(target);
			GroundPoint oldEyePos = coordinateSystem.toGround(eye);

			// Save any state settings that we have to update after creating the
			// new projector.
			float prevZoomLevel = getZoomLevel();
			float prevPitch = getPitch();
			float prevHeading = getHeading();

			// Create the new projector, and associated objects.
			mapProjection = mapPlugin;
			coordinateSystem = mapPlugin.getProjector();
			// projectionChanged makes the GL thread release all layer renderers on its next frame.
			projectionChanged = true;
			overlayRenderer = new OverlayRenderer(
                this,
                layerRegistry.getProjector(),
                mapPlugin,
                settings
                );
			overlayRenderer.setOriginBitmap(originBitmap);
			overlayRenderer.setCursorBitmap(cursorBitmap);
			overlayRenderer.setHoverBitmap(hoverBitmap);
			overlayRenderer.setSelectedBitmap(selectedBitmap);

			// Calculate the new target and eye position from the old position.
			target = coordinateSystem.toWorld(oldPos);
			eye = coordinateSystem.toWorld(oldEyePos);
			// keepUp true rebuilds the camera from the heading and tilt, which the setters below
			// then overwrite with the saved values.
			setTarget(target.x, target.y, target.z, true);
			setZoom(prevZoomLevel);
			setTilt(prevPitch);
			setHeading(prevHeading);

			updateMatrices();
		}
		finally {
			stateLock.unlock();
		}

		// Update projection for all layers.
		for (app.layer.Layer layer: (List<app.layer.Layer>)layerRegistry.getLayers()) {
			layer.setCoordinateSystem(coordinateSystem);
		}

		// Restore the selection
		selectItem(selectedItem);

		// Restore paused state
		if (!wasPaused) {
			onResume();
		}
	}

	/**
	 * Smoothly animates the camera zoom level to the specified position and duration.
	 *
	 * @param zoomLevel the new zoom level
	 * @param durationMillis the animation time
	 */
	@Override
	public void setZoomAnimated(float zoomLevel, int durationMillis)
	{
		stopFling();
		stopRotation();
		if (durationMillis > 0) {
			cameraAnimator.animate(3, durationMillis, zoomLevel);
		}
		else {
			cameraAnimator.cancelType(3);
			setZoom(zoomLevel);
		}
	}

	/**
	 * Returns the Drawable currently selected on the map.
	 *
	 * @return the currently selected item
	 */
	@Override
	public Drawable getSelectedItem()
	{
		return selectedItem;
	}

    /**
     * Locks or unlocks the renderer for state changes.
     *
     * @param locked true to lock, or false to unlock
     */
	@Override
    public void setLocked(boolean locked)
    {
    	// The caller must pair each true with a false on the same thread, since a ReentrantLock
    	// unlocked by another thread throws IllegalMonitorStateException.
    	if (locked) {
        	stateLock.lock();
        }
    	else {
        	stateLock.unlock();
		}
    }

	/**
	 * Connects a map view to this renderer.
	 *
	 * @param view the map view
	 */
	@Override
	public void setView(final GLSurfaceView view)
    {
        this.view = view;
    }

	/**
	 * Stops flinging the map camera.
	 */
	@Override
	public void stopFling()
	{
		flinging = false;
		stateLock.lock();
		try {
			flingVelocity = 0;
		}
		finally {
			stateLock.unlock();
		}
	}

	/**
	 * Returns the current camera target.
	 *
	 * @return the current camera target
	 */
	@Override
	public Point3 getTarget()
	{
		return target;
	}

    /**
     * Called when the contents of a map layer have changed.
     * (Redraws the map.)
     */
    @Override
    public void onLayerChanged(app.layer.Layer layer)
    {
		if (selectedItem != null) {
			pickDirty = true;
		}

		if (layer instanceof LabelLayer) {
			overlayWorker.schedule(layer, 0);
		}

		scheduleRedraw();
    }

    //------------------------------------------------------------------------

    /**
     * Processes any events that other threads have placed in the event queue.
     */
    protected void processPendingEvents(GL10 gl)
    {
		// Only handle events while no frame is requested and all workers are idle.
		if (!frameRequested
			&& markerWorker.isIdle()
			&& labelWorker.isIdle()
			&& overlayWorker.isIdle())
        {
			List swapEvents;
			synchronized (pendingEvents) {
				if (!pendingEvents.isEmpty()) {
					// The list is swapped out under its monitor, so producers can keep adding
					// events to the new list while these are handled without the lock.
					swapEvents = pendingEvents;
					pendingEvents = new LinkedList();
				}
				else {
					swapEvents = null;
				}
			}

			if (swapEvents != null) {
				gl.glViewport(0, 0, (int)viewWidth, (int)viewHeight);

				Iterator iterator = swapEvents.iterator();
				while (iterator.hasNext()) {
					((Runnable)iterator.next()).run();
				}
			}
        }
    }

    /**
     * Creates a new layer renderer corresponding to the specified layer.
     *
     * @param layer the layer
     * @return the corresponding layer renderer, or null if no renderer
     * was found
     */
    protected Layer createLayerRenderer(app.layer.Layer layer)
    {
		Layer renderer = null;
		if (layer instanceof PolygonLayer) {
			renderer = new FadingLayer(
                (PolygonLayer)layer,
                coordinateSystem,
                mapContext.tileCache,
                settings
                );
		}
		else if (layer instanceof MarkerLayer) {
			renderer = new SpriteLayer(
                (MarkerLayer)layer,
                coordinateSystem,
                spriteTextures
                );
		}
		else {
			Logger.log("MapRenderer3D: unknown layer type " +
				layer.getClass().getCanonicalName()
				);
		}
		return renderer;
    }

	/**
	 * Unselects the currently selected item.
	 *
	 * @see #selectItem
	 */
	public void clearSelection()
	{
		selectedItem = null;
		scheduleRedraw();
	}

    /**
     * Checks layers for objects that the user may have picked,
     * and notifies the render handler accordingly.
     */
    protected void processPick(GL10 gl)
    {
    	// Get picking request, if any.
    	if (!pickRequested
    		&& !tapRequested)
    	{
    		return;
		}
		// Both request flags are cleared before any work is done. A tap or long press that arrives
		// during this call is kept for the next frame, not lost.
		boolean notifyTap = tapRequested;
    	pickRequested = false;
    	tapRequested = false;

    	// Fire tap event for the currently picked marker (if touched).
		RenderHandler handler = settings.getOverlayHandler();
		Drawable pickItem = pickedItem;
		if (pickItem != null
			&& pickedPoint != null
			&& markerStyle != null)
		{
			// The hit box is horizontally centered on the anchor and extends upward by the marker
			// height. This matches the placement used in drawMarker. A tap inside it goes to the
			// renderer and skips the GPU pick.
			if ((touchPoint.x >= pickedPoint.x - markerStyle.width * 0.5f)
				&& (touchPoint.x <= pickedPoint.x + markerStyle.width * 0.5f)
				&& (touchPoint.y >= pickedPoint.y)
				&& (touchPoint.y <= pickedPoint.y + markerStyle.height))
			{
				if (handler != null) {
					handler.postMarkerTap(pickItem, notifyTap);
				}
				return;
			}
		}

    	// Render layers for picking
    	picking.prepare(gl);
    	drawPickingLayers(gl);

    	// Read the picked item at the touch point
    	stateLock.lock();
    	try {
			selectedItem = pickedItem = picking.pick(
				gl, (int)touchPoint.x, (int)touchPoint.y
				);
		}
		finally {
        	stateLock.unlock();
		}

    	// Calculate the selected map position.
    	Point3 mapPoint = screenToMap(touchPoint.x, viewHeight - touchPoint.y, false);

		// Notify the handler (picking result may be null).
		Drawable newItem = pickedItem;
		if (newItem == null) {
			if (handler != null && mapPoint != null) {
				GroundPoint groundPos = coordinateSystem.toGround(mapPoint);
				GroundPoint layoutPos = layerRegistry.getProjector().toLayout(groundPos);
				handler.postLocation(layoutPos.x, layoutPos.y, notifyTap);
			}
			scheduleRedraw();
			return;
		}

		// Calculate the position on the item where the user touched it.
		Point3 pickedPoint = newItem.getAnchor(mapPoint);
		lastPickedPoint = pickedPoint;

		Renderer newRenderer = pickedItem.getRenderer();
		// Without a renderer, a tap does not mark the selection as changed, but a long press does.
		// The handler's return value overrides this when a renderer exists.
		boolean hasChanged = !notifyTap;

		// Notify the handler of the picked item.
		if (handler != null) {
			if (newRenderer != null) {
				hasChanged = handler.shouldDisplay(pickedItem, notifyTap);
			}
			if (pickedPoint != null) {
				GroundPoint groundPos = coordinateSystem.toGround(pickedPoint);
				GroundPoint layoutPos = layerRegistry.getProjector().toLayout(groundPos);
				handler.postPlaced(pickedItem, layoutPos.x, layoutPos.y, notifyTap);
			}
		}

		// Update marker texture for focused item in new selection
		this.pickedPoint = null;
		markerStyle = null;
		markerAlpha = 1.0f;
		if (hasChanged && newRenderer != null) {
			pickDirty = true;
			textureDirty = true;
		}
		scheduleRedraw();
    }

    //------------------------------------------------------------------------

    /**
     * Draws the current overlay.
     *
     * @param gl the current GL interface
     */
    protected void drawOverlay(GL10 gl)
    {
		overlayRenderer.draw(
			gl, viewState, (int)viewWidth, (int)viewHeight
			);
    }

    /**
     * Renders the ground polygon to the depth buffer only.
     *
     * @param gl the current GL interface
     */
    protected void drawPickVolume(GL10 gl)
    {
		if (pickVertices == null) {
			return;
		}
		gl.glColorMask(false, false, false, false);
		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, pickVertices);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Three floats make one vertex. The color writes are masked, so the ground polygon only
		// fills depth, which occludes layer geometry behind the surface.
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, (pickVertices.capacity() / 3));
		gl.glColorMask(true, true, true, true);
    }

    /**
     * Renders the current marker to the screen using a '2D' projection
     * matrix, and restores the camera matrices afterwards.
     *
     * @param gl the current GL interface
     */
    protected void drawMarker(GL10 gl)
    {
		Drawable item = pickedItem;
		if (item == null
			|| pickedPoint == null
			|| markerStyle == null
			|| markerTextureId == 0)
		{
			return;
		}
		if (item.getIcon().bitmap == null) {
			return;
		}

    	gl.glColor4f(markerAlpha, markerAlpha, markerAlpha, markerAlpha);
 		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

    	// Set up the 2D projection matrix.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadMatrixf(orthoMatrix, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// The translation to z -2 and then -1 places the marker between the ortho near (0.1) and
		// far (10) planes.
		gl.glTranslatef(0, 0, -2.0f);

 		// Move to the pick point.
 		gl.glTranslatef(
            (int)pickedPoint.x,
            (int)(pickedPoint.y + markerStyle.height * 0.5f),
            -1.0f
            );
 		gl.glScalef(markerStyle.width, markerStyle.height, 1.0f);

 		// Draw the marker.
		TextureLoader.drawTexturedQuad(gl, markerTextureId, markerStyle.region);

 		// Restore previous projection matrix.
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    /**
     * Draws all layers to the screen.
     *
     * @param gl the current GL interface
     */
    protected void drawLayers(GL10 gl)
    {
		List layers = layerRegistry.getLayers();

		// Set up state for layer rendering.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// The first pass draws with depth writes off. Only the second pass and the ground volume
		// write depth.
		gl.glDepthMask(false);
		gl.glEnable(GL10.GL_DEPTH_TEST);

	    // Perform first pass painting.
		for (app.layer.Layer layer: (List<app.layer.Layer>)layers) {
		    // Make sure the layer renderer was found for this layer.
		    Layer layerRenderer = (Layer)layerRenderers.get(layer);
		    if (layerRenderer == null
		    	|| !layer.isEnabled()
		    	|| !layer.isVisibleAt(viewState.zoom))
			{
	    		continue;
		    }

		    // Paint the layer; exceptions thrown by layer renderers are logged.
			try {
				layerRenderer.draw(gl, viewState, Layer.Pass.BASE);
			}
			catch (Throwable e) {
				Logger.error("MapRenderer3D: exception while drawing " +
					layer.getClass().getSimpleName() + ": " + e.getMessage()
					);
				layerRenderers.remove(layer);
			}
		}

		// Draw the custom render handler (if any).
		RenderHandler handler = settings.getOverlayHandler();
		if (handler != null) {
			setLayerGlState(gl);
			gl.glPushMatrix();
			gl.glLoadMatrixf(viewMatrix, 0);
			handler.onUpdate(gl, viewState.zoom);
			gl.glPopMatrix();
			setDefaultGlState(gl);
		}

		// The second pass writes to the depth buffer.
		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_DEPTH_TEST);

	    // Perform second pass painting.
		for (app.layer.Layer layer: (List<app.layer.Layer>)layers) {
		    // Make sure the layer renderer was found for this layer.
		    Layer layerRenderer = (Layer)layerRenderers.get(layer);
		    if (layerRenderer == null
		    	|| !layer.isEnabled()
		    	|| !layer.isVisibleAt(viewState.zoom))
			{
	    		continue;
		    }

		    // Paint the layer.
			try {
				layerRenderer.draw(gl, viewState, Layer.Pass.OVERLAY);
			}
			catch (Throwable e) {
				Logger.error("MapRenderer3D: exception while drawing " +
					layer.getClass().getSimpleName() + ": " + e.getMessage()
					);
				layerRenderers.remove(layer);
			}
		}

		// Draw the custom render handler (if any).
		if (handler != null) {
			setLayerGlState(gl);
			gl.glPushMatrix();
			gl.glLoadMatrixf(viewMatrix, 0);
			handler.onDrawFrame(gl, viewState.zoom);
			gl.glPopMatrix();
			setDefaultGlState(gl);
		}

		gl.glDisable(GL10.GL_DEPTH_TEST);
    }

    /**
     * Draws all pickable layers into the picking buffer.
     *
     * @param gl the current GL interface
     */
    protected void drawPickingLayers(GL10 gl)
    {
		List layers = layerRegistry.getLayers();

		// Set up state for layer rendering.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDepthMask(false);
		gl.glEnable(GL10.GL_DEPTH_TEST);

	    // Perform first pass painting.
		for (app.layer.Layer layer: (List<app.layer.Layer>)layers) {
		    // Make sure a pickable layer renderer was found for this layer.
		    Layer layerRenderer = (Layer)layerRenderers.get(layer);
		    if (layerRenderer == null
		    	|| !layer.isEnabled()
		    	|| !layer.isVisibleAt(viewState.zoom)
		    	|| !(layerRenderer instanceof EffectLayer))
			{
	    		continue;
		    }

		    // Paint the layer; exceptions thrown by layer renderers are logged.
			try {
				((EffectLayer)layerRenderer).drawPicking(
					gl, viewState, picking, Layer.Pass.BASE
					);
			}
			catch (Throwable e) {
				Logger.error("MapRenderer3D: exception while drawing (picking) " +
					layer.getClass().getSimpleName() + ": " + e.getMessage()
					);
				layerRenderers.remove(layer);
			}
		}

		// The second pass writes to the depth buffer.
		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_DEPTH_TEST);

	    // Perform second pass painting.
		for (app.layer.Layer layer: (List<app.layer.Layer>)layers) {
		    // Make sure a pickable layer renderer was found for this layer.
		    Layer layerRenderer = (Layer)layerRenderers.get(layer);
		    if (layerRenderer == null
		    	|| !layer.isEnabled()
		    	|| !layer.isVisibleAt(viewState.zoom)
		    	|| !(layerRenderer instanceof EffectLayer))
			{
	    		continue;
		    }

		    // Paint the layer.
			try {
				((EffectLayer)layerRenderer).drawPicking(
					gl, viewState, picking, Layer.Pass.OVERLAY
					);
			}
			catch (Throwable e) {
				Logger.error("MapRenderer3D: exception while drawing (picking) " +
					layer.getClass().getSimpleName() + ": " + e.getMessage()
					);
				layerRenderers.remove(layer);
			}
		}

		gl.glDisable(GL10.GL_DEPTH_TEST);
    }

	/**
	 * Returns the maximum depth of the current viewing frustum.
	 *
	 * @return the maximum depth
	 */
	public float computeMaxDepth()
	{
		float newMaxDepth = 0.0f;
		if (frustumOffset == null) {
			newMaxDepth = mapProjection.computeMaxDepth(
				eye, target, tilt, settings.getViewDistance()
				);
		}
		else {
			// Account for the extra angle covered by the frustum offset.
			float offsetAngle = (float)Math.atan2(
				(float)Math.max(0.0, frustumOffset.y) * 2.0f / viewHeight, 1.0
				) * 57.29578f;
			newMaxDepth = mapProjection.computeMaxDepth(
				eye, target, tilt + offsetAngle, settings.getViewDistance()
				);
		}
		return newMaxDepth;
	}

    /**
     * Calculates the current camera distance.
     *
     * @return the current camera distance
     */
    public float computeCameraDistance()
    {
        return mapProjection.computeCameraDistance(eye, target, tilt);
    }

    //------------------------------------------------------------------------

    /**
     * Advances the fling animation by one frame.
     */
    protected void updateFling()
    {
		if (!settings.isFlingEnabled() || !flinging) {
	    	return;
		}

		stateLock.lock();
		try {
			// Stop flinging once the velocity is negligible at the current zoom.
			if (flingVelocity * flingVelocity < 9.0e6f / (zoomFactor * zoomFactor)) {
				stopFling();
				return;
			}

			// Calculate distance between the drag points
			float flingDistance =
				(float)coordinateSystem.distance(dragStart, dragEnd);

			// Move the camera along the drag direction, and slow down.
			double[] transformMatrix = coordinateSystem.translation(
				dragStart, dragEnd, flingVelocity / flingDistance
				);
		 	target = PolygonUtils.transformPoint(target, transformMatrix);
			eye = PolygonUtils.transformPoint(eye, transformMatrix);
			upVector = PolygonUtils.transformVector(upVector, transformMatrix);
			clampTarget();
			matrixDirty = true;
			refreshLayers();
			// A decay of 0.9 per frame means the velocity falls to about a third after 10 frames,
			// and the loop ends through the threshold above.
			flingVelocity *= 0.9f;
		}
		finally {
			stateLock.unlock();
		}
    }

    /**
     * Advances the rotation animation by one frame.
     */
    protected void updateRotation()
    {
		if (!settings.isRotationEnabled() || !rotating) {
	    	return;
		}

		stateLock.lock();
		try {
			// If rotation velocity is lower than 0.5 degrees, stop rotation.
			if (rotationVelocity * rotationVelocity < 0.25f) {
				stopRotation();
				return;
			}

			// Rotate by a small amount, and slow down.
			if (viewConstraints.isHeadingChangeAllowed()) {
				setHeading(
					heading + rotationVelocity
					);
			}
			// Rotation decays faster than fling, by 0.85 per frame. When heading changes are not
			// allowed the velocity still decays, so rotation ends by itself.
			rotationVelocity *= 0.85f;
		}
		finally {
			stateLock.unlock();
		}
    }

	/**
	 * Returns the current map projection.
	 *
	 * @return the current map projection
	 */
	@Override
	public MapModel getProjection()
	{
		return mapProjection;
	}

    //------------------------------------------------------------------------

    /**
     * Handles a touch event on the view.
     *
     * @param event the touch event
     * @return true if the event was consumed
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
		if (!isRunning()) {
			return false;
		}
		Drawable item = selectedItem;
		if (item != null && pickedPoint != null) {
			Renderer renderer = item.getRenderer();
			if (renderer != null && renderer.onTouchEvent(event)) {
				scheduleRedraw();
				return true;
			}
		}
		scheduleRedraw();
		return gestureHandler.onTouchEvent(event);
    }

    /**
     * Requests picking with tap notification at the specified view position.
     *
     * @param x the horizontal position on the view
     * @param y the vertical position on the view
     */
    @Override
    public void onTap(float x, float y)
    {
		touchPoint.set(x, viewHeight - y);
		tapRequested = true;
		scheduleRedraw();
    }

    /**
     * Updates the camera animation
     */
    protected void updateAnimator()
    {
        cameraAnimator.step();
    }

    /**
     * Returns true as long as the workers are running.
     *
     * @return true if the renderer has started
     */
    public boolean isRunning()
    {
        // Only the overlay worker is checked, so it stands for all three.
        return overlayWorker.isAlive();
    }

    /**
     * Returns the world-model up vector of the camera.
     *
     * @return the current up vector
     */
    @Override
    public Vector3 getUpVector()
    {
        return upVector;
    }

    /**
     * Replaces the marker texture with one created from the bitmap.
     *
     * @param gl the current GL interface
     * @param bitmap the bitmap to use for the texture
     */
    protected void uploadMarkerTexture(GL10 gl, Bitmap bitmap)
    {
	    // Delete the existing marker texture, and create the new one.
	    TextureLoader.deleteTexture(gl, markerTextureId);
	    // The texture parameters below apply to the texture createTexture leaves bound.
	    markerTextureId = TextureLoader.createTexture(gl, bitmap);

		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	    checkGlError(gl);
    }

    @Override
    public void setCursorBitmap(Bitmap bitmap)
    {
        cursorBitmap = bitmap;
        if (overlayRenderer != null) {
            overlayRenderer.setCursorBitmap(bitmap);
        }
        scheduleRedraw();
    }

    protected void updateCaches(GL10 gl)
    {
		// Purge caches.
	    labelCache.purge(gl);
	    spriteTextures.purge(gl);
	    int numTiles = mapContext.tileCache.uploadPending(gl);
	    if (numTiles > 0) {
			pendingLoads += numTiles;
			scheduleRedraw();
	    }
	    else if (pendingLoads > 0) {
			// All pending tiles are loaded; refresh the labels.
			pendingLoads = 0;
			// The 400 ms delay lets a burst of tile uploads settle before labels are recomputed.
			labelWorker.schedule(null, 400);
	    }

		if (mapContext.labelStore.purge(gl) > 0) {
			labelWorker.schedule(null, 400);
			overlayWorker.schedule(null, 100);
		}
    }

    /**
     * Called when a new layer has been added to the view.
     */
    @Override
    public void onLayerAdded(app.layer.Layer layer)
    {
		// This runs for every layer in reloadLayers. A selection whose layer is hidden, disabled
		// or from another context is dropped.
		if (layer instanceof RouteLayer) {
			// Drop the selection if its layer is no longer shown.
			Drawable selectedItem = this.selectedItem;
			if (selectedItem != null) {
				boolean keepSelection = false;
		    	app.layer.Layer selectedLayer = selectedItem.getLayer();
		    	if (selectedLayer != null) {
		    		keepSelection = (selectedLayer.isEnabled()
		    			&& selectedLayer.isVisibleAt(zoomLevel)
		    			&& (selectedLayer.getContext() == mapContext));
		    	}
		    	if (!keepSelection) {
					this.selectedItem = null;
				}
			}

		    markerWorker.schedule((RouteLayer)layer, 0);
		}

		if (layer instanceof Feature) {
		    labelWorker.schedule((Feature)layer, 0);
		}

		if (layer instanceof LabelLayer) {
		    overlayWorker.schedule(layer, 0);
		}
    }

	/**
	 * Returns a point on the model corresponding to the specified
	 * pixel location on the view.
	 *
	 * <p>The model point is calculated by finding a ray that goes through
	 * the screen location, and finding the closest corresponding model
	 * point.
	 *
	 * <p>If <i>ignoreDepthBuffer</i> is false, points behind the eye or
	 * beyond the far plane are skipped.
	 *
	 * @param screenX the horizontal pixel position on the map
	 * @param screenY the vertical pixel position on the map
	 * @param ignoreDepthBuffer true to disable the depth range check
	 * @return the corresponding point on the model, or null if none was found
	 */
	@Override
	public Point3 screenToMap(double screenX, double screenY, boolean ignoreDepthBuffer)
	{
		return pickPoint(
			screenX, screenY, (int)viewWidth, (int)viewHeight, ignoreDepthBuffer
			);
	}

	/**
	 * Returns the current camera heading in degrees (0-360).
	 *
	 * @return the current map heading in degrees
	 */
	@Override
	public float getHeading()
	{
		return heading;
	}

	/**
	 * Smoothly animates the camera pitch to the specified value
	 * and duration.
	 *
	 * @param tilt the new camera pitch in degrees
	 * @param durationMillis the animation time
	 */
	@Override
	public void setTiltAnimated(float tilt, int durationMillis)
	{
		stopFling();
		stopRotation();
		if (durationMillis > 0) {
			cameraAnimator.animate(4, durationMillis, tilt);
		}
		else {
			cameraAnimator.cancelType(4);
			setTilt(tilt);
		}
	}

	/**
	 * Sets the current camera target and moves the camera eye
	 * position along with it.
	 *
	 * @param x the new x target
	 * @param y the new y target
	 * @param z the new z target
	 * @param keepUp true to recompute the camera from the current heading
	 * and tilt, or false to transform the up vector along
	 */
	@Override
	public void setTarget(double x, double y, double z, boolean keepUp)
	{
		stateLock.lock();
		try {
			// Calculate transformation matrix, update target position
			// and eye position.
			double[] translationMatrix = coordinateSystem.translation(
				target, new Point3(x, y, z), 1.0
				);
			target = PolygonUtils.transformPoint(target, translationMatrix);
			eye = PolygonUtils.transformPoint(eye, translationMatrix);

			if (!keepUp) {
				upVector = PolygonUtils.transformVector(upVector, translationMatrix);
			}
			else {
				recalculateCamera();
			}

			// Keep the target within the allowed bounds.
			clampTarget();

			matrixDirty = true;
			refreshLayers();
		}
		finally {
			stateLock.unlock();
		}
	}

	/**
	 * Returns the current camera eye location.
	 *
	 * @return the current camera eye location
	 */
	@Override
	public Point3 getEye()
	{
		return eye;
	}

    @Override
    public void onDrawFrame(GL10 gl)
    {
		// The flag is cleared first, so redraw requests made while this frame runs schedule
		// another frame.
		frameRequested = false;
		frameStartMillis = System.currentTimeMillis();
		// The selection is captured once per frame. Later steps read pickedItem, so a selection
		// change from another thread takes effect on the next frame.
		pickedItem = selectedItem;
		syncLayerRenderers(gl);
		updateCaches(gl);
		updateAnimator();
		updateFling();
		updateRotation();
		// Picking runs before the matrices are reloaded and uses the previous frame's viewState
		// and GL matrices.
		processPick(gl);
		applyCameraMatrices(gl);
		updateMarker(gl);
		ClearColor clearColor = settings.getClearColor();
		gl.glClearColor(clearColor.red, clearColor.green, clearColor.blue, clearColor.alpha);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		setDefaultGlState(gl);
		drawOverlay(gl);
		drawPickVolume(gl);
		drawLayers(gl);
		drawMarker(gl);
		checkGlError(gl);
		frameTimeMillis = (int)(System.currentTimeMillis() - frameStartMillis);
		if (frameTimeMillis > 200) {
			Logger.log("MapRenderer3D.onDrawFrame: Last frame time " + frameTimeMillis + "ms");
		}
		processPendingEvents(gl);
		Thread.yield();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
		// Store the screen density, if possible.
		screenDensity = 240.0f;
		if (view != null) {
			Resources resources = view.getResources();
			if (resources != null) {
				DisplayMetrics metrics = resources.getDisplayMetrics();
				if (metrics != null) {
					screenDensity = (float)metrics.densityDpi;
				}
			}
		}

		// Update viewport size, aspect ratio, and 2D projection matrix.
		viewWidth = width;
		viewHeight = height;
		// A height of 0 makes the aspect ratio infinite or NaN.
		aspectRatio = viewWidth / viewHeight;
		MatrixMath.setOrtho(
			orthoMatrix, 0, width, 0, height, 0.1f, 10.0f
			);

		gl.glViewport(0, 0, width, height);

		// Update ground resolution and zoom.
		updateGroundResolution();
		// The zoom is applied again now that the ground resolution exists, which places the eye
		// for the current zoom level.
		setZoom(zoomLevel);

		// Clear picking and gesture animations.
		pickRequested = false;
		flinging = false;
		flingVelocity = 0;
		rotating = false;
		rotationVelocity = 0;

		// Update matrices (new geometry depends on view width/height).
		updateMatrices();
		matrixDirty = true;

		RenderHandler handler = settings.getOverlayHandler();
		if (handler != null) {
			handler.onSurfaceChanged(gl, width, height);
		}

		// Restart the workers.
		markerWorker.ensureStarted();
		labelWorker.ensureStarted();
		overlayWorker.ensureStarted();

		frameStartMillis = System.currentTimeMillis();
	    reloadLayers();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
		// Set up the basic OpenGL state (depth buffer, blending function, etc).
		setDefaultGlState(gl);

	    // Caches
	    mapContext.tileCache.init(gl);
	    labelCache.reset(gl);
	    spriteTextures.reset(gl);

		// Refresh layer renderers.
		layerRenderers.clear();

		overlayRenderer = new OverlayRenderer(
			this, layerRegistry.getProjector(), mapProjection, settings
			);
		overlayRenderer.setOriginBitmap(originBitmap);
		overlayRenderer.setCursorBitmap(cursorBitmap);
		overlayRenderer.setHoverBitmap(hoverBitmap);
		overlayRenderer.setSelectedBitmap(selectedBitmap);

		// Reset render-state and picking-state objects.
		markerTextureId = 0;
		activeRenderer = null;
		pickedPoint = null;
		pickDirty = true;
		markerStyle = null;
		markerAlpha = 1.0f;
		textureDirty = true;

		pendingLoads = 0;

		RenderHandler handler = settings.getOverlayHandler();
		if (handler != null) {
			handler.onSurfaceCreated(gl, config);
		}

		// Raise priority for the current (GL) thread.
		Thread glThread = Thread.currentThread();
		// Raising the GL thread's priority favors rendering over the worker threads.
		glThread.setPriority(Thread.MAX_PRIORITY);
    }

	/**
	 * Returns the current viewport aspect ratio
	 * (viewport width/height).
	 *
	 * @return the current aspect ratio
	 */
	@Override
	public float getAspectRatio()
	{
		return aspectRatio;
	}

	/**
     * Stops rotating the map.
     */
	@Override
    public void stopRotation()
    {
		rotating = false;
		stateLock.lock();
		try {
			rotationVelocity = 0;
		}
		finally {
			stateLock.unlock();
		}
    }

	/**
	 * Returns a point on the model corresponding to the specified
	 * pixel location in a viewport of the given size.
	 *
	 * @param x the horizontal pixel position on the map
	 * @param y the vertical pixel position on the map
	 * @param width the viewport width
	 * @param height the viewport height
	 * @param ignoreDepthBuffer true to disable the depth range check
	 * @return the corresponding point on the model, or null if none was found
	 */
	public Point3 pickPoint(double x, double y, int width, int height, boolean ignoreDepthBuffer)
	{
		int[] view = { 0, 0, width, height };
		// The projection matrix is built before the lock is taken. buildProjectionMatrix locks on
		// its own, and since the lock is reentrant, nesting it would also work.
		float[] projMatrix = buildProjectionMatrix(width, height);
		stateLock.lock();
		try {
			// Calculate the near and far points of the ray through (x, y).
			double[] viewMatrix = new double[16];
			MatrixMath.setLookAt(
				viewMatrix,
				eye.x, eye.y, eye.z,
				target.x, target.y, target.z,
				upVector.x, upVector.y, upVector.z
				);
			double[] bottomArray = new double[3];
			MatrixMath.unproject(
				x, height - y, 0.0, viewMatrix, 0, projMatrix, 0, view, bottomArray, 0
				);
			double[] topArray = new double[3];
			MatrixMath.unproject(
				x, height - y, 1.0, viewMatrix, 0, projMatrix, 0, view, topArray, 0
				);
			Point3 bottomPoint = new Point3(
				bottomArray[0], bottomArray[1], bottomArray[2]
				);
			Vector3 dirPoint = new Vector3(
				topArray[0] - bottomArray[0],
				topArray[1] - bottomArray[1],
				topArray[2] - bottomArray[2]
				);

			// Find the model point that is projected on the given screen position.
			double[] modelPointArray = mapProjection.intersectRay(bottomPoint, dirPoint, ignoreDepthBuffer);
			for (double distance: modelPointArray) {
				// Skip points behind the eye or beyond the far plane,
				// unless the check is disabled.
				double ga = Vector3.dot(
					new Vector3(eye, target).normalize(), dirPoint
					);
				if (!ignoreDepthBuffer
					&& (!(distance >= 0.0) || !(distance * ga <= maxDepth)))
				{
					continue;
				}

				// Calculate world position along the ray.
				double pickX = bottomPoint.x + dirPoint.x * distance;
				double pickY = bottomPoint.y + dirPoint.y * distance;
				double pickZ = bottomPoint.z + dirPoint.z * distance;

				return new Point3(pickX, pickY, pickZ);
			}
		}
		finally {
			stateLock.unlock();
		}
		return null;
	}

	/**
	 * Sets the current camera state from the eye, target and up vector.
	 * Also updates the fling and rotation velocities.
	 *
	 * @param eyeX the x position of the camera
	 * @param eyeY the y position of the camera
	 * @param eyeZ the z position of the camera
	 * @param targetX the x value of the target point
	 * @param targetY the y value of the target point
	 * @param targetZ the z value of the target point
	 * @param upX the x value of the up vector
	 * @param upY the y value of the up vector
	 * @param upZ the z value of the up vector
	 * @param resetHeading true to cancel heading animation and derive the heading from the new camera
	 * @param resetTilt true to cancel tilt animation and derive the tilt from the new camera
	 * @param resetZoom true to cancel zoom animation and derive the zoom from the new camera
	 */
	@Override
	public void setCameraState(double eyeX, double eyeY, double eyeZ, double targetX, double targetY, double targetZ, double upX, double upY, double upZ, boolean resetHeading, boolean resetTilt, boolean resetZoom)
	{
		// Cancel the affected camera animations.
		cameraAnimator.cancelType(0);
		cameraAnimator.cancelType(1);
		if (resetHeading) {
			cameraAnimator.cancelType(2);
		}
		if (resetTilt) {
			cameraAnimator.cancelType(4);
		}
		if (resetZoom) {
			cameraAnimator.cancelType(3);
		}

		// Make sure the target is constrained to the surface.
		Point3 newTarget = mapProjection.clampToSurface(
			new Point3(targetX, targetY, targetZ)
			);

		stateLock.lock();
		try {
			// Update fling velocity (roughly).
			float newVelocity = (float)coordinateSystem.distance(
				target, newTarget
				);
			// Folds the distance against 1000e3 so that a jump near that span counts as a short
			// move, not a large one. Example: a distance of 999e3 gives min(999e3, 1e3) * 0.9 =
			// 900. The result is then damped by 0.9.
			newVelocity = Math.min(newVelocity, 1000.0e3f - newVelocity) * 0.9f;
			flingVelocity = flingVelocity * 0.8f;
			// The old velocity decays by 0.8 on each update. A new move replaces it, and the drag
			// endpoints along with it, only when it exceeds a quarter of the decayed value, so
			// small jitter does not redirect a running fling.
			if (newVelocity > flingVelocity * 0.25f) {
				flingVelocity = newVelocity;
				dragStart = target;
				dragEnd = newTarget;
			}
			// This stop threshold scales with 1/zoomFactor squared, the same way as the threshold
			// in updateFling, so the same screen speed stops the fling at any zoom. Example: at
			// zoomFactor 4, a velocity below sqrt(3e8)/4, about 4330, stops the fling.
			if (flingVelocity * flingVelocity < 3.0e8f / (zoomFactor * zoomFactor)) {
				stopFling();
			}

			eye = new Point3(eyeX, eyeY, eyeZ);
			target = new Point3(newTarget);
			upVector = new Vector3(upX, upY, upZ).normalize();

			// Save the current heading.
			float prevHeading = heading;

			// Make sure the current camera heading, tilt and zoom matches the current
			// state.
			updateAnglesFromMatrix(resetHeading, resetTilt, resetZoom);

			// Update rotation velocity, and stop rotating if it is small.
			float newRotationVelocity = heading % 360 - prevHeading % 360;
			if (newRotationVelocity > 180) {
				newRotationVelocity -= 360;
			}
			else if (newRotationVelocity < -180) {
				newRotationVelocity += 360;
			}
			newRotationVelocity *= 0.7f;
			rotationVelocity = 0.8f * rotationVelocity;
			if (Math.abs(newRotationVelocity) > Math.abs(rotationVelocity)) {
				rotationVelocity = newRotationVelocity;
			}
			// A velocity under 3 degrees per update, whose square is below 9, stops rotation here.
			// updateRotation uses a lower limit of 0.5 degrees once rotation is already running.
			if (rotationVelocity * rotationVelocity < 9.0) {
				stopRotation();
			}

			// Keep the target within the allowed bounds.
			clampTarget();

			// Signal that the GL thread should update its matrices, and
			// that it should redraw for the updated matrices.
			matrixDirty = true;
			refreshLayers();
		}
		finally {
			stateLock.unlock();
		}
	}

    /**
     * Selects a specific item.
     *
     * @see #clearSelection
     */
    public void selectItem(Drawable item)
    {
    	if (item == null) {
    		clearSelection();
    		return;
    	}

    	app.layer.Layer layer = item.getLayer();
    	if (layer == null) {
    		clearSelection();
    		return;
    	}
    	if (!layer.isEnabled() || !layer.isVisibleAt(zoomLevel)) {
    		clearSelection();
    		return;
    	}

		selectedItem = item;
		pickDirty = true;
		textureDirty = true;
		lastPickedPoint = item.getAnchor(null);
		scheduleRedraw();
    }

	/**
	 * Schedules the view to be redrawn, unless a redraw request
	 * has already been scheduled.
	 */
	@Override
	public void scheduleRedraw()
	{
		// frameRequested coalesces redraw requests. It stays set until onDrawFrame clears it, and
		// it is set even when the view has no handler yet, in which case no frame is requested.
		if (frameRequested) {
			return;
		}

		GLSurfaceView view = getView();
		if (view != null) {
			frameRequested = true;
			if (view.getHandler() != null) {
				view.requestRender();
			}
		}
	}

    /**
     * Sets basic OpenGL state for rendering.
     */
    protected void setDefaultGlState(GL10 gl)
    {
		// Clear any lingering errors.
		gl.glGetError();

		// Default state:
		// * Backface culling
	    gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);

		// * Vertex and texture coordinate arrays, texturing, blending, alpha test
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    	gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    	gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    	gl.glEnable(GL10.GL_TEXTURE_2D);
    	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    	gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    	gl.glAlphaFunc(GL10.GL_GREATER, 0.01f);
    	gl.glEnable(GL10.GL_ALPHA_TEST);
    	gl.glDisable(GL10.GL_DITHER);
    	gl.glDisable(GL10.GL_DEPTH_TEST);
    	gl.glDepthFunc(GL10.GL_LEQUAL);
    	gl.glDepthMask(true);
    }
	//------------------------------------------------------------------------
	/**
	 * Sets the bitmap to use for the origin marker.
	 *
	 * <p>Changes take effect on the next redraw.
	 */
	@Override
	public void setOriginBitmap(Bitmap bitmap)
    {
		originBitmap = bitmap;
		if (overlayRenderer != null) {
			overlayRenderer.setOriginBitmap(bitmap);
		}
		scheduleRedraw();
    }

    /**
     * Sets the basic OpenGL state for the custom render handler.
     */
    protected void setLayerGlState(GL10 gl)
    {
		// Clear any lingering errors.
		gl.glGetError();

		// Layer state:
		// * Blending function: source.rgb * source.a + dest.rgb * (1 - source.a)
		// * Texture enabled, no texture bound
		// * Vertex/texcoord arrays
		// * Depth test disabled, depth function LEQUAL
		// * Updating the depth buffer is enabled
	    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    	gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    	gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	    gl.glDisable(GL10.GL_DEPTH_TEST);
    	gl.glDepthFunc(GL10.GL_LEQUAL);
    	gl.glDepthMask(true);
    }
    //------------------------------------------------------------------------

    /**
     * Schedules all layers for a refresh after a camera change.
     */
    @Override
    public void refreshLayers()
    {
		for (app.layer.Layer layer: (List<app.layer.Layer>)layerRegistry.getLayers()) {
			if (layer instanceof RouteLayer) {
				markerWorker.schedule((RouteLayer)layer, 400);
			}
			if (layer instanceof Feature) {
				labelWorker.schedule((Feature)layer, 400);
			}
			if (layer instanceof LabelLayer) {
				overlayWorker.schedule(layer, 100);
			}
		}
		RenderHandler handler = settings.getOverlayHandler();
		if (handler != null) {
			handler.postCreate();
		}
		scheduleRedraw();
    }

    /**
     * Loads the camera matrices into OpenGL, if they have changed.
     */
    protected void applyCameraMatrices(GL10 gl)
    {
		stateLock.lock();
		try {
			if (matrixDirty) {
				matrixDirty = false;
				updateMatrices();
				updateGroundPlane();
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadMatrixf(projectionMatrix, 0);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadMatrixf(inverseViewMatrix, 0);
				pickDirty = true;
			}
			RenderHandler handler = settings.getOverlayHandler();
			if (handler != null) {
				handler.beforeDraw(gl);
			}
		}
		finally {
			stateLock.unlock();
		}
    }

	/**
	 * Sets the camera pitch in degrees, within the allowed limits.
	 *
	 * @param pitch the new camera pitch
	 */
	@Override
	public void setTilt(float pitch)
	{
		ZoomLimits limits = viewConstraints.getTiltLimits();
		float clampedPitch = MathUtils.clamp(pitch, limits.min, limits.max);
		// lock is called outside the try. If the subtraction threw, the lock would stay held.
		stateLock.lock();
		// Pitch and tilt are complementary: pitch 90 gives tilt 0. The clamping limits apply to
		// pitch.
		float newTilt = 90.0f - clampedPitch;
		try {
			tilt = newTilt;
			recalculateCamera();
			matrixDirty = true;
			refreshLayers();
		}
		finally {
			stateLock.unlock();
		}
	}

    /**
     * Creates, synchronizes and releases layer renderers so that they
     * match the registered layers.
     */
    protected void syncLayerRenderers(GL10 gl)
    {
		// Release all renderers after a projection change.
		if (projectionChanged) {
			// Each renderer is released before its key is removed, so its GL resources are freed
			// on the GL thread.
			Iterator iterator = layerRenderers.keySet().iterator();
			while (iterator.hasNext()) {
				app.layer.Layer layer = (app.layer.Layer)iterator.next();
				((Layer)layerRenderers.get(layer)).release(gl);
				iterator.remove();
			}
			projectionChanged = false;
		}

		List layers = layerRegistry.getLayers();
		for (app.layer.Layer layer: (List<app.layer.Layer>)layers) {
			Layer layerRenderer = (Layer)layerRenderers.get(layer);
			if (layerRenderer == null) {
				layerRenderer = createLayerRenderer(layer);
				if (layerRenderer == null) {
					continue;
				}
				layerRenderers.put(layer, layerRenderer);
			}
			try {
				layerRenderer.sync(gl);
			}
			catch (Throwable e) {
				Logger.error("MapRenderer3D: exception while synchronizing " +
					layer.getClass().getSimpleName() + ": " + e.getMessage()
					);
				layerRenderers.remove(layer);
			}
		}

		// Release renderers of removed layers.
		Iterator iterator = layerRenderers.keySet().iterator();
		while (iterator.hasNext()) {
			app.layer.Layer layer = (app.layer.Layer)iterator.next();
			// contains relies on the layers' equals, and is linear in the number of layers for
			// each renderer.
			if (!layers.contains(layer)) {
				((Layer)layerRenderers.get(layer)).release(gl);
				iterator.remove();
			}
		}

		// Keep redrawing until all renderers are ready.
		for (Layer layerRenderer: (Collection<Layer>)layerRenderers.values()) {
			// One unready renderer is enough to request another frame, and the scan stops there.
			if (!layerRenderer.isReady()) {
				scheduleRedraw();
				break;
			}
		}
    }

	/**
	 * Sets the zoom level, within the allowed limits, and moves the eye
	 * accordingly.
	 *
	 * @param zoomLevel the new zoom level
	 */
	@Override
	public void setZoom(float zoomLevel)
	{
		ZoomLimits limits = viewConstraints.getZoomLimits();
		float clampedZoom = MathUtils.clamp(zoomLevel, limits.min, limits.max);
		stateLock.lock();
		try {
			this.zoomLevel = clampedZoom;
			double zoom = clampedZoom;
			zoomFactor = (float)Math.pow(2.0, zoom);
			// A groundResolution of 0 means onSurfaceChanged has not run yet. Only zoomLevel and
			// zoomFactor are stored then; onSurfaceChanged calls setZoom again once the resolution
			// is known.
			if (groundResolution > 0.0f) {
				Vector3 eyeDir = new Vector3(target, eye);
				// Rescales the eye-to-target vector to groundResolution / 2^zoom. Example: a
				// resolution of 1000 at zoom 3 places the eye 125 units from the target, along the
				// same direction. The eye is not moved before the first surface change, while
				// groundResolution is still 0.
				double scale = groundResolution / Math.pow(2.0, zoom) / eyeDir.length();
				eye = new Point3(
					target.x + eyeDir.x * scale,
					eyeDir.y * scale + target.y,
					eyeDir.z * scale + target.z
					);
				matrixDirty = true;
				refreshLayers();
			}
		}
		finally {
			stateLock.unlock();
		}
	}

    /**
     * Updates the marker style, texture and callout of the picked item.
     */
    protected void updateMarker(GL10 gl)
    {
		Renderer previousRenderer = activeRenderer;
		Drawable item = pickedItem;
		Renderer newRenderer;
		if (item != null) {
			newRenderer = item.getRenderer();
			// A new renderer or a changed one forces a texture reload. The pick point is
			// recomputed only if it is missing.
			if (newRenderer != null && (newRenderer != previousRenderer || newRenderer.isChanged())) {
				textureDirty = true;
				if (pickedPoint == null) {
					pickDirty = true;
				}
			}
		}
		else {
			newRenderer = null;
		}
		activeRenderer = newRenderer;

		GroundPoint previousPoint = pickedPoint;
		if (pickDirty) {
			pickDirty = false;
			updatePickedPoint(pickedItem);
		}
		if (textureDirty) {
			textureDirty = false;
			if (newRenderer != null) {
				markerStyle = newRenderer.render();
				markerAlpha = newRenderer.getAnchorOffset();
				uploadMarkerTexture(gl, markerStyle.bitmap);
			}
		}

		GLSurfaceView view = getView();
		// The callout is dismissed and shown again only when the renderer or the pick point object
		// changes, not on every frame.
		if (newRenderer != previousRenderer || pickedPoint != previousPoint) {
			if (previousRenderer != null && view != null) {
				previousRenderer.dismiss(view);
			}
			if (newRenderer != null) {
				GroundPoint point = pickedPoint;
				if (point != null && view != null) {
					newRenderer.show(view, (float)point.x, (float)point.y);
				}
			}
		}
    }

	/**
	 * Returns the current zoom level.
	 *
	 * @return the current zoom level
	 */
	@Override
	public float getZoomLevel()
	{
		return zoomLevel;
	}

	/**
	 * Moves the camera target, optionally animated.
	 *
	 * @param x the new x target
	 * @param y the new y target
	 * @param z the new z target
	 * @param durationMillis the animation time
	 * @param keepUp see {@link #setTarget}
	 */
	@Override
	public void setTargetAnimated(double x, double y, double z, int durationMillis, boolean keepUp)
	{
		stopFling();
		stopRotation();
		if (durationMillis > 0) {
			// Animation channel 1 transforms the up vector along with the target, while channel 0
			// keeps the heading.
			cameraAnimator.enqueueMove(!keepUp ? 1 : 0, durationMillis, new Point3(x, y, z));
		}
		else {
			cameraAnimator.cancelType(0);
			cameraAnimator.cancelType(1);
			setTarget(x, y, z, keepUp);
		}
	}

	/**
	 * Returns the current ground resolution.
	 *
	 * @return the current ground resolution
	 */
	@Override
	public float getGroundResolution()
	{
		return groundResolution;
	}

    //------------------------------------------------------------------------
    /**
     * Stops redrawing the map.
     *
     * <p>onResume() must be called before this renderer
     * is used again.
     */
	@Override
	public void onPause()
    {
        Renderer renderer = activeRenderer;
        if (renderer != null)
        {
            // view may be null here, if no view was ever set.
            renderer.dismiss(view);
            activeRenderer = null;
        }
        overlayWorker.requestStop();
        labelWorker.requestStop();
        markerWorker.requestStop();

        overlayWorker.waitForStop();
        labelWorker.waitForStop();
        markerWorker.waitForStop();

        gestureHandler.onPause();
    }
	/**
	 * Starts redrawing the map.
	 */
	@Override
    public void onResume()
    {
        updateMatrices();
        gestureHandler.onReset();
        gestureHandler.onResume();

        // Threads that have finished cannot be restarted, so stopped workers are replaced with new
        // instances.
        if (!markerWorker.isAlive()) {
            markerWorker = new RedrawThread(this, mapContext);
        }

        if (!labelWorker.isAlive()) {
            labelWorker = new FeatureLabelUpdater(this, mapContext);
        }

        if (!overlayWorker.isAlive()) {
            overlayWorker = new LabelPlacer(this, mapContext);
        }

        markerWorker.ensureStarted();
        labelWorker.ensureStarted();
        overlayWorker.ensureStarted();

        reloadLayers();

        scheduleRedraw();
    }

    public GLSurfaceView getView()
    {
    	return view;
    }

    /**
     * Requests picking without tap notification at the specified view position.
     *
     * @param x the horizontal position on the view
     * @param y the vertical position on the view
     */
    @Override
    public void onLongPress(float x, float y)
    {
        touchPoint.set(x, viewHeight - y);
		pickRequested = true;
		scheduleRedraw();
    }

    /**
     * Starts the fling animation.
     */
    @Override
    public void startFling()
    {
        flinging = true;
        scheduleRedraw();
    }

}
