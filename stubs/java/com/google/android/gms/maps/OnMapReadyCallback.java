package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps interface OnMapReadyCallback: told the map once
 * {@link SupportMapFragment#getMapAsync} has one.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
