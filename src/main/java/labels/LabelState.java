package labels;

/**
 * How a label's quad is laid out. mode 0 faces the screen, 1 stands up turned to the view
 * heading, 2 lies flat on the ground (turned half round when flipped would read upside down).
 * Offsets and padding are in world units.
 */
public class LabelState {
    public int mode;
    public boolean flipped;
    public float offsetX;
    public float offsetY;
    /**
     * Scales start at 1 so an untouched label keeps its own size.
     */
    public float scaleX = 1;
    public float scaleY = 1;
    public float padding;
    /** Pinned labels may overlap each other. */
    public boolean pinned;
    public int priority;
}
