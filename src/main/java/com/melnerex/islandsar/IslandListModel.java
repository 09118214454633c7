/*
 * Turns the island database's current list into expandable-list entries. reload keeps islands
 * closer than 1000 km and makes a Place for each, with altitude and distance text and its
 * coordinates. Groups are those places and children are each place's images. Out-of-range indexes
 * give Place.EMPTY or a count of 0 rather than an exception.
 */
package com.melnerex.islandsar;

import app.attrs.GeoPoint;

import java.util.ArrayList;
import java.util.List;

class IslandListModel {
    private List entries = new ArrayList();

    private boolean isValidChild(int groupNumber, int childNumber) {
        return isValidGroup(groupNumber) && childNumber >= 0 && childNumber < this.getChildCount(groupNumber);
    }

    private boolean isValidGroup(int groupNumber) {
        return groupNumber >= 0 && groupNumber < this.getGroupCount();
    }

    Place getChild(int groupNumber, int childNumber) {
        return isValidChild(groupNumber, childNumber) ? (Place) ((Place) this.entries.get(groupNumber)).getImages().get(childNumber) : Place.EMPTY;
    }

    int getChildCount(int groupNumber) {
        return isValidGroup(groupNumber) ? ((Place) this.entries.get(groupNumber)).getImages().size() : 0;
    }

    Place getGroup(int groupNumber) {
        return isValidGroup(groupNumber) ? (Place) this.entries.get(groupNumber) : Place.EMPTY;
    }

    int getGroupCount() {
        return this.entries.size();
    }

    void reload() {
        this.entries.clear();

        ArrayList islands = AppState.INSTANCE.getIslandDatabase().getIslands();
        for (int i = 0; i < islands.size(); i++) {
            Island island = (Island) islands.get(i);
            // Elevation 120 and distance 12.3 give "Altitude : 120.0 m" and "Distance : 12.3 Km",
            // since both values are doubles.
            if (island.getDistance() < 1000) {
                String altitude = "Altitude : " + island.getElevation() + " m";
                String distance = "Distance : " + island.getDistance() + " Km";
                String webId = island.getWebId();
                Place place = new Place(island.getName(), altitude, distance, webId);
                place.setListener(new GeoPoint(island.getLatitude(), island.getLongitude()));
                this.entries.add(place);
            }
        }
    }
}
