/*
 * Turns sensor readings into azimuth, pitch and roll in degrees and pushes them to registered
 * OrientationListeners. With a gyroscope the rotation vector sensor is used; otherwise low-pass
 * filtered accelerometer and magnetometer readings are combined, the magnetometer only storing
 * values and the accelerometer triggering each computation. Both paths remap axes for the display
 * rotation, add magnetic declination for the best known location, and notify listeners only while
 * pitch is within ±60 degrees. Listening starts in the constructor and lasts until unregister.
 */
package com.melnerex.islandsar;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class OrientationSensor implements SensorEventListener
{
    /**
     * 3×3 row-major matrices reused on every event; orientationAngles receives azimuth, pitch and
     * roll in radians.
     */
    private float[] rotationMatrix = new float[9];
    private float[] remappedMatrix = new float[9];
    private final float[] orientationAngles = new float[3];

    /**
     * A plain list of OrientationListener; a listener added twice is called twice.
     */
    private final List listeners;
    private Sensor rotationVectorSensor;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorManager sensorManager;
    /**
     * Kept when no usable location exists, so the last declination still applies.
     */
    private GeomagneticField geomagneticField;
    /**
     * Rotation vector accuracy replaces this value, while magnetic field accuracy can only raise
     * it.
     */
    private int sensorAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_LOW;

    /**
     * Degrees; after a sensor event azimuth lies in [-6, 354) because of the offset subtracted
     * after wrapping.
     */
    private double azimuth = 0.0;
    private double pitch = 0.0;
    private double roll = 0.0;
    private double spareValueP = 0.0;
    private double spareValueQ = 0.0;
    /**
     * Filtered readings, null until the first event of each sensor.
     */
    private float[] magnetometerValues;
    private float[] accelerometerValues;
    /**
     * Each filtered value moves a quarter of the way toward the new sample.
     */
    private static final float ALPHA = 0.25f;


    OrientationSensor(Context context)
    {
        this.listeners = new ArrayList();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);


        // The rotation vector sensor is requested only when a gyroscope exists; if it ends up
        // null, the accelerometer and magnetometer are used instead.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            this.rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        // fall back to accelerometer + magnetometer without a rotation vector sensor
        if (rotationVectorSensor == null){
            this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // Each available sensor is registered at game rate; with a rotation vector sensor the
        // other two stay null and unregistered.
        if (rotationVectorSensor != null){
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                                                            SensorManager.SENSOR_DELAY_GAME);
        }

        if (accelerometer != null){
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                                            SensorManager.SENSOR_DELAY_GAME);


        }
        if (magnetometer != null){
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                                                            SensorManager.SENSOR_DELAY_GAME);
        }
    }


    private float[] lowPassFilter(float[] input, float[] output)
    {
        // On the first sample output is null, so the input itself becomes the stored state; later
        // samples update output in place: 10 toward 20 gives 10 + 0.25 × 10 = 12.5.
        if (output == null) return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + OrientationSensor.ALPHA * (input[i] - output[i]);
        }

        return output;
    }


    private float correctDeclination(float angle)
    {
        AppState appState = AppState.INSTANCE;
        Location location = appState.getLocationTracker().getBestLocation();

        // A new model is built only when the best location's longitude isn't exactly 0.0.
        if (location != null && location.getLongitude() != 0.0) {
            this.geomagneticField = new GeomagneticField((float)location.getLatitude(),
                    (float)location.getLongitude(), (float)location.getAltitude(), location.getTime());
        }

        if (this.geomagneticField != null) {
            // Declination is degrees east of true north, so adding it turns a magnetic heading
            // into a true one: 100 with declination 3 gives 103.
            angle += this.geomagneticField.getDeclination();
        }

        return angle;
    }


    private int getDisplayRotation()
    {
        AppState appState = AppState.INSTANCE;
        android.app.Activity activity = appState.getActivity();
        // Needs AppState's activity to be set; the result is one of the Surface.ROTATION_
        // constants.
        android.view.Display display = activity.getWindowManager().getDefaultDisplay();

        return display.getRotation();
    }


    public OrientationEvent getOrientation()
    {
        // Returns the last stored values, including ones withheld from listeners by the pitch
        // limit.
        return new OrientationEvent(this.azimuth, this.pitch, this.roll);
    }


    /**
     * true lowers azimuth by one degree and false raises it, wrapped to [0, 360); listeners are
     * notified whatever the pitch.
     */
    void adjustHeading(boolean plus)
    {
        if (plus){
            azimuth = normalizeDegrees((float)azimuth - 1f, 360f);
        } else {
            azimuth = normalizeDegrees((float) azimuth + 1f, 360f);
        }

        for (Iterator it = this.listeners.iterator(); it.hasNext(); ){
            ((OrientationListener)it.next()).onOrientationChanged(new OrientationEvent(azimuth, pitch, roll));
        }
    }


    private static float normalizeDegrees(float degrees, float normalizingFactor)
    {
        // Adding the factor after the remainder wraps negatives: -1 gives (-1 + 360) % 360 = 359,
        // and 361 gives 1.
        return (degrees % normalizingFactor + normalizingFactor) % normalizingFactor;
    }


    void addListener(OrientationListener listener)
    {
        this.listeners.add(listener);
    }


    void unregister()
    {
        // Stops every sensor callback to this object; the listener list stays as it is.
        this.sensorManager.unregisterListener(this);
    }


    void removeListener(OrientationListener listener)
    {
        this.listeners.remove(listener);
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            sensorAccuracy = accuracy;
        } else if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            if (sensorAccuracy < accuracy){
                sensorAccuracy = accuracy;
            }
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            try {
                // If the vector is rejected, its first three components are retried; with three or
                // fewer there is no retry and rotationMatrix keeps its previous contents.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            } catch (IllegalArgumentException e){
                // retry with the first three vector components only
                float[] valT;
                if (event.values.length > 3){
                    valT = new float[3];
                    valT[0] = event.values[0];
                    valT[1] = event.values[1];
                    valT[2] = event.values[2];
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, valT);
                }
            }

            // ROTATION_0, 90 and 180 share one remap and only 270 uses minus Z and X; any other
            // value leaves remappedMatrix unchanged.
            switch (this.getDisplayRotation()){
                case Surface.ROTATION_0:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                    break;
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, remappedMatrix);
                    break;
            }

            SensorManager.getOrientation(remappedMatrix, orientationAngles);
            // Radians become degrees, declination is added, the result is wrapped to [0, 360),
            // then 6 is subtracted without wrapping again: 3 becomes -3, 200 becomes 194.
            azimuth = normalizeDegrees(this.correctDeclination((float)Math.toDegrees(orientationAngles[0])), 360f);
            azimuth -= 6.0F;
            pitch = (float)Math.toDegrees(orientationAngles[1]);
            roll = Math.toDegrees(orientationAngles[2]);

            // Fields update whatever the pitch, but listeners hear only when |pitch| < 60: a pitch
            // of 75 updates state and sends nothing.
            if (Math.abs(pitch) < 60){
                for (Iterator it = this.listeners.iterator(); it.hasNext(); (
                        (OrientationListener)it.next()).onOrientationChanged(new OrientationEvent(azimuth, pitch, roll)));
            }

        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // The clone keeps the stored array separate from the event's values array.
            accelerometerValues = lowPassFilter(event.values.clone(), accelerometerValues);

            // Nothing is computed until both sensors have delivered at least one sample.
            if (accelerometerValues != null && magnetometerValues != null) {

                boolean success = sensorManager.getRotationMatrix(rotationMatrix, null,
                        accelerometerValues, magnetometerValues);

                // getRotationMatrix returns false when it can't build a matrix; then nothing is
                // updated or sent.
                if (success) {

                    switch (this.getDisplayRotation()) {
                        case Surface.ROTATION_0:
                            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                            break;
                        case Surface.ROTATION_90:
                            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                            break;
                        case Surface.ROTATION_180:
                            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                            break;
                        case Surface.ROTATION_270:
                            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, remappedMatrix);
                            break;
                    }

                    SensorManager.getOrientation(remappedMatrix, orientationAngles);
                    azimuth = normalizeDegrees(this.correctDeclination((float) Math.toDegrees(orientationAngles[0])), 360f);
                    azimuth -= 6.0F;

                    pitch = (float) Math.toDegrees(orientationAngles[1]);

                    roll = Math.toDegrees(orientationAngles[2]);

                    if (Math.abs(pitch) < 60) {
                        for (Iterator it = this.listeners.iterator(); it.hasNext(); (
                                (OrientationListener) it.next()).onOrientationChanged(new OrientationEvent(azimuth, pitch, roll)));
                    }
                }
            }
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

            // Only stored; the next accelerometer event combines it.
            magnetometerValues = lowPassFilter(event.values.clone(), magnetometerValues);
        }
    }
}
