// Stand-in for the interactive info window library (not served by any registry): puts one info
// window's fragment in a container over its marker's screen point inside the parent layout,
// hides it, places it again when asked or when the camera comes to rest, and hands the map's
// camera-rest events on to the listener the app gives it.
package com.appolica.interactiveinfowindow;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appolica.interactiveinfowindow.customview.TouchInterceptFrameLayout;
import com.google.android.gms.maps.GoogleMap;

public class InfoWindowManager {
    private final FragmentManager fragmentManager;
    private FrameLayout container;
    private GoogleMap map;
    private InfoWindow shown;
    private GoogleMap.OnCameraIdleListener idleListener;

    public InfoWindowManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void onParentViewCreated(TouchInterceptFrameLayout parent, Bundle savedInstanceState) {
        container = new FrameLayout(parent.getContext());
        container.setId(View.generateViewId());
        container.setVisibility(View.GONE);
        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                place();
            }
        });
        parent.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                place();
                if (idleListener != null) {
                    idleListener.onCameraIdle();
                }
            }
        });
    }

    public void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void toggle(InfoWindow window) {
        if (window == shown) {
            hide(window, true);
            return;
        }
        if (shown != null) {
            hide(shown, false);
        }
        shown = window;
        window.marker.showInfoWindow();
        fragmentManager.beginTransaction().replace(container.getId(), window.fragment).commit();
        container.setVisibility(View.VISIBLE);
        place();
    }

    /** The stand-in never animates. */
    public void hide(InfoWindow window, boolean animated) {
        if (window == null || window != shown) {
            return;
        }
        shown = null;
        window.marker.hideInfoWindow();
        fragmentManager.beginTransaction().remove(window.fragment).commit();
        container.setVisibility(View.GONE);
    }

    /** Places the open window over its marker again. */
    public void onCameraMove() {
        place();
    }

    private void place() {
        if (shown == null || map == null) {
            return;
        }
        Point p = map.getProjection().toScreenLocation(shown.marker.getPosition());
        container.setX(p.x - container.getWidth() / 2f + shown.specification.offsetX);
        container.setY(p.y - container.getHeight() - shown.specification.offsetY);
    }
}
