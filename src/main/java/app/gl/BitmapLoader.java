/*
 * Decodes drawable resources into bitmaps through one loader chosen once, at class initialisation,
 * from the platform SDK level. Below DONUT the options pass through untouched. From DONUT on,
 * inScaled is set to false, so the bitmap keeps its stored pixel size and is not scaled for screen
 * density.
 */
package app.gl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

public abstract class BitmapLoader {

	private static final BitmapLoader loader;

	static {
		if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.DONUT) {
			loader = new DefaultLoader();
		} else {
			// decode without density scaling
			loader = new NoScaleLoader();
		}
	}

	public static Bitmap decodeResource(Resources resources, int id) {
		// Passes null options, which only NoScaleLoader replaces with a fresh Options object.
		return loader.decode(resources, id, null);
	}

	protected abstract Bitmap decode(Resources resources, int id, BitmapFactory.Options o);

	private static class NoScaleLoader extends BitmapLoader {
		@Override
		public Bitmap decode(Resources resources, int id, BitmapFactory.Options o) {
			if(o == null) {
				o = new BitmapFactory.Options();
			}
			o.inScaled = false;
			return BitmapFactory.decodeResource(resources, id, o);
		}
	}

	private static class DefaultLoader extends BitmapLoader {
		@Override
		public Bitmap decode(Resources resources, int id, BitmapFactory.Options o) {
			return BitmapFactory.decodeResource(resources, id, o);
		}
	}

}
