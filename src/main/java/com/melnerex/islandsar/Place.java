package com.melnerex.islandsar;

import S1.h_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import q2.e_2;

/**
 * Identity, ordering and hash all use the name alone, so two places with the same name are treated
 * as equal.
 */
class Place implements Comparable, Serializable {

    /**
     * Shared placeholder with empty fields; its images list is mutable and shared by every user of
     * it.
     */
    static final Place EMPTY = new Place("", "", "", "");

    private String name;
    private String subtitle;
    private String url;
    private String thumbnail;
    private h_2 listener;
    private List images;
    private boolean active;
    private long timestamp;

    Place(final String name, final String subtitle, final String url, final String thumbnail) {
        this.name = name;
        this.subtitle = subtitle;
        this.url = url;
        this.thumbnail = thumbnail;
        this.images = new ArrayList();
        this.active = true;
        // The creation time is not part of equality or ordering.
        this.timestamp = System.currentTimeMillis();
    }

    public int compareByName(final Place another) {
        return new q2.a_2().g(this.getName(), another.getName()).u();
    }

    List getImages() {
        return images;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int compareTo(final Object another) {
        // Throws ClassCastException for anything but a Place.
        return compareByName((Place) another);
    }

    String getSubtitle() {
        return subtitle;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final Place place = (Place) o;

        return new q2.b_2().g(getName(), place.getName()).t();
    }

    void setListener(final h_2 listener) {
        this.listener = listener;
    }

    @Override
    public int hashCode() {
        // Hashes only the name, consistent with equals.
        return new q2.c_2(33, 99).g(getName()).t();
    }

    @Override
    public String toString() {
        return e_2.f(this);
    }


}
