/*
 * Declares one public compile-time int constant, dialogIcon, on an abstract holder.
 */
package app.res.icons;

public abstract class IconResources {
    public static final int dialogIcon = 2131296802;
}
