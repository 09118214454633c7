/*
 * Shows a tilted 3D map with a tiled base layer, a layer holding the device's own marker and a
 * clustering layer holding one marker per island. Location callbacks recentre the map, replace the
 * self marker, rebuild every island marker and refresh the heading overlay. Orientation callbacks
 * only rotate the map and the overlay's heading. When the activity isn't visible, onCreateView
 * returns a layout without a map, registers nothing, and the lifecycle methods skip map calls
 * through their null checks.
 */
package com.melnerex.islandsar;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;

import app.gl.BitmapLoader;
import clustering.SpriteSet;
import core.GroundPoint;
import core.MapConfig;
import overlay.BubbleLabel;
import app.layer.Layer;
import drawables.Drawable;
import drawables.Sprite;
import app.markers.MarkerLayer;
import parsers.TileParser;
import styles.LabelStyle;
import styles.SpriteRender;
import app.polygon.PolygonLayer;
import tilesources.TileSource;

public class MapFragment extends Fragment implements LocationObserver, OrientationListener
{
    /**
     * At most one self marker is on the layer, because updateLocationDisplay removes the previous
     * one before adding its replacement.
     */
    private Sprite selfMarker;
    /**
     * Latest accepted fix; updateLocationDisplay(true) reads it without a null check, so callers
     * only pass true once it is set.
     */
    private Location lastLocation;
    /**
     * Set by onOrientationChanged just before updateLocationDisplay(false) reads its azimuth.
     */
    private OrientationEvent orientation;
    /**
     * Both flags come from settings in onCreateView, where the value "1" selects metric; they stay
     * false on the alternate layout.
     */
    private boolean useMetricDistance;
    private boolean useMetricAltitude;
    /**
     * Always this; used as the registered observer and listener so onDestroyView removes the same
     * object it added.
     */
    private MapFragment hostFragment;
    private String selfDescription = "";
    private MyMapViewOSM3D mapView;
    private MarkerLayer selfMarkerLayer;
    private TextView accuracyLabel;
    /**
     * Static, rebuilt on every onCreateView, and used for every marker updateLocationDisplay
     * creates.
     */
    private static SpriteRender otherMarkerIcon, selfMarkerIcon;
    private static LabelStyle selfLabelStyle, otherLabelStyle;
    /**
     * Created in setupClusterLayer, then emptied and refilled with island markers on every
     * position update.
     */
    SpriteSet clusterManager;
    /**
     * Set by applyDensityScaling, which must run before any icon is built from it.
     */
    private float iconScale;


    /**
     * Text scale is minus half the base-2 log of density relative to 240 dpi, and icon scale is
     * dpi over 480: at 480 dpi the ratio 2.0 gives text scale -0.5 and icon scale 1.0, at 240 dpi
     * they are 0 and 0.5.
     */
    private void applyDensityScaling()
    {
        final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        final float dpi =  metrics.densityDpi;
        final float deviceDensity =  dpi / 240.0F;
        float d = (float) (-(Math.log(deviceDensity) / Math.log(2))/2f);
        this.mapView.getOptions().setTextScale(d);
        this.iconScale =  dpi/ 480f;
    }


    private void refreshState()
    {
    }


    private void showToast(String message)
    {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Input is taken as kilometres and truncated toward zero after any conversion: 10 gives "10
     * km" in metric, or 10 × 0.621371 = 6.21 → "6 mi" otherwise.
     */
    private String formatDistance(double distance)
    {
        if (this.useMetricDistance){
            return (int)distance + " km";
        } else {
            return (int)(distance * 0.621371) + " mi";
        }
    }


    /**
     * Same truncation: 100 gives "100m", or 100 × 3.2808399 = 328.08 → "328 ft"; the metric string
     * has no space before its unit.
     */
    private String formatAltitude(double altitude)
    {
        if (this.useMetricAltitude){
            return (int)altitude + "m";
        } else {
            return (int)(altitude * 3.2808399) + " ft";
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The map view is paused and resumed only while the activity reports it is finishing; the
        // alternate layout has no map view.
        if (mapView != null && AppState.INSTANCE.isActivityFinishing()) {
            mapView.onPause();
        }
    }


    /**
     * Wraps the island markers in a grid clusterer and adds it as a marker layer; the projector
     * tells the clusterer where a marker lies and how to draw a group of them.
     */
    void setupClusterLayer()
    {
        this.clusterManager = new SpriteSet(mapView.getLayers().getProjector());

        GridClusterer.Projector projector = new GridClusterer.Projector()
        {
            @Override
            public GroundPoint resolveMarkerPosition(Drawable marker)
            {
                // Every drawable handed to the clusterer must be a Sprite, or this cast throws
                // ClassCastException.
                return getMarkerPosition((Sprite) marker);
            }


            public GroundPoint getMarkerPosition(Sprite marker)
            {
                return marker.getPosition();
            }



            // cached cluster icons, keyed by cluster size
            private Map clusterIcons = new TreeMap();

            @Override
            public synchronized Sprite createClusterMarker(List markers, GroundPoint position)
            {
                SpriteRender icon = (SpriteRender)this.clusterIcons.get(markers.size());

                if (icon == null) {
                    Bitmap bitmap = BitmapLoader.decodeResource(MapFragment.this.getResources(), R.drawable.itf_overlay_marker_base);
                    bitmap = Bitmap.createBitmap(bitmap);
                    // copy(..., true) yields a mutable ARGB_8888 bitmap, which Canvas needs to
                    // draw on.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(MapFragment.this.getResources().getDimensionPixelSize(R.dimen.itf_overlay_label_size));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(200);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(Integer.toString(markers.size()), bitmap.getWidth() / 2, bitmap.getHeight() / 2 + dpToPx(2), paint);
                    icon = SpriteRender.builder().setBitmap(bitmap).setScale(iconScale).build();
                    this.clusterIcons.put(markers.size(), icon);
                }

                // Cluster markers carry no label and no metadata, unlike island markers, which
                // carry their Island.
                return new Sprite(position, null, icon, null);
            }
        };

        GridClusterer clusterer = new GridClusterer(clusterManager, 0.05f, 2, projector);
        MarkerLayer layer = new MarkerLayer(clusterer);

        mapView.getLayers().addLayer(layer);
    }


    private int dpToPx(int dp)
    {
        // Result is truncated to an int: 2 dp at density 3.0 gives 6 px.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshState();
        if (mapView != null && AppState.INSTANCE.isActivityFinishing()) {
            mapView.onResume();
        }
    }


    @Override
    public void onLocation(Location location)
    {
        // A fix with latitude exactly 0.0 is dropped; lastLocation keeps the previous fix and
        // nothing on screen changes.
        if (location.getLatitude() != 0.0) {
            lastLocation = location;
            updateLocationDisplay(true);
        }
    }


    @Override
    public void onOrientationChanged(OrientationEvent orientation)
    {
        this.orientation = orientation;
        // false means only rotation and heading change; focus and markers stay as they are.
        updateLocationDisplay(false);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent, Bundle savedInstanceState)
    {

        hostFragment = this;

        AppState appState = AppState.INSTANCE;

        if (!appState.isActivityVisible()){
            return inflater.inflate(R.layout.alt_mapf, parent, false);
        }

        if (!appState.isInitialized()) {
            // Remaining uses are 5 minus the activity's nbCalled, clamped at 0: nbCalled 3 gives
            // "remaining 2 use", 7 gives "remaining 0 use".
            int counter = 5 - appState.getActivity().nbCalled;
            if (counter < 0){
                counter = 0;
            }
            this.showToast("remaining " + counter + " use");
        }

        View rootView = inflater.inflate(R.layout.mapf, parent, false);

        Configuration configuration = getResources().getConfiguration();

        // The launch counter, when present, learns whether the view was built in portrait or in
        // any other orientation.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (appState.getLaunchCounter() != null) {
                appState.getLaunchCounter().onPortrait();
            }
        } else {
            if (appState.getLaunchCounter() != null) {
                appState.getLaunchCounter().onLandscape();
            }
        }

        this.useMetricAltitude = appState.getSettings().getAltitudeUnit().equalsIgnoreCase("1");
        this.useMetricDistance = appState.getSettings().getDistanceUnit().equalsIgnoreCase("1");
        this.mapView = rootView.findViewById(R.id.mapView);

        MapConfig components = new MapConfig();

        mapView.setComponents(components);

        // Tiles span zoom 0 to 17; the islandsar.tiles.url system property overrides the URL
        // template, otherwise the public world topographic tile service is used with
        // {zoom}/{y}/{x} placeholders.
        TileSource tileSource = new TileSource(new TileParser(), 0, 17, System.getProperty("islandsar.tiles.url", "https://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{zoom}/{y}/{x}/"));

        Layer layer = new PolygonLayer(tileSource, 0);

        mapView.getLayers().setBaseLayer(layer);

        // Must precede the icon builders below, which read iconScale.
        this.applyDensityScaling();

        mapView.getOptions().setDetailLevel(4);
        mapView.setMapRotation(0f);
        mapView.setZoom(14f);
        mapView.setTilt(20f);
        mapView.getOptions().setBuildingsEnabled(true);
        mapView.getOptions().setTerrainEnabled(true);
        mapView.getOptions().setTiltEnabled(true);
        mapView.getOptions().setLabelsEnabled(true);
        mapView.getOptions().setMarkersEnabled(true);
        mapView.getOptions().setMarkerLabelsEnabled(true);

        mapView.getOptions().setTextOutlineWidth(2);
        mapView.getOptions().setTextDistanceRange(4.86F);

        // night texture for buildings from 20:00
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20){
            mapView.getOptions().setBuildingTexture(BitmapLoader.decodeResource(this.getResources(),
                                                        R.drawable.itf_localbuildings_0_0_night));
        } else {
            mapView.getOptions().setBuildingTexture(BitmapLoader.decodeResource(this.getResources(),
                                                        R.drawable.itf_localbuildings_0_0));
        }
        mapView.getOptions().setCursorMode( 2);
        mapView.getOptions().setCursorBitmap(BitmapLoader.decodeResource(this.getResources(), R.drawable.cursor));
        mapView.getOptions().setCursorColor( -1);
        // Byte sizes: 41943040 is 40 × 1024 × 1024, 8388608 is 8 × 1024 × 1024 and 104857600 is
        // 100 × 1024 × 1024; the disk cache lives under the "mapcache" database path.
        mapView.getOptions().setMemoryCacheSize( 41943040);
        mapView.getOptions().setTextureCacheSize( 8388608);
        mapView.getOptions().setCachePath(appState.getAppContext().getDatabasePath("mapcache").getPath());
        mapView.getOptions().setDiskCacheSize( 104857600);
        // The self marker layer is added before the cluster layer, so layer order follows this
        // call order.
        this.selfMarkerLayer = new MarkerLayer();
        mapView.getLayers().addLayer(this.selfMarkerLayer);
        this.setupClusterLayer();

        Bitmap bitmap = BitmapLoader.decodeResource(this.getResources(), R.drawable.ic_my_location);

        // The self icon and label style must exist before updateLocationDisplay runs at the end of
        // this method, since it builds the self marker from them.
        selfMarkerIcon = SpriteRender.builder().setBitmap(bitmap).setScale(iconScale).setAnchor(0.2F).build();
        selfLabelStyle = LabelStyle.builder().
                setTitleFont(Typeface.create("Arial", Typeface.BOLD), this.getResources().getDimensionPixelSize(R.dimen.itf_overlay_label_size)).
                setTextFont(Typeface.create("Arial", Typeface.BOLD_ITALIC), this.getResources().getDimensionPixelSize(R.dimen.itf_overlay_label_size)).
                build();

        bitmap = BitmapLoader.decodeResource(appState.getActivity().getResources(), R.drawable.ic_island_marker);
        // Island icons use two thirds of the self icon's scale: at 480 dpi that is 1.0 × 2/3 ≈
        // 0.67.
        otherMarkerIcon = SpriteRender.builder().setBitmap(bitmap).setScale(iconScale * 2.0F / 3.0F).setAnchor(0.2F).build();
        otherLabelStyle = LabelStyle.builder().
                setTitleFont(Typeface.create("Arial", Typeface.BOLD), appState.getActivity().getResources().getDimensionPixelSize(R.dimen.itf_overlay_label_size_popup)).
                setTextFont(Typeface.create("Arial", Typeface.NORMAL), appState.getActivity().getResources().getDimensionPixelSize(R.dimen.itf_overlay_label_size)).
                build();

        ImageCarousel carousel = rootView.findViewById(R.id.carousel);
        CarouselLoader.setCarousel(carousel);


        MapOverlayHandler overlayHandler = new MapOverlayHandler(mapView);
        // Installed before rendering starts; updateLocationDisplay later casts getOverlayHandler
        // back to MapOverlayHandler to reach the heading overlay.
        mapView.getOptions().setOverlayHandler(overlayHandler);
        mapView.startRendering();

        // --- Position view ---
        accuracyLabel = rootView.findViewById(R.id.accuracyLabel);

        final LocationTracker tracker = appState.getLocationTracker();

        // Observers are registered first, then the tracker's best stored fix, if any, is shown at
        // once instead of waiting for the next callback.
        tracker.addObserver(hostFragment);
        appState.getOrientationTracker().addListener(hostFragment);

        lastLocation = tracker.getBestLocation();

        if (lastLocation != null) {
            updateLocationDisplay(true);
        }

        return rootView;
    }


    /**
     * true redraws focus, self marker, island markers and overlay from lastLocation; false only
     * applies the current orientation's azimuth.
     */
    private void updateLocationDisplay(boolean positionChanged)
    {

        if (positionChanged) {

            if (accuracyLabel != null) {
                // No accuracy gives white, a radius over 30 m yellow, anything else light green:
                // 12 m is green, 45 m yellow.
                if (!lastLocation.hasAccuracy())
                    accuracyLabel.setTextColor(this.getResources().getColor(R.color.white));
                else if (lastLocation.getAccuracy() > 30.0F)
                    accuracyLabel.setTextColor(this.getResources().getColor(R.color.yellow));
                else
                    accuracyLabel.setTextColor(this.getResources().getColor(R.color.light_green));
                // Locale.US keeps a dot as decimal separator on any device; latitude and longitude
                // get two decimals, altitude none.
                accuracyLabel.setText(String.format(Locale.US, "lat: %.2f \n" +
                                "lon: %.2f \naltitude: %.0f",
                        lastLocation.getLatitude(), lastLocation.getLongitude(),
                        lastLocation.getAltitude()));
            }

            // GroundPoint takes longitude first, then latitude.
            GroundPoint point = new GroundPoint(lastLocation.getLongitude(), lastLocation.getLatitude());

            this.mapView.setFocusPoint(point);

            if (this.selfMarker != null) {
                this.selfMarkerLayer.removeMarker(this.selfMarker);
            }

            // Markers are placed in the projector's layout coordinates, not raw longitude and
            // latitude.
            GroundPoint sg = this.mapView.getLayers().getProjector().toLayout(point);
            AppState appState = AppState.INSTANCE;

            selfDescription = appState.getLocationTracker().getAddress();

            BubbleLabel label = new BubbleLabel(selfDescription, "", selfLabelStyle);

            this.selfMarker = new Sprite(sg, label, selfMarkerIcon, null);
            this.selfMarkerLayer.addMarker(this.selfMarker);

            // Emptied before refilling so markers from earlier updates never pile up.
            this.clusterManager.clear();
            ArrayList<Island> islands = appState.getIslandDatabase().getIslands();

            for (Island island : islands){

                double lat = island.getLatitude();
                double lon = island.getLongitude();

                String altPrefix = "Altitude : ";
                String distPrefix = "Distance : ";

                altPrefix += formatAltitude(island.getElevation());
                distPrefix += formatDistance(island.getDistance());

                GroundPoint g = this.mapView.getLayers().getProjector().toLayout(new GroundPoint(lon, lat));

                String s = altPrefix + "\n" + distPrefix;

                BubbleLabel lb = new BubbleLabel(island.getName(), s, otherLabelStyle);

                Sprite marker = new Sprite(g, lb, otherMarkerIcon, island);  // metadata = island

                this.clusterManager.add(marker);
            }

            MapOverlayHandler mapOverlayHandler = (MapOverlayHandler) this.mapView.getOptions().getOverlayHandler();

            HeadingOverlay overlay = mapOverlayHandler.getOverlay();
            if (overlay != null) {
                overlay.update(mapView.getLayers().getProjector(), mapView.getLayers().getCamera(), lastLocation);
                overlay.setVisible(true);
            }

        } else {
            // Rotation is 360 minus azimuth: 90 gives 270; a slightly negative azimuth from the
            // sensor gives a value just above 360.
            this.mapView.setMapRotation(360f - (float) orientation.getAzimuth());

            MapOverlayHandler mapOverlayHandler = (MapOverlayHandler) this.mapView.getOptions().getOverlayHandler();
            HeadingOverlay overlay = mapOverlayHandler.getOverlay();

            if (overlay != null) {
                overlay.setHeading(360f - (float) orientation.getAzimuth());
            }
        }
    }


    @Override
    public void onDestroyView()
    {

        final AppState appState = AppState.INSTANCE;

        // Runs on the alternate layout too, where nothing was registered.
        appState.getOrientationTracker().removeListener(hostFragment);
        appState.getLocationTracker().removeObserver(hostFragment);

        // Rendering is stopped only when the activity is finishing, which mirrors the
        // startRendering call made at creation.
        if (mapView != null && appState.isActivityFinishing()) {
            mapView.stopRendering();
        }

        super.onDestroyView();
    }
}
