// A plain stand-in for Google Maps, which needs Play services to draw; it draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
