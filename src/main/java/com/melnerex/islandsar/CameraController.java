/*
 * Drives the camera screen: it stacks a live camera preview, a drawing overlay and the inflated
 * controls in one RelativeLayout, and forwards orientation and location updates to the overlay,
 * the compass and the GPS icon. The camera is opened when the preview texture becomes available,
 * waiting for the camera permission by retrying every second, and it is released when the texture
 * is destroyed. The distance seek bar reads and writes the "mindistance" and "distance"
 * preferences and asks the island database to reload around the current location. The capture
 * button takes a picture, plays a shutter sound from a one-stream SoundPool, saves the image and
 * restarts the preview.
 */
package com.melnerex.islandsar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;

class CameraController implements TextureView.SurfaceTextureListener, OrientationListener, LocationObserver {

    protected RelativeLayout container;
    private CameraOverlayView overlayView;
    private Camera camera;
    private MyCompassView compassView;
    private ImageView gpsIndicator;
    private Context context;
    private MySeekBarView distanceSeekBar;
    /**
     * Created in the constructor and released by releaseSound, which ArFragment calls from
     * onDestroyView.
     */
    private SoundPool soundPool;
    private int shutterSoundId;

    CameraController(final Context context, final View baseView) {
        this.context = context;
        // One stream is enough because only the shutter click is ever played; sonification usage
        // with audibility enforced is requested for it.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // load returns an id at once while decoding continues in the background; playShutterSound
        // refers to the sound by this id.
        shutterSoundId = soundPool.load(this.context, R.raw.camera_click, 1);
        setupViews(context, baseView);
    }

    private void setupDistanceSeekBar(final View baseView) {
        distanceSeekBar = baseView.findViewById(R.id.distance);
        // Both thumbs move within 0 to AppState.defaultDistance, 100 by default.
        distanceSeekBar.setValueRange(0, AppState.defaultDistance);
        distanceSeekBar.setOnTouchListener(new View.OnTouchListener() {
            int touchCount = 0;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                ++this.touchCount;
                // Saves on every 15th touch event, and when the finger is lifted, to avoid writing
                // preferences and reloading islands on each move.
                if (this.touchCount % 15 == 0 || event.getAction() == MotionEvent.ACTION_UP) {
                    saveDistanceSettings();
                }
                // Returning false leaves the event unconsumed, so the seek bar still handles the
                // drag; the count is never reset, so the every-15th rule spans separate gestures.
                return false;
            }
        });
        // Missing preferences fall back to the whole range, for example 0 to 100 on first use.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppState.INSTANCE.getAppContext());
        final int minKm = settings.getInt("mindistance", 0);
        final int maxKm = settings.getInt("distance", AppState.defaultDistance);
        distanceSeekBar.setSelectedMinValue(minKm);
        distanceSeekBar.setSelectedMaxValue(maxKm);
    }

    private void saveDistanceSettings() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppState.INSTANCE.getAppContext());
        final SharedPreferences.Editor editor = settings.edit();
        final Number min = distanceSeekBar.getSelectedMinValue();
        final Number max = distanceSeekBar.getSelectedMaxValue();
        editor.putInt("mindistance", min.intValue());
        editor.putInt("distance", max.intValue());
        // apply writes in the background, so the island reload below does not wait for the disk
        // write.
        editor.apply();

        final Location location = AppState.INSTANCE.getLocationTracker().getLocationOrStartGps();
        // With no known location the bounds are only stored; islands are reloaded the next time
        // something calls loadNearbyIslands.
        if (location != null) {
            AppState.INSTANCE.getIslandDatabase().loadNearbyIslands(location, distanceSeekBar.getSelectedMinValue().intValue(), distanceSeekBar.getSelectedMaxValue().intValue());
        }
    }

    private void setupViews(final Context context, final View baseView) {

        // Children of the RelativeLayout draw in the order they are added, so the camera preview
        // sits at the bottom, the overlay above it and the controls on top.
        container = new RelativeLayout(context);
        final TextureView cameraView = new TextureView(context);
        cameraView.setSurfaceTextureListener(this);

        overlayView = new CameraOverlayView(context, container);

        final Button takePictureButton = baseView.findViewById(R.id.take_picture);

        setupDistanceSeekBar(baseView);

        this.gpsIndicator = baseView.findViewById(R.id.gps_icon);
        gpsIndicator.setOnClickListener(CameraController::onInfoClicked);
        takePictureButton.setOnClickListener(this::onCaptureClicked);

        compassView = baseView.findViewById(R.id.compass);
        final PackageManager packageManager = this.context.getPackageManager();
        // A device missing either the compass or the gyroscope gets the error background, and a
        // tap on the compass then explains why.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
                || !packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            compassView.setBackground(this.context.getResources().getDrawable(R.drawable.compass_error));
        }
        compassView.setOnClickListener(this::showSensorWarning);

        final ImageCarousel carousel = baseView.findViewById(R.id.carousel);
        CarouselLoader.setCarousel(carousel);

        container.addView(cameraView);
        container.addView(overlayView);
        container.addView(baseView);
    }

    private static void onInfoClicked(final View view) {
        // A tap on the GPS icon does something only when the tracker reports GPS disabled, in
        // which case the activity is asked to start location updates.
        if (AppState.INSTANCE.getLocationTracker().isGpsDisabled()) {
            AppState.INSTANCE.getActivity().startLocationUpdates();
        }
    }

    private static void cancelDialog(final DialogInterface dialog, final int which) {
        dialog.cancel();
    }

    private void onCaptureClicked(final View view) {
        try {
            // A RuntimeException here, such as a null camera before the surface is ready or a
            // capture while another is running, is swallowed and no shutter sound is played.
            this.camera.takePicture(null, null, this.pictureCallback);
            this.playShutterSound();
        } catch (RuntimeException ignored) {
        }
    }

    private void showSensorWarning(final View v) {
        final PackageManager packageManager = this.context.getPackageManager();

        // The same feature test as in setupViews, so the dialog appears only for devices that
        // showed the error background.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
                || !packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this.context);
            alertDialogBuilder.setTitle(this.context.getResources().getString(R.string.sensor_permission_title));
            alertDialogBuilder.setMessage(this.context.getResources().getString(R.string.sensor_permission_message));
            alertDialogBuilder.setNegativeButton(this.context.getResources().getString(R.string.cancel), CameraController::cancelDialog);
            tintDialogDivider(alertDialogBuilder.show());
        }
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            // android.hardware.Camera stops the preview after takePicture, so it is restarted once
            // the JPEG bytes are handed to PictureSaver.
            PictureSaver.save(context, bytes);
            // Re-start preview
            CameraController.this.camera.stopPreview();
            CameraController.this.camera.startPreview();
        }
    };

    private void playShutterSound() {
        this.soundPool.play(this.shutterSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    void releaseSound() {
        this.soundPool.release();
    }

    private void tintDialogDivider(final Dialog dialog) {
        // The divider id is looked up by name in the platform resources; when no such view exists,
        // the lookup yields no view and the dialog is left as is.
        final int dividerId = this.context.getResources().getIdentifier("titleDivider", "id", "android");
        final View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(this.context.getResources().getColor(android.R.color.transparent));
        }

    }

    @Override
    public void onLocation(final Location location) {
        overlayView.setLocation(location);

        // The fixed icon needs both a GPS-provider fix and an accuracy value; a network fix, or a
        // GPS fix without accuracy, shows the not-fixed icon.
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && location.hasAccuracy()) {
            this.gpsIndicator.setBackgroundResource(R.drawable.ic_gps_fixed_24dp);
        } else {
            this.gpsIndicator.setBackgroundResource(R.drawable.ic_gps_not_fixed_24dp);
        }
    }

    @Override
    public void onOrientationChanged(final OrientationEvent event) {
        overlayView.setOrientation(event.getAzimuth(), event.getPitch(), event.getRoll());
        // The azimuth is truncated to whole degrees, for example 45.9 becomes 45, before rotating
        // the compass.
        compassView.setRotation((int) event.getAzimuth());
        compassView.invalidate();
    }

    public View getContainer() {
        return container;
    }

    public void onPortrait() {
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        // Below Android M the camera permission is granted at install time, so the check is
        // skipped there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || androidx.core.content.ContextCompat.checkSelfPermission(AppState.INSTANCE.getAppContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraId = 0;
            // If no back-facing camera is found, cameraId ends up equal to the camera count, and
            // open then fails.
            for (; cameraId < Camera.getNumberOfCameras(); cameraId++) {
                Camera.getCameraInfo(cameraId, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
            }

            // An open or texture failure is shown, leaving camera null or without a preview
            // surface.
            try {
                camera = Camera.open(cameraId);
                overlayView.setCamera(camera);
                camera.setPreviewTexture(surface);
            } catch (Exception e) {
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            // camera stays null when open failed, so the preview is started only after a
            // successful open.
            if (camera != null) {
                this.camera.startPreview();
                if (this.context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait needs the preview rotated 90 degrees; in landscape the default
                    // orientation is kept.
                    this.camera.setDisplayOrientation(90);
                }
            }
        } else {
            // camera permission not granted yet, try again later
            final Handler handler = new Handler();
            // The Handler posts on the current thread's looper, so the method runs again there
            // after 1000 ms and keeps retrying until permission is granted.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSurfaceTextureAvailable(surface, width, height);
                }
            }, 1000);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        // The camera is stopped, released and cleared so the next onSurfaceTextureAvailable can
        // open it again.
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int i, final int i1) {

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display d = windowManager.getDefaultDisplay();
        if (camera != null) {
            try {
                // Display rotation is mapped to preview rotation: 0 gives 90, 90 gives 0 and 270
                // gives 180.
                switch (d.getRotation()) {
                    case Surface.ROTATION_0:
                        camera.setDisplayOrientation(90);
                        break;
                    case Surface.ROTATION_90:
                        camera.setDisplayOrientation(0);
                        break;
                    case Surface.ROTATION_180:
                        // At 180 degrees the previous display orientation is kept.
                        break;
                    case Surface.ROTATION_270:
                        camera.setDisplayOrientation(180);
                        break;
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void onLandscape() {
    }

    public void refresh() {
        // Called from ArFragment.onResume so both views redraw with current settings and data.
        distanceSeekBar.refresh();
        overlayView.refresh();
    }

    public void showTitle(final String name) {
        // The text, such as the address ArFragment passes in, is shown through the overlay's data
        // view.
        overlayView.getDataView().showMessage(name);
    }

}
