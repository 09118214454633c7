/*
 * Holds one place's name, subtitle, URL, thumbnail and image list, with identity based only on the
 * name: equals, hashCode and compareTo all use the name, so sorting and hashed collections agree.
 * The constructor marks the place active, stamps it with the creation time and starts an empty
 * image list.
 */
package com.melnerex.islandsar;

import app.attrs.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

class Place implements Comparable, Serializable {

    static final Place EMPTY = new Place("", "", "", "");

    private String name;
    private String subtitle;
    private String url;
    private String thumbnail;
    private GeoPoint listener;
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
        this.timestamp = System.currentTimeMillis();
    }

    public int compareByName(final Place another) {
        // CompareToBuilder places a null name before any non-null name, and two null names compare
        // equal.
        return new CompareToBuilder().append(this.getName(), another.getName()).toComparison();
    }

    List getImages() {
        return images;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int compareTo(final Object another) {
        // The cast throws ClassCastException when compared with anything that is not a Place.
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
        // getClass rather than instanceof means a subclass instance never equals a plain Place,
        // even with the same name.
        if (o == null || getClass() != o.getClass())
            return false;

        final Place place = (Place) o;

        return new EqualsBuilder().append(getName(), place.getName()).isEquals();
    }

    void setListener(final GeoPoint listener) {
        this.listener = listener;
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs odd seeds, as 33 and 99 are; only the name is hashed so equal
        // places give equal hashes.
        return new HashCodeBuilder(33, 99).append(getName()).toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }


}
