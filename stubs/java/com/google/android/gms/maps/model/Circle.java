package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps class Circle: a circle on the map, kept in memory with the values
 * of its options. GoogleMap makes it with the map's list of circles, which remove() leaves.
 */
public final class Circle {
    private final List<Circle> mapCircles;
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private final float strokeWidth;

    public Circle(CircleOptions options, List<Circle> mapCircles) {
        this.mapCircles = mapCircles;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        mapCircles.remove(this);
    }
}
