/*
 * Gives read-only access to a prebuilt SQLite file of islands and turns the rows near a location
 * into a sorted list. ensureDatabase opens the file at databasePath, or copies it from the asset
 * named like the database and then opens it. loadNearbyIslands selects rows in a
 * latitude/longitude box, computes each island's bearing, distance and elevation angle, keeps
 * those within the distance range and sorts them by distance. The result lives in one list that
 * getIslands hands out directly to the overlay and the list model.
 */
package com.melnerex.islandsar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class IslandDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase database;
    private final Context context;
    private ArrayList islands = new ArrayList();
    /**
     * These are static, so the latest constructed instance sets the asset name and path for all
     * instances.
     */
    private static String assetName;
    private static String databasePath;

    IslandDatabase(Context context, String databaseName, String databasePath) {
        super(context, databaseName, null, 1);
        IslandDatabase.assetName = databaseName;
        IslandDatabase.databasePath = databasePath;
        this.context = context;
    }

    /**
     * Returns true at once when the database is already open. Otherwise it tries a read-only open
     * at databasePath, and an exception or a null result gives false.
     */
    private boolean openDatabase() {
        if (database != null) {
            return true;
        } else {
            String myPath = databasePath;

            try {
                this.database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            } catch (Exception ex) {
                return false;
            }

            return database != null;

        }

    }

    /**
     * Replaces each backslash with a space, so A\B becomes "A B".
     */
    private String sanitizeName(String string) {
        return string.replace('\\',' ');
    }

    /**
     * Copies the asset to databasePath in 1024-byte chunks, then opens it. Any open, read or write
     * failure prints the trace, closes what was opened and returns without opening the database.
     */
    private void copyFromAssets() {
        InputStream assetsInputStream;
        try {
            assetsInputStream = context.getAssets().open(assetName);
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        OutputStream assetOutputStream;
        String outfileName = databasePath;
        try {
            assetOutputStream = new FileOutputStream(outfileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                assetsInputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        byte[] assetBuffer = new byte[1024];
        int fileSize;
        try {
            while ((fileSize = assetsInputStream.read(assetBuffer)) > 0) {
                assetOutputStream.write(assetBuffer, 0, fileSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                assetsInputStream.close();
                assetOutputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        try {
            assetOutputStream.flush();
            assetOutputStream.close();
            assetsInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.openDatabase();
    }

    @Override
    public synchronized void close() {

        if (this.database != null) {
            this.database.close();
        }

        // Clearing the field lets openDatabase open the file again after a close.
        this.database = null;

        super.close();
    }

    /**
     * getReadableDatabase runs before the copy. copyFromAssets then opens the copied file itself.
     */
    void ensureDatabase() {

        if (!this.openDatabase()) {
            this.getReadableDatabase();
            this.copyFromAssets();
        }

    }

    /**
     * minDistance and maxDistance are in kilometres. A null location, or a database that still
     * can't be opened, returns early and leaves the previous list in place. Past that point the
     * list is cleared first, so a failing query leaves it empty.
     */
    void loadNearbyIslands(Location location, int minDistance, int maxDistance) {
        if (location == null) {
            return;
        }

        if (this.database == null) {
            ensureDatabase();
            if (this.database == null) {
                return;
            }
        }

        islands.clear();

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // One degree of latitude is taken as 111 km, and a degree of longitude shrinks with the
        // cosine of latitude. For maxDistance 50 at latitude 60 the box is ±0.45° of latitude and
        // ±0.90° of longitude. min and max keep each pair ordered whatever sign the radius has.
        double radius = maxDistance / 111.0f;
        double southLat = latitude - radius;
        double northLat = latitude + radius;

        double minlat = Math.min(southLat, northLat);
        double maxlat = Math.max(southLat, northLat);


        radius = maxDistance / (111.0 * Math.cos(Math.PI * latitude / 180.0));
        double westLong = longitude - radius;
        double eastLong = longitude + radius;

        double minlong = Math.min(westLong, eastLong);
        double maxlong = Math.max(westLong, eastLong);


        // The box is only a coarse prefilter. The exact distance check happens per row below.
        String query = "select * from islands where latitude between "
                + minlat + " and " + maxlat + " and longitude between " + minlong + " and "
                + maxlong;
        Cursor cursor;
        try {
            cursor = this.database.rawQuery(query, null);
            if (cursor == null) {
                return;
            }
        } catch (SQLiteException ex) {
            return;
        }
        if (cursor.moveToFirst()) {
            do {
                // A row that throws is skipped, and the loop goes on with the next row.
                try {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    Island island = new Island(
                            cursor.getInt(cursor.getColumnIndex("ident")),
                            sanitizeName(name),
                            cursor.getDouble(cursor.getColumnIndex("longitude")),
                            cursor.getDouble(cursor.getColumnIndex("latitude")),
                            cursor.getInt(cursor.getColumnIndex("elevation")),
                            cursor.getString(cursor.getColumnIndex("webid"))
                    );

                    //calculate bearing
                    double dLat = Math.toRadians(island.getLatitude() - latitude);
                    double dLon = Math.toRadians(island.getLongitude() - longitude);
                    double lat1 = Math.toRadians(latitude);
                    double lat2 = Math.toRadians(island.getLatitude());

                    double x = Math.sin(dLon) * Math.cos(lat2);
                    double y = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
                    // Initial great-circle bearing from the viewer. atan2 gives -180 to 180, so
                    // negative values are moved into 0 to 360. An island due east on the equator
                    // gives x positive and y 0, hence 90°.
                    double bearing = Math.atan2(x, y) * 180.0 / Math.PI;

                    if (bearing < 0) bearing += 360.0;

                    island.setBearing(bearing);

                    //calculate distance and elevation angle
                    double r = 6371;
                    lat1 = Math.toRadians(latitude);
                    lat2 = Math.toRadians(island.getLatitude());
                    dLat = Math.toRadians(island.getLatitude() - latitude);
                    dLon = Math.toRadians(island.getLongitude() - longitude);

                    // Haversine formula with an earth radius of 6371 km, so c times r is in
                    // kilometres.
                    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                            + Math.cos(lat2) * Math.cos(lat1) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
                    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

                    // chop off the last digit of our distance (giving us a 100 m accuracy).
                    double d = Math.floor(c * (r * 10)) / 10;

                    // A great-circle distance of 12.37 km is floored to 12.3 here.
                    island.setDistance(d);

                    double di = island.getDistance() * 1000;  // d was Km, change to meters.
                    // Height difference in metres between the island's elevation and the device
                    // altitude. atan2 against the ground distance in metres gives the angle in
                    // radians, positive when the island is higher.
                    double h = island.getElevation() - location.getAltitude();
                    double elevationAngle = Math.atan2(h, di);

                    island.setElevationAngle(elevationAngle);

                    // Both bounds are inclusive: distances equal to minDistance or maxDistance are
                    // kept.
                    if (!(island.getDistance() > maxDistance) && !(island.getDistance() < minDistance)) {
                        islands.add(island);
                    }
                } catch (Exception ex) {
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        // Sorts nearest first. Collections.sort is stable, so islands at equal rounded distance
        // keep their query order.
        Collections.sort(islands, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                Island island1 = (Island) lhs;
                Island island2 = (Island) rhs;
                if (island1.getDistance() == island2.getDistance()) return 0;
                if (island1.getDistance() < island2.getDistance()) return -1;
                return 1;
            }
        });

    }
    /**
     * Returns the live list, not a copy. Each loadNearbyIslands call clears and refills it.
     */
    ArrayList getIslands() {
        return islands;
    }

    /**
     * The schema comes from the copied file, so nothing is created or migrated here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
