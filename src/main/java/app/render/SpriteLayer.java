/*
 * Draws marker sprites as textured quads, batching consecutive sprites that share a bitmap, and
 * can redraw them in per-sprite picking colors. draw and drawPicking both act only in the pass
 * that matches the model's overlay flag. They gather the visible sprites into the reused sprites
 * array, sorted when the model is an overlay, and flush a batch whenever the bitmap changes or the
 * batch grows too large. flushBatch has QuadRenderer emit each quad's positions and texture
 * coordinates, then adds one color for each emitted vertex. project maps a sprite's quad corner
 * back into world space.
 */
package app.render;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import app.animation.QuadRenderer;
import app.gl.BufferUtil;
import app.gl.MatrixMath;
import app.gl.VertexBuffer;
import styles.SpriteRender;
import coords.CoordinateSystem;
import core.ClearColor;
import core.Frame;
import model.MarkerStyle;
import core.Point3;
import drawables.Drawable;
import drawables.Sprite;
import drawing.LightingSource;
import app.markers.MarkerLayer;
import app.cache.TextureCache;

/**
 * Sprite rendering layer.
 */
public class SpriteLayer extends LayerBase {
	/**
	 * Compares sprites by z order, then by depth.
	 */
	private class DepthComparator implements Comparator {
		/**
		 * Set by sortSprites just before each sort.
		 */
		Frame camera;

		/**
		 * Lower z order sorts first. Ties are broken by ascending view-space z, taken as the dot
		 * product of the position with the third row of the column-major view matrix (elements 2,
		 * 6, 10 and 14).
		 */
		public int compareDepth(Sprite a, Sprite b) {
			if (a.getZOrder() != b.getZOrder())
				return (a.getZOrder() < b.getZOrder()) ? -1 : 1;

			Point3 aPosition = a.getState().position;
			Point3 bPosition = b.getState().position;

			double[] cameraView = camera.viewMatrix;

			float aDepth = (float)(aPosition.x * cameraView[2] +
			                       aPosition.y * cameraView[6] +
			                       aPosition.z * cameraView[10] +
			                       cameraView[14]);

			float bDepth = (float)(bPosition.x * cameraView[2] +
			                       bPosition.y * cameraView[6] +
			                       bPosition.z * cameraView[10] +
			                       cameraView[14]);

			return Float.compare(aDepth, bDepth);
		}

		@Override
		public int compare(Object a, Object b) {
			return compareDepth((Sprite)a, (Sprite)b);
		}
	}

	private final MarkerLayer model;
	private final TextureCache textures;
	private final QuadRenderer projector;
	private final DepthComparator depthSorter = new DepthComparator();
	/**
	 * Scratch RGBA for the picking color of the current sprite, reused for every sprite.
	 */
	private final float[] tint = new float[4];

	private final VertexBuffer positions = new VertexBuffer();
	private final VertexBuffer texCoords = new VertexBuffer();
	private final VertexBuffer colors = new VertexBuffer();

	/**
	 * Reallocated only when the visible count changes, otherwise refilled in place.
	 */
	private Sprite[] sprites = new Sprite[0];
	private ArrayList visibleSprites = new ArrayList();
	private ArrayList batch = new ArrayList();

	/**
	 * Constructs the sprite layer.
	 */
	public SpriteLayer(MarkerLayer model, CoordinateSystem context, TextureCache textures) {
		super(context);
		this.model = model;
		this.projector = new QuadRenderer(this.context);
		this.textures = textures;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void release(GL10 gl) {
	}

	@Override
	public void draw(GL10 gl, Frame frame, Pass pass) {
		// An overlay model draws only in the OVERLAY pass; any other model draws only in BASE.
		if ((pass == Pass.OVERLAY) != model.isOverlay())
			return;

		List model = this.model.getSprites();
		if (model == null || model.isEmpty())
			return;

		sortSprites(model, frame);
		projector.setViewport(frame);
		// The modelview is reset to identity for the batches, and glPopMatrix restores it
		// afterwards.
		gl.glPushMatrix();
		gl.glLoadIdentity();

		Bitmap batchTexture = null;
		for (Sprite sprite : sprites) {
			SpriteRender render = (SpriteRender)sprite.getState().render;
			if (render == null)
				continue;

			MarkerStyle style = render.style;

			// Because batchTexture starts as null, the first sprite never flushes. The size check
			// runs before the add, so a batch holds at most 2049 sprites.
			boolean flush = style.bitmap != batchTexture && batchTexture != null;
			flush |= batch.size() > 2048;

			if (flush) {
				flushBatch(gl, batch, batchTexture, frame, null);
				batch.clear();
			}

			batch.add(sprite);
			batchTexture = render.style.bitmap;
		}

		// The final flush runs only when the last added sprite's bitmap is non-null.
		if (batchTexture != null) {
			flushBatch(gl, batch, batchTexture, frame, null);
			batch.clear();
		}

		gl.glPopMatrix();
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	@Override
	public void drawPicking(GL10 gl, Frame frame, LightingSource picking, Pass pass) {
		if ((pass == Pass.OVERLAY) != model.isOverlay())
			return;

		List model = this.model.getSprites();
		if (model == null || model.isEmpty())
			return;

		sortSprites(model, frame);
		projector.setViewport(frame);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		Bitmap batchTexture = null;
		for (Sprite sprite : sprites) {
			SpriteRender render = (SpriteRender)sprite.getState().render;
			if (render == null)
				continue;

			// Picking uses the effect style, and sprites without one are left out of picking.
			MarkerStyle style = render.effectStyle;
			if (style == null)
				continue;

			boolean flush = style.bitmap != batchTexture && batchTexture != null;
			flush |= batch.size() > 2048;

			if (flush) {
				flushBatch(gl, batch, batchTexture, frame, picking);
				batch.clear();
			}

			batch.add(sprite);
			batchTexture = render.effectStyle.bitmap;
		}

		if (batchTexture != null) {
			flushBatch(gl, batch, batchTexture, frame, picking);
			batch.clear();
		}

		gl.glPopMatrix();
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	@Override
	public Point3 project(Drawable drawable, Frame frame, Point3 input) {
		if (drawable instanceof Sprite) {
			Sprite sprite = (Sprite)drawable;
			SpriteRender render = (SpriteRender)sprite.getState().render;
			// A sprite with no render state is not drawn, so it has no projection either.
			if (render == null)
				return null;
			double[] matrix = new double[16];

			projector.setViewport(frame);

			Point3 position = sprite.getState().position;
			double[] rotation = sprite.getState().rotation;
			MarkerStyle style = render.style;

			// transformQuad fills matrix with the quad transform; if it fails, the sprite has no
			// projection.
			if (!projector.transformQuad(sprite, render, position, rotation, 0.0f, style.width, style.height, matrix)) {
				return null;
			}

			double[] camera = new double[16];

			MatrixMath.invert(camera, 0, frame.viewMatrix, 0);

			// Slots 0 to 3 hold the local corner point; for example, a render of 64 by 32 gives
			// (-32, -16, 0, 1). Slots 4 to 7 are scratch space. The first multiply writes the
			// quad-transformed point into slots 4 to 7, and the second maps it through the inverse
			// view matrix back into slots 0 to 3.
			double[] destination = { -0.5 * render.width, -0.5 * render.height, 0, 1, 0, 0, 0, 0 };

			MatrixMath.multiplyTransposedVector(destination, 4, matrix, 0, destination, 0);
			MatrixMath.multiplyTransposedVector(destination, 0, camera, 0, destination, 4);

			return new Point3(destination[0], destination[1], destination[2]);
		} else {
			return input;
		}
	}

	@Override
	public void sync(GL10 gl) {
	}

	private void sortSprites(List collection, Frame frame) {
		visibleSprites.clear();

		for (Sprite i : (List<Sprite>)collection) {
			// Hidden sprites are dropped before sorting and batching.
			if (!i.getState().visible)
				continue;

			visibleSprites.add(i);
		}

		if (sprites.length != visibleSprites.size())
			sprites = new Sprite[visibleSprites.size()];

		visibleSprites.toArray(sprites);

		// Only overlay models are depth-sorted; base sprites keep the model's order.
		if (model.isOverlay()) {
			depthSorter.camera = frame;
			Arrays.sort(sprites, depthSorter);
		}
	}

	private void flushBatch(GL10 gl, List batch, Bitmap texture, Frame frame, LightingSource picking) {
		positions.clear();
		texCoords.clear();
		colors.clear();

		// Each quad is reserved as six vertices (two triangles): 6×3 position floats, 6×2 texture
		// floats and 6×4 color floats.
		positions.reserve(18 * batch.size());
		texCoords.reserve(12 * batch.size());
		colors.reserve(24 * batch.size());

		int offset;
		for (Object item : batch) {
			Sprite sprite = (Sprite)item;
			// A picking buffer selects the effect style, a per-sprite tint and nearest filtering.
			boolean sharpEdges = (picking != null);
			SpriteRender render = (SpriteRender)sprite.getState().render;
			if (render == null) {
				continue;
			}

			// Marks where this sprite's positions start, so the loops below add one color for each
			// new vertex. For example, 18 new floats step offset by 3 six times, adding six
			// colors.
			offset = positions.size();
			if (!projector.emitQuad(sprite,
			                        render,
			                        sprite.getState().position,
			                        sprite.getState().rotation,
			                        sprite.getState().offset,
			                        positions,
			                        sharpEdges ? render.effectStyle : render.style,
			                        texCoords)) {
				// When the quad is not emitted, no colors are added, which keeps the colors
				// aligned with the positions.
				continue;
			}

			if (sharpEdges) {
				BufferUtil.toRgba(picking.getColor(sprite), tint);
				while (offset < positions.size()) {
					colors.add(tint[0],
					           tint[1],
					           tint[2],
					           tint[3]);

					offset += 3;
				}
			} else {
				ClearColor clear = render.color;
				while (offset < positions.size()) {
					// Premultiplied color: red 1 at alpha 0.5 gives (0.5, 0, 0, 0.5).
					colors.add(clear.red * clear.alpha,
					           clear.green * clear.alpha,
					           clear.blue * clear.alpha,
					           clear.alpha);

					offset += 3;
				}
			}
		}

		if (picking == null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures.getTexture(gl, texture));
		} else {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures.getTexture(gl, texture));
			// Nearest filtering keeps sampled texels from blending at quad edges while picking.
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		}

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, positions.slice(0, positions.size()));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords.slice(0, texCoords.size()));
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors.slice(0, colors.size()));
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		// Three position floats per vertex give the vertex count.
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, positions.size() / 3);
	}
}
