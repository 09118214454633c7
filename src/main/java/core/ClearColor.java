/*
 * Stores the four channels exactly as given, with no range check, and never changes them.
 */
package core;

/**
 * An RGBA colour with channels from 0 to 1.
 */
public class ClearColor {
    public final float red;
    public final float green;
    public final float blue;
    public final float alpha;

    public ClearColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
