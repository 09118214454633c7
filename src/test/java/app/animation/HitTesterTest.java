/*
 * Checks overlap refusal in HitTester: three 100 by 40 pixel labels are offered to a camera 9589
 * world units out from the point it looks at, and only the one near the first is refused.
 */
package app.animation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.gl.MatrixMath;
import coords.SphereProjector;
import core.Frame;
import core.GroundPoint;
import core.Point3;
import core.Vector3;
import items.LabelItem;
import labels.LabelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HitTesterTest {
    private final SphereProjector coords = new SphereProjector(6378137.0, 500000.0);

    /**
     * Label anchored at the world point of lon, lat with a default LabelState; setPlacement moves
     * only the anchor.
     */
    private LabelItem label(double lon, double lat) {
        final LabelItem.Layout layout = new LabelItem.Layout();
        layout.state = new LabelState();
        layout.anchor = coords.toWorld(new GroundPoint(lon, lat));
        layout.w = 100;
        layout.h = 40;
        return new LabelItem() {
            public Layout getLayout() { return layout; }
            public void prepare() { }
            public void setPlacement(Point3 anchor, float angle) { layout.anchor = anchor; }
        };
    }

    @Test
    public void refusesAnOverlappingLabelAndPlacesAnotherOne() {
        // Zoom 10 over (0, 0): 800 pixels of view height span about 9600 world units.
        Point3 target = new Point3(500000, 0, 0);
        Point3 eye = new Point3(509589, 0, 0);
        double[] view = new double[16];
        MatrixMath.setLookAt(view, eye.x, eye.y, eye.z, target.x, target.y, target.z, 0, 0, 1);
        float[] proj = new float[16];
        proj[11] = -1;
        MatrixMath.setFrustum(proj, -500, 500, -500, 500, 1000, 20000);
        HitTester tester = new HitTester(coords);
        tester.setMatrix(new Frame(eye, target, new Vector3(0, 0, 1), view, proj, 0, 0, 10, 1000, 20000));

        assertTrue(tester.tryPlace(label(0, 0), true));
        // At about 12 world units per pixel, 0.05 degrees east is some 436 units or 36 pixels and
        // 0.02 north some 175 units or 15 pixels, well under a label's 100 by 40 size.
        assertFalse(tester.tryPlace(label(0.05, 0.02), true));
        // 0.3 degrees north is about 2618 units or 218 pixels away, clear of the first label's 40
        // pixel height.
        assertTrue(tester.tryPlace(label(0, 0.3), true));
    }
}
