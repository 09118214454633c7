package app.markers;

import java.util.List;

/**
 * A layer whose items (items.LabelItem) the label placer lays out.
 */
public interface LabelLayer {

    /**
     * A raw list of items.LabelItem; the type is not checked.
     */
    List getLabels();
}
