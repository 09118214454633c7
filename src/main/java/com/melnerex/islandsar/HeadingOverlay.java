/*
 * Draws a translucent, pulsing sector that points along the device heading at the user's position,
 * using OpenGL ES 1.x fixed-function calls. update sets the position from a Location and copies a
 * local frame matrix, and setHeading stores the angle. Each draw call rebuilds a 26-vertex
 * triangle fan and scales it by a pulse value that grows every frame and wraps to zero. The
 * animation therefore advances only while draw keeps being called, and nothing is drawn until
 * setVisible(true).
 */
package com.melnerex.islandsar;

import android.location.Location;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import coords.CoordinateSystem;
import core.GroundPoint;
import core.Point3;
import screen.ScreenProjector;

class HeadingOverlay {
    private FloatBuffer vertexBuffer;
    private float heading, accuracy, pulsePhase;
    private float[] transform = new float[16];
    private Point3 position = new Point3(0,0,0);
    private boolean visible = false;

    HeadingOverlay() {
        // The 26 vertices are the centre, 24 rim points at 15° steps (0 to 345) and a closing
        // point. Each has 3 floats of 4 bytes, in a direct, native-order buffer as glVertexPointer
        // needs.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 3 /*coordinates*/ * 26 /*vertex count*/);
        byteBuffer.order(ByteOrder.nativeOrder());
        this.vertexBuffer = byteBuffer.asFloatBuffer();
    }

    void draw(GL10 gl, float factor) {
        if (!visible) return;

        this.vertexBuffer.clear();
        this.vertexBuffer.put(0);
        this.vertexBuffer.put(0);
        this.vertexBuffer.put(0);
        // Fan of 15-degree steps; only the sector around the heading is opened
        for (float angle = 0; angle < 360; angle += 15) {
            // Only rim points within about 30° of the heading, either way round the circle, are
            // placed on it. The rest fall back to the centre, so their triangles collapse. With
            // heading 90, the points at 60° through 120° are drawn; with 355, 330° through 15°.
            if (Math.abs(((angle - heading) % 360 + 540) % 360 - 180) < 30.75) {
                // The constant is π/180, converting degrees to radians for a unit-circle rim
                // point.
                this.vertexBuffer.put((float) Math.cos(0.017453292f * angle));
                this.vertexBuffer.put((float) Math.sin(0.017453292f * angle));
                this.vertexBuffer.put(0);
            } else {
                this.vertexBuffer.put(0);
                this.vertexBuffer.put(0);
                this.vertexBuffer.put(0);
            }
        }
        // Closing vertex at 0° on the unit circle, so the fan's last triangle ends where the rim
        // began.
        this.vertexBuffer.put(1);
        this.vertexBuffer.put(0);
        this.vertexBuffer.put(0);
        this.vertexBuffer.position(0);

        float p = 500000.0f;
        // pc is the pulse's largest scale, the greater of an accuracy term and a zoom term. With
        // update's accuracy 10000 and factor 1000 it is max(666.7, 100) = 666.7.
        float pc = Math.max(p * this.accuracy / 7.5E06f, p / factor * 0.2f);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glColor4f(0, 0, 0.5f, 0.2f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glPushMatrix(); {
            gl.glTranslatef((float) this.position.x, (float) this.position.y, (float) this.position.z);
            gl.glMultMatrixf(this.transform, 0);
            // Scales only x and y, so the sector grows outward in its own plane from nothing to
            // pc.
            gl.glScalef(pulsePhase, pulsePhase, 1);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 26);
        } gl.glPopMatrix();

        // Advances by one hundredth of pc per frame, so about 100 frames make one pulse before the
        // reset to 0.
        pulsePhase += pc / 100;
        if (pulsePhase > pc) { pulsePhase = 0; }

        // Resets the colour to half-transparent white, so later drawing does not inherit the blue
        // tint.
        gl.glColor4f(1,1,1,0.5f);
    }

    void update(ScreenProjector projector, CoordinateSystem c, Location l) {
        // Converts longitude/latitude to layout coordinates and back before taking world
        // coordinates, so the overlay is placed as the projector lays out the map.
        GroundPoint p =  projector.toLayout(new GroundPoint(l.getLongitude(), l.getLatitude()));

        this.position = c.toWorld(projector.fromLayout(p.x, p.y));
        // Fixed at 10000 whatever accuracy the Location reports.
        accuracy = 10000;

        double m[] = c.localFrame(position);
        for (int i=0; i<16; i++) {
            this.transform[i] = (float) m[i];
        }
    }

    public void setHeading(Float value) {
        // Shifts by 90 degrees: input 0 stores 90, and 300 stores 30. Java's % keeps the sign, so
        // -100 stores -10; draw's +540 wrap handles that.
        this.heading = (value + 90) % 360;
    }

    void setVisible(boolean b) {
        this.visible = b;
    }
}
