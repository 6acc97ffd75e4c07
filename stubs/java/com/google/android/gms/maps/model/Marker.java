package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class Marker: a marker on the map, kept in memory with the values
 * of its options.
 */
public final class Marker {
    private LatLng position;
    private final String title;
    private final boolean visible;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
