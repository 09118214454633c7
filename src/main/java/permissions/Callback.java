package permissions;

/**
 * The outcome of a permission request; override what is needed.
 */
public class Callback {
    /**
     * Both do nothing unless overridden, so a caller can handle only one outcome.
     */
    public void onGranted() {
    }

    public void onDenied() {
    }
}
