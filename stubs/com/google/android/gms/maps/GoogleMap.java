// Stand-in for the Google Maps SDK (a renderer that cannot run here): a plain view, coloured by
// map type, that keeps the camera, the markers and the map type; markers are small clickable
// views at their projected points, a drag pans the camera, a tap reports its position, and every
// camera change ends by reporting that the camera is at rest.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final int MARKER_SIZE = 24;

    final Surface view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraIdleListener idleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(Context context) {
        view = new Surface(context);
        setMapType(MAP_TYPE_NORMAL);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public int getMapType() {
        return mapType;
    }

    /** Each map type shows its own colour. */
    public void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? Color.rgb(55, 71, 79) : type == MAP_TYPE_HYBRID ? Color.rgb(96, 125, 139) : Color.rgb(232, 245, 233));
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag, unlike the Maps SDK, which throws a SecurityException when
        // location permission has not been granted and otherwise draws the location dot.
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        View markerView = new View(view.getContext());
        markerView.setBackgroundColor(Color.rgb(229, 57, 53));
        // options.draggable is never read, so markers cannot be dragged, unlike the SDK, where a
        // draggable marker moves after a long press.
        final Marker marker = new Marker(options, markerView, new Runnable() {
            @Override
            public void run() {
                placeMarkers();
            }
        });
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // The listener's return value is ignored, unlike the SDK, which on false
                    // centres the camera on the marker and opens its info window.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        markers.add(marker);
        view.addView(markerView, new FrameLayout.LayoutParams(MARKER_SIZE, MARKER_SIZE));
        placeMarkers();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The camera is set at once; the callback's finish and the rest report follow on the main thread. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // durationMs is ignored and nothing interrupts the move, so onCancel is never called,
        // unlike the SDK, which animates over that time and calls onCancel when a gesture or
        // another camera move cuts it short.
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        zoom = Math.max(2, Math.min(21, zoom + update.zoomBy));
        placeMarkers();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinish();
                }
                cameraIdle();
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    private void cameraIdle() {
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    private void placeMarkers() {
        Projection projection = getProjection();
        for (Marker marker : new ArrayList<>(markers)) {
            if (marker.getView().getParent() == null) {
                markers.remove(marker);
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            marker.getView().setX(p.x - MARKER_SIZE / 2f);
            marker.getView().setY(p.y - MARKER_SIZE);
        }
    }

    final class Surface extends FrameLayout {
        private float downX;
        private float downY;
        private boolean dragging;

        Surface(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            placeMarkers();
            // The first time the map has a size it has loaded, and its camera is at rest.
            if (oldw == 0 && w > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraIdle();
                    }
                });
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    if (dragging || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        dragging = true;
                        target = getProjection().fromScreenLocation(getWidth() / 2.0 - dx, getHeight() / 2.0 - dy);
                        downX = event.getX();
                        downY = event.getY();
                        placeMarkers();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        cameraIdle();
                    } else if (mapClickListener != null) {
                        mapClickListener.onMapClick(getProjection().fromScreenLocation(event.getX(), event.getY()));
                    }
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
