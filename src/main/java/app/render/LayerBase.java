package app.render;

import coords.CoordinateSystem;

/**
 * Base class for effect layers.
 */
public abstract class LayerBase implements EffectLayer {
	/**
	 * Context used for projection.
	 */
	protected final CoordinateSystem context;

	/**
	 * Constructs the base layer.
	 */
	protected LayerBase(CoordinateSystem context) {
		this.context = context;
	}
}
