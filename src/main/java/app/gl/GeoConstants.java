package app.gl;

/**
 * Constants shared by the map models and the camera.
 */
public abstract class GeoConstants {

	/**
	 * Half the frustum height over its distance from the eye (tan of half the vertical field of
	 * view, about 53 degrees).
	 */
	public static final double FRUSTUM_SCALE = 0.5;

	/**
	 * Zoom level z puts the eye at groundResolution / 2^z, so the zoom is
	 * log(distance / groundResolution) / -ln 2.
	 */
	public static final double ZOOM_LOG_BASE = -Math.log(2.0);

	/**
	 * Chosen so that at zoom z a tile of the set tile size spans 1/2^z of the equator, as web
	 * map tiles do: with the eye at viewHeight * radius / (tileSize * tileScale) at zoom 0, the
	 * view height (2 * distance * FRUSTUM_SCALE) holds viewHeight / tileSize equators.
	 */
	public static final float tileScale = (float)(FRUSTUM_SCALE / Math.PI);
}
