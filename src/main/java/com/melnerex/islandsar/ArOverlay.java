/*
 * Draws the camera-view overlay: a perspective ground grid, then bearing ticks and name labels for
 * islands inside the camera's horizontal field of view, stacked upward from the nearest island.
 * drawOverlay records the frame size from the CanvasPainter, draws the grid, feeds the compass
 * azimuth into a ten-sample smoother and then has IslandMarkerView draw onto the same canvas.
 * IslandMarkerView reads the smoothed heading and the database's distance-sorted island list, and
 * rebuilds visibleIslands and touchTargets on every draw. The touch listener installed by attach
 * reads both of these to load images for a tapped label, while horizontal drags nudge the heading
 * through the orientation tracker.
 */
package com.melnerex.islandsar;

import app.attrs.GeoPoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

class ArOverlay {
    private int screenWidth;
    private int screenHeight;
    /**
     * Label font size in pixels. The IslandMarkerView constructor replaces it with a density
     * bucket between 15 and 35, and labels shrink from it by one per island.
     */
    private Float textScale = 1.0f;
    /**
     * Horizontal field of view in degrees. An island is shown only when its bearing lies within
     * half of this on either side of the smoothed heading.
     */
    private float horizontalFov = 50.0f;
    private HeadingSmoother heading = new HeadingSmoother();
    private boolean ready = false;
    /**
     * Holds TouchTarget entries. layoutIslands clears it and drawLabels refills it on each draw,
     * so taps hit the labels of the last drawn frame.
     */
    private ArrayList touchTargets = new ArrayList();
    private IslandMarkerView markerView;
    private boolean useMetric;
    /**
     * Start point of the current gesture. Every move event is compared with it, not with the
     * previous move.
     */
    private float downX = 0;
    private float downY = 0;
    private String message;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentX = event.getX();
                    float currentY = event.getY();
                    // Only a mostly horizontal drag counts: rightward passes true and leftward
                    // passes false. This repeats on every move event of the drag.
                    if (Math.abs(downX - currentX) > Math.abs(downY - currentY)) {
                        if (downX < currentX) {
                            AppState.INSTANCE.getOrientationTracker().adjustHeading(true);
                        }
                        if (downX > currentX) {
                            AppState.INSTANCE.getOrientationTracker().adjustHeading(false);
                        }
                    }
                    break;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The ignored corner is one eighth of each dimension in integer pixels: on a 1080
                // by 1920 screen, taps with x below 135 and y below 240.
                if (event.getX() < screenWidth / 8 && event.getY() < screenHeight / 8) {
                    // taps in the top-left corner are ignored
                } else {
                    // Overlapping labels can each match, so one tap may start several loads.
                    for (TouchTarget touchTarget : (ArrayList<TouchTarget>) touchTargets) {
                        if (touchTarget.bounds.contains((int) event.getX(), (int) event.getY())) {
                            for (int i = 0; i < markerView.visibleIslands.size(); i++) {
                                VisibleIsland vi = (VisibleIsland) markerView.visibleIslands.get(i);
                                // Nothing loads without a network connection. Every visible
                                // island with a matching ident gets its own load.
                                if (vi.island.getIdent() == touchTarget.islandId && AppState.INSTANCE.getLocationTracker().isNetworkConnected()) {
                                    Place place = new Place(vi.island.getName(), "", "", vi.island.getWebId());
                                    place.setListener(new GeoPoint(vi.island.getLatitude(), vi.island.getLongitude()));
                                    CarouselLoader.loadImages(place);
                                }
                            }
                        }
                    }
                }
            }
            // Every event except the release clears the carousel, so images loaded on a release
            // stay until the next touch begins.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                CarouselLoader.clearCarousel();
            }
            return true;
        }
    };

    ArOverlay(Context context) {
        markerView = new IslandMarkerView(context);
    }

    /**
     * Draws 21 lines of constant x and 21 of constant y across grid coordinates -10 to 10, each
     * projected through projectPoint, in translucent light grey at width 1.
     */
    private void drawGrid(CanvasPainter painter) {

        painter.setColor(Color.LTGRAY);
        painter.setStrokeWidth(1);
        painter.setAlpha(200);

        int x;
        Point start;
        Point end;
        for (x = -10; x <= 10; x++) {
            start = this.projectPoint(x, -10);
            end = this.projectPoint(x, 10);
            painter.drawLine(start.x, start.y, end.x, end.y);
        }

        for (x = -10; x <= 10; x++) {
            start = this.projectPoint(-10, x);
            end = this.projectPoint(10, x);
            painter.drawLine(start.x, start.y, end.x, end.y);
        }

    }

    /**
     * Metric output truncates the metres. Otherwise metres become feet at 3.2808399 per metre and
     * are truncated, so 100 m gives "328 ft".
     */
    private String formatDistance(double meters) {
        if (useMetric) {
            int rounded = (int) meters;
            return rounded + " m";
        } else {
            int converted = (int) (meters * 3.2808399);
            return converted + " ft";
        }

    }

    // Perspective projection of a grid point onto a plane tilted by -85 degrees
    private Point projectPoint(int gridX, int gridY) {
        float centerX = this.screenWidth / 2.0f;
        float horizonY = this.screenHeight * 2 / 3.0f;
        double tilt = -85.0f * Math.PI / 180.0;
        double cosTilt = Math.cos(tilt);
        double sinTilt = Math.sin(tilt);
        double depth = gridY;
        // sin(-85°) is about -0.996, so scale is 256/19.96 ≈ 12.8 at gridY -10 and 25.6 at 0. It
        // grows steeply as gridY nears 10, where the denominator approaches 0.04.
        double scale = 256 / (10 + depth * sinTilt);
        // With cos(-85°) ≈ 0.087, gridY 0 maps onto the line two thirds down the screen and gridY
        // -10 to about 11 pixels above it. gridX 10 at gridY 0 lands 256 pixels right of centre.
        return new Point((int) (gridX * scale + centerX),
                (int) (cosTilt * depth * scale + horizonY));
    }

    private void updateLocation(Location location) {

    }

    /**
     * A changed canvas size is picked up before drawing, so the grid and labels use current
     * dimensions. The azimuth arrives in degrees and is stored as radians, and it is added before
     * the marker view draws so this frame's labels use it.
     */
    void drawOverlay(CanvasPainter painter, Location location, float azimuth, float pitch, float roll) {
        if (this.screenWidth != painter.getWidth() || this.screenHeight != painter.getHeight()) {
            this.screenWidth = painter.getWidth();
            this.screenHeight = painter.getHeight();
        }
        drawGrid(painter);
        heading.addSample(Math.toRadians(azimuth));
        markerView.draw(painter.getCanvas());
    }

    /**
     * The touch listener is installed first. Any failure while reading the camera field of view is
     * only printed. The overlay is still marked ready, and the field of view stays at 50 degrees.
     */
    void attach(int width, int height, Location location, Camera camera, RelativeLayout rootLayout) {
        try {
            rootLayout.setOnTouchListener(this.touchListener);
            this.screenWidth = width;
            this.screenHeight = height;
            updateLocation(location);

            Camera.Parameters cameraParams = camera.getParameters();
            horizontalFov = cameraParams.getHorizontalViewAngle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.ready = true;
    }

    boolean isReady() {
        return this.ready;
    }

    /**
     * The message is only stored here. It appears on the next onDraw of the marker view.
     */
    void showMessage(String message) {
        this.message = message;
    }

    // Averages the last headings as unit vectors so that the wrap at 360 degrees is handled.
    private class HeadingSmoother {
        private int windowSize = 10;
        double averageHeading;
        double[] sines = new double[windowSize];
        double[] cosines = new double[windowSize];
        int index = 0;

        /**
         * Writes the sample into a ring of ten slots and recomputes the mean direction from all
         * ten. Slots not yet written hold sin 0 and cos 0, which shrink the sums but leave atan2's
         * angle unchanged. Example: samples of 350° and 10° give a sine sum of 0 and a cosine sum
         * of about 1.97, so the average is 0° rather than 180°.
         */
        void addSample(double heading) {
            sines[index] = Math.sin(heading);
            cosines[index] = Math.cos(heading);

            if (++index > windowSize - 1) {
                index = 0;
            }

            double sx = 0, cx = 0;

            for (int i = 0; i < windowSize; i++) {
                cx += cosines[i];
                sx += sines[i];
            }

            averageHeading = Math.atan2(sx / windowSize, cx / windowSize);
        }

        double getHeadingDegrees() {
            // atan2 yields -180 to 180 degrees. Adding 720 and taking the remainder maps that into
            // 0 up to 360, so -10 becomes 350.
            return (Math.toDegrees(averageHeading) + 0.0f + 720.0) % 360.0;
        }
    }

    /**
     * Layout result for one island in view. offset is its horizontal position as a fraction of
     * screen width from centre, between -0.5 and 0.5, and y is the running vertical value assigned
     * in layoutIslands.
     */
    private class VisibleIsland {
        Island island;
        double offset;
        int y;
    }

    class IslandMarkerView extends View {
        ArrayList visibleIslands;
        private Paint textPaint = new Paint();
        private Paint backgroundPaint = new Paint();

        public IslandMarkerView(Context context) {
            super(context);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            backgroundPaint.setTextAlign(Paint.Align.CENTER);
            backgroundPaint.setTypeface(Typeface.DEFAULT_BOLD);

            visibleIslands = new ArrayList();
            DisplayMetrics metrics = new DisplayMetrics();
            AppState.INSTANCE.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Density buckets map to text sizes: below 160 dpi gives 15, below 240 gives 20, below
            // 320 gives 25, below 480 gives 30, and anything higher gives 35.
            int density = metrics.densityDpi;
            String size;
            if (density < 160) size = "15.0";
            else if (density < 240) size = "20.0";
            else if (density < 320) size = "25.0";
            else if (density < 480) size = "30.0";
            else size = "35.0";
            ArOverlay.this.textScale = Float.parseFloat(size);
            // Units are metric only when the altitude unit setting equals "1", ignoring case. Both
            // this and the text size are written into the enclosing overlay.
            ArOverlay.this.useMetric = AppState.INSTANCE.getSettings().getAltitudeUnit().equalsIgnoreCase("1");
        }

        /**
         * Draws one tick per visible island at its label's x: an 80-pixel vertical line below the
         * label position, an arrowhead at its lower end and a 40-pixel crossbar at its top. Alpha
         * starts at 205 and drops by 10 per island to a floor of 55, so farther islands fade.
         */
        private void drawBearingTicks(Canvas canvas, int yOffset) {
            int alpha = 205;
            for (int i = 0; i < visibleIslands.size(); i++) {
                textPaint.setARGB(alpha, 255, 255, 255);
                VisibleIsland vi = (VisibleIsland) visibleIslands.get(i);
                // For example, offset 0.2 on a 1000-pixel-wide screen gives x = 200 + 500 = 700.
                int x = (int) (screenWidth * vi.offset) + screenWidth / 2;
                canvas.drawLine(x, (vi.y - yOffset) + 80, x, vi.y - yOffset, textPaint);
                drawArrow(textPaint, canvas, x, (vi.y - yOffset + 65), x, (vi.y - yOffset + 80));
                canvas.drawLine(x - 20, vi.y - yOffset, x + 20, vi.y - yOffset, textPaint);
                if ((alpha - 10) >= 50) {
                    alpha -= 10;
                }
            }
        }

        /**
         * Draws each island's name centred at its x and records the label's rectangle as a touch
         * target. Alpha falls from 255 by 10 per island to no less than 185. Font size falls by
         * one per island to no less than 15, the same size sequence layoutIslands uses.
         */
        private void drawLabels(Canvas canvas, int yOffset) {
            Float fontSize = ArOverlay.this.textScale;
            // drawArrow leaves the shared paint in stroke style, so fill is restored before any
            // text is drawn.
            textPaint.setStyle(Paint.Style.FILL);
            int alpha = 255;

            for (int i = 0; i < visibleIslands.size(); i++) {
                textPaint.setARGB(alpha, 255, 255, 255);
                backgroundPaint.setColor(getResources().getColor(R.color.transparent_label_background));
                backgroundPaint.setAlpha(100);
                textPaint.setTextSize(fontSize);
                VisibleIsland vi = (VisibleIsland) visibleIslands.get(i);
                boolean hasElevation = vi.island.getElevation() > 0;

                int x = (int) (screenWidth * vi.offset) + screenWidth / 2;

                Rect bounds = new Rect();
                textPaint.getTextBounds(vi.island.getName(), 0, vi.island.getName().length(), bounds);
                // getTextBounds measures from a left baseline origin, but the text is drawn
                // centred. The box is therefore shifted left by half the measured width and then
                // moved to x.
                bounds.left += x - (textPaint.measureText(vi.island.getName()) / 2.0);
                bounds.right += x - (textPaint.measureText(vi.island.getName()) / 2.0);
                bounds.top += vi.y - 5 - yOffset;
                // With a positive elevation the name is raised by one font size to make room for
                // the elevation line below it, so the top of the box moves up with it.
                if (hasElevation) {
                    bounds.top -= fontSize;
                }
                bounds.bottom += vi.y - 5 - yOffset;

                touchTargets.add(new TouchTarget(vi.island.getIdent(), bounds));

                canvas.drawRoundRect(new RectF(bounds), 10, 10, backgroundPaint);

                canvas.drawText(vi.island.getName(), x, (vi.y - (float) (hasElevation ? fontSize : 0) - 5 - yOffset), textPaint);

                // The bracketed line shows the island's elevation through formatDistance. It is
                // drawn only when the elevation is positive, at the baseline the name would use
                // without it.
                boolean hasDistance = vi.island.getElevation() > 0;
                String distanceString = hasDistance ? " (" + formatDistance(vi.island.getElevation()) : " (";
                distanceString += ")";

                if (hasDistance) {
                    canvas.drawText(distanceString, x, (vi.y - 5 - yOffset), textPaint);
                }

                if ((alpha - 10) >= 180) {
                    alpha -= 10;
                }
                if ((fontSize - 1) >= 15) {
                    fontSize = fontSize - 1;
                }
            }
        }

        /**
         * Builds two 15-pixel strokes that meet at (x1, y1), one leading in from the left and one
         * leading down. Both are rotated about that tip by the direction of the segment from (x0,
         * y0) plus 45 degrees, then drawn. The paint is left in stroke style.
         */
        private void drawArrow(Paint textpaint, Canvas canvas, float x0, float y0, float x1, float y1) {
            float ARROW_WIDTH = 15;
            textpaint.setStyle(Paint.Style.STROKE);
            float[] points1 = {x1 - ARROW_WIDTH, y1, x1, y1};

            float angle = 45;

            float[] points2 = {x1, y1, x1, ARROW_WIDTH + y1};

            Matrix m1 = new Matrix();
            m1.setRotate((float) (Math.atan2(y1 - y0, x1 - x0) * 180.0 / Math.PI + angle), x1, y1);

            m1.mapPoints(points1);
            m1.mapPoints(points2);

            canvas.drawLine(points1[0], points1[1], points1[2], points1[3], textpaint);
            canvas.drawLine(points2[0], points2[1], points2[2], points2[3], textpaint);
        }

        /**
         * Walks the islands in list order, which the database sorts nearest first, and keeps those
         * whose bearing lies inside the field of view around the smoothed heading. Each kept
         * island gets the current yOffset, which then drops by two font sizes plus one for an
         * island with elevation, or by one font size without, so later islands sit higher. The
         * walk stops once yOffset is no longer positive, and the final yOffset is returned for
         * callers to subtract from each y.
         */
        private int layoutIslands(int yOffset, ArrayList islands) {
            Float fontSize = ArOverlay.this.textScale;
            visibleIslands.clear();
            ArOverlay.this.touchTargets.clear();

            for (int i = 0; i < islands.size() && yOffset > 0; i++) {
                Island island = (Island) islands.get(i);

                // The three differences cover the wrap at 360 degrees, and the last one that fits
                // wins. Heading 355 and bearing 5: diff1 is 350 and fails, while diff2 is -10 and
                // gives offset 0.2 with a 50° field, right of centre. Heading 5 and bearing 355:
                // diff3 is 10, giving -0.2.
                double diff1 = heading.getHeadingDegrees() - island.getBearing();
                double diff2 = heading.getHeadingDegrees() - (island.getBearing() + 360.0);
                double diff3 = heading.getHeadingDegrees() + 360.0 - island.getBearing();

                boolean foundValid = false;
                double offset = 0.0;

                if (2.0 * Math.abs(diff1) < horizontalFov) {
                    offset = diff1 / horizontalFov * -1.0;
                    foundValid = true;
                }

                if (2.0 * Math.abs(diff2) < horizontalFov) {
                    offset = diff2 / horizontalFov * -1.0;
                    foundValid = true;
                }

                if (2.0 * Math.abs(diff3) < horizontalFov) {
                    offset = diff3 / horizontalFov * -1.0;
                    foundValid = true;
                }

                if (foundValid) {
                    VisibleIsland vi = new VisibleIsland();
                    vi.island = island;
                    vi.offset = offset;
                    vi.y = yOffset;
                    visibleIslands.add(vi);

                    // Starting at 300 with size 25, an island with elevation takes 51 and leaves
                    // 249. The next island, at size 24 and without elevation, leaves 225.
                    yOffset -= island.getElevation() > 0 ? fontSize * 2.0f + 1.0f : fontSize;
                    if ((fontSize - 1) >= 15) fontSize = fontSize - 1;
                }

            }

            // This subtracts nothing when fontSize is 13 or more, and the sizes set by the
            // constructor start at 15.
            yOffset -= Math.max(0.0f, 13 - fontSize);

            return yOffset;
        }

        protected void onDraw(Canvas canvas) {
            ArrayList islands = AppState.INSTANCE.getIslandDatabase().getIslands();
            // Layout starts a third of the way down the screen, and the returned value shifts all
            // labels up. With a 900-pixel height and the layoutIslands example, the first island
            // gets position 300 - 225 = 75 and the second gets 24.
            int yOffset = layoutIslands(ArOverlay.this.screenHeight / 3, islands);
            drawBearingTicks(canvas, yOffset);
            drawLabels(canvas, yOffset);
            // The message sits at the top centre, clear of the bottom sheet.
            if (message != null && !message.isEmpty()) {
                textPaint.setARGB(255, 255, 255, 255);
                textPaint.setTextSize(ArOverlay.this.textScale);
                canvas.drawText(message, screenWidth / 2, ArOverlay.this.textScale * 2, textPaint);
            }
            super.onDraw(canvas);
        }

    }

    /**
     * Pairs a label's screen rectangle with the island ident. The touch handler compares this
     * ident with each visible island's ident.
     */
    private class TouchTarget {
        Rect bounds;
        int islandId;

        TouchTarget(int islandId, Rect bounds) {
            this.bounds = bounds;
            this.islandId = islandId;
        }
    }
}
