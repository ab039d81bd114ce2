// Stand-in for Google Play services' Marker: plain state, kept in its map's marker list until removed (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final boolean draggable;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;

    // Made by GoogleMap.addMarker; map is the owning map's marker list.
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        draggable = options.isDraggable();
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public boolean isDraggable() { return draggable; }

    public void remove() { map.remove(this); }
}
