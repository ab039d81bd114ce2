// Stand-in for Google Play services' Polyline: the line's points, kept in its map's polyline list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final List<LatLng> points;

    // Made by GoogleMap.addPolyline; map is the owning map's polyline list.
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    public void remove() { map.remove(this); }
}
