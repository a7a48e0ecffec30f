// Stand-in for the Google Maps SDK (a renderer that cannot run here): a marker is a small
// clickable view that the map places at its projected point.
package com.google.android.gms.maps.model;

import android.view.View;

public class Marker {
    private LatLng position;
    private final String title;
    private boolean infoWindowShown;
    private final View view;
    private final Runnable onChange;

    /** Made by GoogleMap.addMarker; onChange places the view again or, once removed, drops it. */
    public Marker(MarkerOptions options, View view, Runnable onChange) {
        this.position = options.position;
        this.title = options.title;
        this.view = view;
        this.onChange = onChange;
        view.setContentDescription(title);
    }

    public View getView() {
        return view;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public void remove() {
        ((android.view.ViewGroup) view.getParent()).removeView(view);
        onChange.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }
}
