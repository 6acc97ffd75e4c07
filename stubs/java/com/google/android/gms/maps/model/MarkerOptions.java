package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class MarkerOptions: the position, title and visibility of a
 * marker to add.
 */
public final class MarkerOptions {
    LatLng position;
    String title;
    boolean visible = true;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
