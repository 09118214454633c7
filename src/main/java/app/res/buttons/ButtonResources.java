/*
 * Declares one public compile-time int constant, buttonIcon, on an abstract holder.
 */
package app.res.buttons;

public abstract class ButtonResources {
    public static final int buttonIcon = 2131230857;
}
