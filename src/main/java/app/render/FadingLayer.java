/*
 * Draws textured polygon tiles and cross-fades to a new tile list whenever the scene's version
 * changes. Each frame, sync swaps in the new tile list, records the keys found in both the old and
 * new lists, and raises fadeAlpha from 0 toward 1. Then draw paints the outgoing tiles opaque and
 * the shared tiles opaque, and paints new tiles at fadeAlpha. Every drawn tile is shaded against
 * the normal that the coordinate system gives at the eye, and its vertices are shifted by the eye
 * position before upload.
 */
package app.render;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import app.gl.VertexBuffer;
import coords.CoordinateSystem;
import core.ClearColor;
import core.Frame;
import core.MapConfig;
import core.MutablePoint3;
import core.Point3;
import core.RenderSettings;
import mesh.TileBatch;
import app.polygon.PolygonLayer;
import texturing.TileTextures;

/**
 * Renders polygon data tiles.
 */
public class FadingLayer implements Layer {
	private final PolygonLayer scene;
	private final TileTextures textures;
	private final CoordinateSystem coordinates;
	private final RenderSettings settings;
	private MutablePoint3 light = new MutablePoint3();
	private List previousTiles;
	private List currentTiles;
	/**
	 * Keys of tiles present in both the previous and current lists. These draw at full opacity
	 * from the current list and are skipped in the previous list, so they are painted once.
	 */
	private Set fadedIn = new HashSet();
	/**
	 * Opacity of newly arrived tiles, kept within 0 to 1; a value of 1 means no fade is running.
	 */
	private float fadeAlpha;
	private long lastVersion;

	/**
	 * Grown only when too short, so it can be longer than the data; the real float count is passed
	 * to the buffer each time.
	 */
	private float[] vertexScratch = new float[0];
	private VertexBuffer vertexBuffer = new VertexBuffer();

	private float[] colorScratch = new float[0];
	private VertexBuffer colorBuffer = new VertexBuffer();

	/**
	 * Constructs the tile layer.
	 */
	public FadingLayer(PolygonLayer scene, CoordinateSystem coordinates, TileTextures textures, RenderSettings settings) {
		this.scene = scene;
		this.coordinates = coordinates;
		this.textures = textures;
		this.settings = settings;
	}

	@Override
	public boolean isReady() {
		return (fadeAlpha >= 1);
	}

	@Override
	public void release(GL10 gl) {
	}

	@Override
	public void draw(GL10 gl, Frame frame, Pass pass) {
		// Tiles take part only in the base pass.
		if (pass != Pass.BASE)
			return;

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);

		ClearColor clear = scene.getColor();

		coordinates.normalAt(frame.eye.x,
		                  frame.eye.y,
		                  frame.eye.z,
		                  light);
		// Outgoing tiles are drawn first so the fading-in tiles blend over them. Once fadeAlpha
		// reaches 1 they are dropped.
		if (fadeAlpha < 1.0f && previousTiles != null) {
			for (TileBatch i : (List<TileBatch>)previousTiles) {
				if (fadedIn.contains(i.key))
					continue;

				drawTiles(gl, i, frame, clear, 1.0f);
			}
		}

		if (currentTiles != null) {
			for (TileBatch i : (List<TileBatch>)currentTiles) {
				drawTiles(gl, i, frame, clear, fadedIn.contains(i.key) ? 1.0f : fadeAlpha);
			}
		}

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void sync(GL10 gl) {
		long currentVersion = scene.getVersion();
		if (currentVersion != lastVersion) {
			List updatedTiles = scene.getTiles();
			// The first tile list appears at once because there is nothing to fade from; each
			// later change restarts the fade at 0.
			fadeAlpha = (currentTiles == null ? 1.0f : 0.0f);
			previousTiles = currentTiles;
			currentTiles = updatedTiles;
			fadedIn.clear();

			// Collect tiles present in both the old and the new set.
			if (currentTiles != null && previousTiles != null) {
				HashMap mapping = new HashMap();

				for (TileBatch i : (List<TileBatch>)previousTiles) {
					mapping.put(i.key, i);
				}

				for (TileBatch i : (List<TileBatch>)currentTiles) {
					if (mapping.containsKey(i.key)) {
						fadedIn.add(i.key);
					}
				}
			}

			lastVersion = currentVersion;
		}

		// From 0, about ten sync calls reach 1. The clamp below caps any overshoot from float
		// rounding.
		if (fadeAlpha < 1.0f) {
			fadeAlpha += 0.1f;
		}

		if (fadeAlpha > 1.0f)
			fadeAlpha = 1.0f;

		// Any of these conditions ends the fade at once: fading disabled, a translucent scene
		// color, or the scene not being the active layer.
		if (!settings.isAnimationEnabled() || !scene.isFadeEnabled())
			fadeAlpha = 1.0f;

		if (scene.getColor().alpha < 1.0f)
			fadeAlpha = 1.0f;

		MapConfig config = scene.getContext();
		if (config != null && config.activeLayer.get() != scene)
			fadeAlpha = 1.0f;
	}

	private void drawTiles(GL10 gl, TileBatch batch, Frame frame, ClearColor clear, float alpha) {
		// A texture id of 0 means the source has no texture, so the tile is skipped.
		int texture = textures.getTextureId(batch.key.source);
		if (texture == 0)
			return;

		if (!batch.key.tile.bounds.isVisible(frame.frustum, frame.eye))
			return;

		Point3 view = frame.eye;
		double[] positions = batch.positions;

		if (vertexScratch.length < positions.length)
			vertexScratch = new float[positions.length];

		float[] vertexData = vertexScratch;
		double x = view.x;
		double y = view.y;
		double z = view.z;

		// The subtraction is done in double before the float cast, so coordinates near the camera
		// stay small and keep their precision.
		for (int i = 0; i < positions.length; i += 3) {
			vertexData[i] = (float)(positions[i] - x);
			vertexData[i + 1] = (float)(positions[i + 1] - y);
			vertexData[i + 2] = (float)(positions[i + 2] - z);
		}

		vertexBuffer.set(vertexData, positions.length);

		// Tile alpha is scaled by the scene alpha, and the RGB values below are premultiplied by
		// it.
		alpha *= clear.alpha;

		float cR = (clear.red * alpha);
		float cG = (clear.green * alpha);
		float cB = (clear.blue * alpha);

		float[] normals = batch.normals;
		float[] colorData;

		// Each vertex has 3 normal floats and 4 color floats, so 30 normal floats (10 vertices)
		// need 40 color floats.
		if (colorScratch.length < 4 * normals.length / 3)
			colorScratch = new float[4 * normals.length / 3];

		colorData = colorScratch;

		float nX = (float)light.x;
		float nY = (float)light.y;
		float nZ = (float)light.z;

		for (int i = 0, j = 0; i < normals.length; i += 3, j += 4) {
			float d = normals[i] * nX + normals[i + 1] * nY + normals[i + 2] * nZ;
			// A dot product of 1 gives full shade and 0 gives 0.45, so faces turned away from the
			// normal stay partly lit.
			float shade = 0.45f + 0.55f * d;

			colorData[j] = shade * cR;
			colorData[j + 1] = shade * cG;
			colorData[j + 2] = shade * cB;
			colorData[j + 3] = alpha;
		}

		colorBuffer.set(colorData, 4 * normals.length / 3);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer.slice(0, vertexBuffer.size()));
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, batch.texCoords);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer.slice(0, colorBuffer.size()));
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		// The index count is the capacity of the index buffer.
		gl.glDrawElements(GL10.GL_TRIANGLES, batch.indices.capacity(), GL10.GL_UNSIGNED_SHORT, batch.indices);
	}
}
