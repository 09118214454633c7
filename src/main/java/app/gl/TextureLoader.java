package app.gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Texture loader utilities.
 */
public abstract class TextureLoader {
	
	/**
	 * Corners of a unit quad centred on the origin, in triangle-strip order: bottom-left,
	 * bottom-right, top-left, top-right.
	 */
	private static final float quadVertices[] = { 
		-0.5F, -0.5F, 0.0F, 
		+0.5F, -0.5F, 0.0F, 
		-0.5F, +0.5F, 0.0F, 
		+0.5F, +0.5F, 0.0F 
	};
	
	private static final java.nio.FloatBuffer quadBuffer;
	static {
		// Four vertices of three floats at four bytes each gives 48 bytes; GL needs a direct
		// buffer it can read outside the Java heap.
		java.nio.ByteBuffer vbb = java.nio.ByteBuffer.allocateDirect(
				(quadVertices.length * Float.SIZE) / 8
		);
		// Native byte order is required or GL would read swapped floats.
		vbb.order(java.nio.ByteOrder.nativeOrder());
		quadBuffer = vbb.asFloatBuffer();
		quadBuffer.put(quadVertices);
		// Rewind so GL reads from the first vertex, since put left the position at the end.
		quadBuffer.position(0);
	}
	
	
	public static int createMipmapTexture(GL10 gl, Bitmap src) {
		// Mipmaps are built only for power-of-two sizes of at least 2x2; anything else falls back
		// to a plain linear texture. For 256, 256 & 255 is 0, so it passes.
		if (src.getWidth() < 2 ||
			src.getHeight() < 2 ||
			((src.getWidth() & (src.getWidth() - 1)) != 0) ||
			((src.getHeight() & (src.getHeight() - 1)) != 0)) 
		{
			return createTexture(gl, src);
		}
		
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		int textureID = textures[0];
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		// Work on a copy so src is never recycled by the loop below.
		Bitmap current = Bitmap.createScaledBitmap(src, src.getWidth(), src.getHeight(), false);
		int w = current.getWidth();
		int h = current.getHeight();
		
		
		int level = 0;
		
		// Each pass uploads one level and halves both sides, keeping a side at 1 once it reaches
		// 1; 256x64 gives 256x64, 128x32, 64x16, 32x8, 16x4, 8x2, 4x1, 2x1, 1x1, nine levels.
		while (h >= 1 || w >=1) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, current, 0);
			
			// Stop after uploading the 1x1 level, which is the last one.
			if (h == 1 && w == 1) break;				 
			
			h = Math.max(h/2, 1);
			w = Math.max(w/2, 1);
			
			Bitmap bitmap = Bitmap.createScaledBitmap(current, w, h, true);
			
			// The copy from before the loop is never recycled here, because level is still 0 on
			// the first pass.
			if (level > 0) {
				current.recycle();
			}
			current = bitmap;
			level++;
		}
		
		// The loop always uploads more than one level, so current here is a downscaled bitmap
		// owned by this method.
		if (level > 0) {
			current.recycle();
		}
		
		return textureID;
	}

	public static int createTexture(GL10 gl, Bitmap bitmap) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		int textureID = textures[0];
		
		// use linear filtering
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		// build our texture
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		
		return textureID;
	}

	public static void deleteTexture(GL10 gl, int textureID) {
		// Zero is never a texture name, so it is skipped.
		if (textureID != 0) {
			gl.glDeleteTextures(1, new int[] { textureID }, 0);
		}
	}

	public static void drawQuad(GL10 gl) {
		// make sure our vertices stream is enabled
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// point to our buffers
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadBuffer);
		// draw
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, quadVertices.length/3);
	}

	/**
	 * @param texCoordsBuffer texture coordinates, two floats per quad vertex
	 */
	public static void drawTexturedQuad(GL10 gl, int textureID, FloatBuffer texCoordsBuffer) {
		// enable texturing
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// bind the texture we wish to draw
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		
		// make sure our vertices stream is enabled
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// point to our buffers
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadBuffer);
		
		 // enable and set our texture coordinates stream
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// The caller's buffer must hold eight floats, two per quad vertex, in the same strip order
		// as quadBuffer.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordsBuffer);
		
		// draw
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, quadVertices.length/3);
	}
	
	/**
	 * Reads pixels from the frame buffer into a bitmap.
	 */
	public static Bitmap captureScreen(GL10 gl, int x, int y, int width, int height) {
		// Rows 0 through y+height-1 are read from the bottom, so b holds y extra rows below the
		// region; the copy loop skips them.
		int[] b = new int[width * (y+height)];
		int[] bt = new int[width * height];
		
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		// GL returns RGBA bytes with row 0 at the bottom of the frame.
		gl.glReadPixels(x, 0, width, y+height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
		
	    // flip rows vertically and swap the red and blue channels
	    for (int i = 0, k = 0; i < height; i++, k++) { 
	    	for (int j = 0; j < width; j++) { 
	    		int pix = b[(y + i) * width + j]; 
	    		// Output row k takes height-1-k so the image is top-down. Keeping alpha and green
	    		// and swapping the low and high bytes turns the RGBA read into the ARGB ints
	    		// Bitmap expects.
	    		bt[(height - k - 1) * width + j] = 
	    						(pix & 0xFF00FF00) |
                                ((pix & 0x00FF0000) >> 16) |
                                ((pix & 0x000000FF) << 16); 	
	    	} 
	    } 
		
		return Bitmap.createBitmap(bt, width, height, Bitmap.Config.ARGB_8888);
	}
}
