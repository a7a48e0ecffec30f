// Stand-in for the interactive info window library (not served by any registry): a fragment to
// show over a marker, shifted by the given offsets.
package com.appolica.interactiveinfowindow;

import android.support.v4.app.Fragment;

import com.google.android.gms.maps.model.Marker;

public class InfoWindow {
    final Marker marker;
    final MarkerSpecification specification;
    final Fragment fragment;

    public InfoWindow(Marker marker, MarkerSpecification specification, Fragment fragment) {
        this.marker = marker;
        this.specification = specification;
        this.fragment = fragment;
    }

    public static class MarkerSpecification {
        final int offsetX;
        final int offsetY;

        public MarkerSpecification(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}
