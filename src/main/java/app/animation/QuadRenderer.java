/*
 * Builds the world-space quad for a label. transformQuad composes one matrix from the label's
 * size, offsets, orientation mode, anchor and the view matrix. emitQuad applies that matrix to a
 * unit square and appends two triangles to a vertex buffer, plus texture coordinates when a marker
 * style is given. Both methods reject quads whose local normal faces away from the eye.
 * setViewport must be called first, because every step reads the frame, and the scratch arrays are
 * reused across calls while emitQuad holds the instance lock.
 */
package app.animation;

import app.gl.MatrixMath;
import app.gl.VertexBuffer;
import coords.CoordinateSystem;
import labels.LabelState;
import items.LabelItem;
import core.Frame;
import core.Point3;
import core.Vector3;
import model.MarkerStyle;

public class QuadRenderer {
    /**
     * Corners of a unit square centered on the origin, in fan order, as homogeneous points with w
     * = 1.
     */
    private static final double[] unitQuad = new double[] {
            -0.5F, -0.5F, 0, 1,
            0.5F, -0.5F, 0, 1,
            0.5F, 0.5F, 0, 1,
            -0.5F, 0.5F, 0, 1
    };

    /**
     * Texture coordinates for the same four corners, in the same order.
     */
    private static final float[] unitUv = new float[] {
            0, 0,
            1, 0,
            1, 1,
            0, 1
    };

    private final CoordinateSystem host;
    private Frame matrix;

    /**
     * Scratch matrices: tmp1 holds rotations, tmp2 accumulates the transform, tmp4 receives
     * emitQuad's matrix and tmp5 the four transformed corners.
     */
    private final double[] tmp1 = new double[16];
    private final double[] tmp2 = new double[16];
    private final double[] tmp3 = new double[4];
    private final double[] tmp4 = new double[16];
    private final double[] tmp5 = new double[16];

    public QuadRenderer(CoordinateSystem system) {
        host = system;
    }

    public boolean transformQuad(LabelItem item, LabelState ls, Point3 position, double[] localFrame,
                                 float angle, float w, float h, double[] result)
    {
        // Reject positions on the side the local normal points away from.
        double dot = localFrame[8] * (position.x - matrix.eye.x)
                + localFrame[9] * (position.y - matrix.eye.y)
                + localFrame[10] * (position.z - matrix.eye.z);

        // A normal pointing toward the eye is opposite to the eye-to-anchor vector, so the dot is
        // negative and the quad passes.
        if (dot >= 0)
            return false;

        boolean flipped = false;
        if (ls.mode == 2 && ls.flipped) {
            // Turn the quad by 180 degrees when it would otherwise be upside down.
            float a = ((matrix.bearing - item.getLayout().angle) + 360) % 360;
            flipped = a > 90 && a < 270;
            if (flipped)
                angle += 180;
        }

        // Scale and offset are divided by unitSize, and the square is shifted by half its size
        // times the label's scale plus its offset. Example: w 40, scaleX 1, offsetX 0 and unitSize
        // 2 scale x by 20 and shift it by 10, so the square spans 0 to 20 with its left edge on
        // the anchor. A flipped quad shifts y the other way.
        tmp2[0] = w / matrix.unitSize; tmp2[1] = 0; tmp2[2] = 0; tmp2[3] = 0;
        tmp2[4] = 0; tmp2[5] = h / matrix.unitSize; tmp2[6] = 0; tmp2[7] = 0;
        tmp2[8] = 0; tmp2[9] = 0; tmp2[10] = 1; tmp2[11] = 0;
        tmp2[12] = (ls.offsetX + w * 0.5F * ls.scaleX) / matrix.unitSize;
        tmp2[13] = (ls.offsetY + h * 0.5F * (flipped ? -ls.scaleY : ls.scaleY)) / matrix.unitSize;
        tmp2[14] = 0; tmp2[15] = 1;

        float progressiveAngle = -angle;
        switch (ls.mode) {
            case 0:
                // Mode 0 skips the rotation when there is none, then composes modelMatrix; each
                // product is copied back so tmp2 keeps the running transform.
                if (progressiveAngle != 0) {
                    MatrixMath.setRotate(tmp1, 0, 0, 1, progressiveAngle);
                    MatrixMath.multiplyMatrices(result, 0, tmp1, 0, tmp2, 0);
                    MatrixMath.copyDoubles(tmp2, 0, result, 0);
                }
                MatrixMath.multiplyMatrices(result, 0, matrix.modelMatrix, 0, tmp2, 0);
                MatrixMath.copyDoubles(tmp2, 0, result, 0);
                break;
            case 2:
                MatrixMath.setRotate(tmp1, 0, 0, 1, progressiveAngle);
                MatrixMath.multiplyMatrices(result, 0, tmp1, 0, tmp2, 0);
                // Mode 2 composes the rotated quad with the local frame, writing straight into
                // tmp2.
                MatrixMath.multiplyMatrices(tmp2, 0, localFrame, 0, result, 0);
                break;
            case 1:
                double dx = localFrame[0];
                double dy = localFrame[1];
                double dz = localFrame[2];
                Vector3 h2 = matrix.up;
                // Mode 1 finds the angle of the view's up vector within the local frame's first
                // two axes, as atan2 of its component on the second axis over its component on the
                // first, in radians. 57.29578 converts this to degrees, and rotZ is 90 minus it.
                // Up lying along the second axis gives atan2(1, 0) = 90 degrees and no extra turn.
                double dot2 = Math.atan2(localFrame[4] * h2.x + localFrame[5] * h2.y + localFrame[6] * h2.z,
                        dx * h2.x + dy * h2.y + dz * h2.z);
                float rotZ = 90 - (float) dot2 * 57.29578F;
                // The rotation is about the local normal, the frame's third axis, and includes the
                // label angle.
                MatrixMath.setRotate(tmp1, localFrame[8], localFrame[9], localFrame[10], rotZ + progressiveAngle);
                MatrixMath.multiplyMatrices(result, 0, localFrame, 0, tmp2, 0);
                MatrixMath.multiplyMatrices(tmp2, 0, tmp1, 0, result, 0);
                break;
        }

        // Modes other than 0, 1 and 2 reach here with only scale and offset in tmp2. The anchor is
        // added to the translation, lifted by padding along the local normal.
        tmp2[12] += position.x + ls.padding * localFrame[8];
        tmp2[13] += position.y + ls.padding * localFrame[9];
        tmp2[14] += position.z + ls.padding * localFrame[10];

        // The final matrix, view times tmp2, is left in result for the caller.
        MatrixMath.multiplyMatrices(result, 0, matrix.viewMatrix, 0, tmp2, 0);
        if (ls.mode == 0) {
            result[6] = result[2] = 0;
        }
        return true;
    }

    public synchronized boolean emitQuad(LabelItem item, LabelState ls, Point3 position,
                                 double[] localFrame, float angle, VertexBuffer target,
                                 MarkerStyle style, VertexBuffer uvTarget)
    {
        // Same facing test as transformQuad, done first so hidden labels return before any size
        // lookup.
        double dot = localFrame[8] * (position.x - matrix.eye.x)
                + localFrame[9] * (position.y - matrix.eye.y)
                + localFrame[10] * (position.z - matrix.eye.z);

        if (dot >= 0)
            return false;

        // A style replaces the layout size entirely, both width and height.
        float w = item.getLayout().width(), h = item.getLayout().height();
        if (style != null) {
            w = style.width;
            h = style.height;
        }

        // The matrix lands in tmp4, which only this synchronized method uses.
        if (!transformQuad(item, ls, position, localFrame, angle, w, h, tmp4))
            return false;

        // Each unit corner is transformed into its own four-slot block of tmp5, at offsets 0, 4, 8
        // and 12.
        for (int i = 0; i < 4; ++i)
            MatrixMath.multiplyTransposedVector(tmp5, i * 4, tmp4, 0, unitQuad, i * 4);

        // Two triangles as a fan around the first corner.
        for (int i = 0; i < 2; ++i) {
            // The triangles are corners 0-1-2 and 0-2-3, six vertices in all; the w of each block
            // is dropped.
            target.addVertex((float) tmp5[0], (float) tmp5[1], (float) tmp5[2]);
            target.addVertex((float) tmp5[(i + 1) * 4], (float) tmp5[(i + 1) * 4 + 1], (float) tmp5[(i + 1) * 4 + 2]);
            target.addVertex((float) tmp5[(i + 2) * 4], (float) tmp5[(i + 2) * 4 + 1], (float) tmp5[(i + 2) * 4 + 2]);

            // UVs are added only with a style, and uvTarget must then be non-null. Each UV is
            // offset plus corner times scale, so offset 0.5 and scale 0.25 put u between 0.5 and
            // 0.75.
            if (style != null) {
                float ox = style.offsetX(), oy = style.offsetY();
                float sx = style.scaleX(), sy = style.scaleY();
                uvTarget.addUv(ox + unitUv[0] * sx, oy + unitUv[1] * sy);
                uvTarget.addUv(ox + unitUv[(i + 1) * 2] * sx, oy + unitUv[(i + 1) * 2 + 1] * sy);
                uvTarget.addUv(ox + unitUv[(i + 2) * 2] * sx, oy + unitUv[(i + 2) * 2 + 1] * sy);
            }
        }
        return true;
    }

    public void setViewport(Frame m) {
        matrix = m;
    }
}
