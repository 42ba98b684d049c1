// Stand-in for Google Maps (Play services) OnMapReadyCallback: receives the GoogleMap that a
// MapView hands out through getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
