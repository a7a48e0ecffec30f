/*
 * Shows spots as markers on a map and fetches more spots for the visible area as the map moves or
 * zooms. onViewCreated adds a SupportMapFragment as a child and then calls setUpViews, which wires
 * the search bar and buttons and, once the map is ready, registers a listener that sends the
 * current query to searchOnMapChange. Fetched spots pass through getOrAddMarker into markerToSpot
 * and idToMarker, two indexes of the same markers that only getOrAddMarker and removeMarker
 * change. Tapping a marker opens a callout, the callout opens SpotInfoFragment, and both the
 * create and edit flows save the spot and then rebuild markers and refetch.
 */
package com.altetra.spotz;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.appolica.interactiveinfowindow.InfoWindow;
import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.appolica.interactiveinfowindow.customview.TouchInterceptFrameLayout;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotMapFragment extends Fragment  implements SpotInfoFragment.OnEditListener {
    private GoogleMap map;
    private InfoWindowManager infoWindowManager;
    /**
     * Callout most recently set by showInfoWindow; set to null when the callout is tapped, and
     * checked on configuration change.
     */
    InfoWindow activeInfoWindow;
    SupportMapFragment mapFragment;

    /**
     * Paired with idToMarker to index each marker both by Marker and by spot local id, so one
     * local id has at most one marker.
     */
    private Map<Marker, Spot> markerToSpot = new HashMap<>();
    private Map<String, Marker> idToMarker = new HashMap<>();
    /**
     * Starts at positive infinity, so the first shouldSearchOnZoom delta is negative infinity and
     * the first check always counts as a zoom-out.
     */
    private float lastZoom = Float.POSITIVE_INFINITY;
    /**
     * Set when a fetch returns 200 or more spots; the shown code never sets it back to false.
     */
    private boolean searchAreaTooBroad = false;
    /**
     * Starts at (0,0), so the first hasMovedEnough call measures the screen distance from that
     * point to the current center.
     */
    private LatLng lastMapCenter = new LatLng(0,0);
    /**
     * Pan in screen pixels added up since the last move-triggered search; reset to zero when it
     * reaches the threshold.
     */
    private double panDistance = 0;

    private View zoomButton;
    private View locationButton;
    private View createSpotButton;
    private View menuButton;
    private FloatingSearchView searchView;

    /**
     * Needs getView() to be non-null, so it runs from onViewCreated. The map arrives later through
     * getMapAsync, so map stays null until onMapReady, and the buttons and searches wait for it.
     */
    private void setUpViews() {
        super.onStart();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Stored first, because every other method reads the map through this field.
                SpotMapFragment.this.map = googleMap;
                TouchInterceptFrameLayout infoWindow = getView().findViewById(R.id.map_touch_view);
                infoWindowManager = new InfoWindowManager(getChildFragmentManager());
                infoWindowManager.onParentViewCreated(infoWindow, null);
                infoWindowManager.onMapReady(map);
                infoWindowManager.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Passes the current search text so refetches caused by map changes keep
                        // the active query as a filter.
                        searchOnMapChange(searchView.getQuery());
                    }
                });
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        FlurryAgent.logEvent("mapPinTapped");
                        showInfoWindow(marker);
                        // Returning true stops the map's default marker handling, so only the
                        // callout from showInfoWindow appears.
                        return true;
                    }
                });
                // Passing true makes the first centering also set zoom level 10.
                centerOnUser(true);
            }
        });

        searchView = getView().findViewById(R.id.floating_search_view);
        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
            }

            @Override
            public void onSearchAction(final String query) {
                FlurryAgent.logEvent("searchStarted", new HashMap<String, String>() {
                    {
                        put("searchString", query);
                    }
                });

                // A new query removes every marker, because passing true skips the marker check,
                // and it zooms in when the result leaves exactly one marker.
                clearSpotMarkers(true);
                searchSpots(query, true);
            }
        });

        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                FlurryAgent.logEvent("searchOpen");
            }

            @Override
            public void onFocusCleared() {

            }
        });

        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // Fires only when the text goes from non-empty to empty, which is a cleared query.
                // The map then reloads all spots in view with no filter and no zoom.
                if (oldQuery.length() >= 1 && newQuery.length() == 0) {
                    FlurryAgent.logEvent("searchCancelled");
                    searchView.clearFocus();
                    clearSpotMarkers(true);
                    searchSpots("", false);
                }
            }
        });

        zoomButton = getView().findViewById(R.id.zoom_boy);
        zoomButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and up return true so the view keeps getting the gesture; any other action,
                // such as a move, returns false.
                boolean r = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // upper half zooms in, lower half zooms out
                    float mid = (v.getBottom() - v.getTop()) / 2;
                    // mid is half the view's height, and getY is relative to the view. For a 100
                    // px tall button, mid is 50, so a touch at y = 30 picks zoom in.
                    if (event.getY() <= mid) {
                        v.setBackground(getContext().getResources().getDrawable(R.drawable.map_zoon_in_pressed));
                    } else {
                        v.setBackground(getContext().getResources().getDrawable(R.drawable.map_zoom_out_pressed));
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The action and the background reset both wait for the map and depend on
                    // SPZMainActivity.isTopFragment; when it returns false the pressed background
                    // stays on.
                    if (map != null && SPZMainActivity.isTopFragment(SpotMapFragment.this)) {
                        float mid = (v.getBottom() - v.getTop()) / 2;
                        if (event.getY() <= mid) {
                            FlurryAgent.logEvent("zoomInWithButton");
                            map.animateCamera(CameraUpdateFactory.zoomIn());
                        } else {
                            FlurryAgent.logEvent("zoomWithButton");
                            map.animateCamera(CameraUpdateFactory.zoomOut());
                        }
                        v.setBackground(getContext().getResources().getDrawable(R.drawable.map_zoom));
                    }
                } else {
                    r = false;
                }
                return r;
            }
        });

        locationButton = getView().findViewById(R.id.location);
        locationButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean r = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackground(getContext().getResources().getDrawable(R.drawable.map_location_pressed));

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (map != null && SPZMainActivity.isTopFragment(SpotMapFragment.this)) {
                        v.setBackground(getContext().getResources().getDrawable(R.drawable.map_location));
                        // Passing false re-centers the camera and keeps the current zoom.
                        centerOnUser(false);
                    }
                } else {
                    r = false;
                }
                return r;
            }
        });

        createSpotButton = getView().findViewById(R.id.create_spot);
        // The button is only hidden on devices without a camera; its touch listener is still
        // attached below.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            createSpotButton.setVisibility(View.GONE);
        }
        createSpotButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean r = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackground(getContext().getResources().getDrawable(R.drawable.map_newspot_pressed));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Unlike the zoom and location buttons, the background is restored before the
                    // top-fragment check.
                    v.setBackground(getContext().getResources().getDrawable(R.drawable.map_newspot));
                    if (SPZMainActivity.isTopFragment(SpotMapFragment.this)) {
                        openNewSpot();
                    }
                } else {
                    r = false;
                }
                return r;
            }
        });

        menuButton = getView().findViewById(R.id.menu);
        menuButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean r = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackground(getContext().getResources().getDrawable(R.drawable.map_menu_pressed));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackground(getContext().getResources().getDrawable(R.drawable.map_menu));
                    if (map != null && SPZMainActivity.isTopFragment(SpotMapFragment.this)) {
                        // The current map type goes to the options screen; its callback applies
                        // the chosen type and then closes the screen with a back press.
                        OptionsFragment optionsFragment = OptionsFragment.newInstance(map.getMapType(), new OptionsFragment.OptionsCallback() {
                            @Override
                            public void onChanged(int mapType, boolean darkMode) {
                                map.setMapType(mapType);
                                getActivity().onBackPressed();
                            }
                        });
                        SPZMainActivity.showFragment(optionsFragment, "spzmenu");
                    }
                } else {
                    r = false;
                }
                return r;
            }
        });
    }

    /**
     * Second step of the create flow started by openNewSpot: saving goes to saveSpot, cancelling
     * pops only the editor.
     */
    private void editSpot(final Spot spot) {
        SpotEditFragment ef = SpotEditFragment.newInstance(spot, new SpotEditListener() {
            @Override
            public void onCancel() {
                getActivity().onBackPressed();
            }

            @Override
            public void onSave(Spot spot) {
                saveSpot(spot);
            }
        });
        SPZMainActivity.showFragment(ef, "SpotEditInfo");
    }

    private void showInfoWindow(Marker marker) {
        // The lookup gives null when the marker is not in markerToSpot, and a null spot is passed
        // to the callout unchanged.
        final Spot spot = getSpotForMarker(marker);
        // Init InfoWindow
        MapCalloutFragment mapCallout = new MapCalloutFragment();
        mapCallout.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SPZMainActivity.isTopFragment(SpotMapFragment.this)) {
                    // The callout is handed to infoWindowManager.hide with false before its reference
                    // is cleared, and only then does the spot info screen open.
                    infoWindowManager.hide(activeInfoWindow, false);
                    activeInfoWindow = null;
                    FlurryAgent.logEvent("spotViewInMapsPressed");
                    showSpotInfo(spot);
                }
            }
        });
        mapCallout.setSpot(spot);

        // Replaces activeInfoWindow, so only the latest callout is tracked.
        activeInfoWindow = new InfoWindow(marker, new InfoWindow.MarkerSpecification(0, 0), mapCallout);
        infoWindowManager.toggle(activeInfoWindow);
    }

    private void searchOnMapChange(String query) {
        // Because of short-circuit evaluation, shouldSearchOnZoom is skipped when hasMovedEnough
        // is true, so lastZoom keeps its old value for that event.
        if (hasMovedEnough() || shouldSearchOnZoom()) {
            searchSpots(query, false);
        }
    }

    /**
     * Fetches spots inside the visible bounds, passing bounds.southwest and bounds.northeast as the corners.
     * Results are added to the existing markers; markers are only dropped once there are more than
     * 300.
     */
    private void searchSpots(final String query, final boolean zoomToSingle) {
        // nothing is in view before the map has loaded
        if (map == null) {
            return;
        }
        LatLngBounds bounds = (map.getProjection().getVisibleRegion()).latLngBounds;
        Spot.fetchSpots(bounds.southwest, bounds.northeast, query, new FunctionCallback() {
            @Override
            public void done(Object o, ParseException e) { handleResults((List)o, e); }
            @Override
            public void done(Object o, Throwable t) { handleResults((List)o, (ParseException)t); }

            public void handleResults(List<Spot> list, ParseException e) {
                // A failed fetch is reported and leaves the markers as they are, as does an empty
                // result for a non-empty query. An empty result for an empty query goes to the
                // else branch and adds nothing.
                if (e != null) {
                    Toast.makeText(getActivity(), "Can't load Spots! Please try again.", Toast.LENGTH_LONG).show();
                } else if (list.size() == 0 && query.length() > 0) {
                    Toast.makeText(getActivity(), "Nothing Found.", Toast.LENGTH_LONG).show();
                    FlurryAgent.logEvent("searchNothingFound:", new HashMap<String, String>() {
                                {
                                    put("searchString", query);
                                }
                            }
                    );
                } else {
                    // Iterates over a copy of the list returned by the callback.
                    ArrayList<Spot> listCopy = new ArrayList<>(list);
                    // Example: with 301 markers, every marker whose isInfoWindowShown() returns false is removed
                    // before the new results are added.
                    if (markerToSpot.size() > 300) {
                        clearSpotMarkers(false);
                    }

                    for (Spot spot : listCopy) {
                        getOrAddMarker(spot);
                    }

                    if (list.size() >= 200) { // too many results: ask the user to narrow the area
                        searchAreaTooBroad = true;
                        Toast.makeText(getActivity(), "Too broad search area. Zoom In / Use Search to see all Spots. ", Toast.LENGTH_LONG).show();
                    } else if (markerToSpot.size() == 1 && zoomToSingle) {
                        Marker marker = (Marker)markerToSpot.keySet().toArray()[0];
                        zoomToMarker(marker);
                    }
                    FlurryAgent.logEvent("searchNothingFound:", new HashMap<String, String>() {
                                {
                                    put("searchString", query);
                                }
                            }
                    );
                }
            }
        });
    }

    private void centerOnUser(boolean zoom) {
        // Below API 23 no runtime permission check is made; a missing permission shows up as the
        // SecurityException caught in getLastKnownLatLng.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            animateToUserLocation(zoom);
        } else {
            checkLocationPermission(zoom);
        }
    }

    private Spot getSpotForMarker(Marker marker) {
        return markerToSpot.get(marker);
    }

    private void openNewSpot() {
        // The new spot starts at the last known position, which is null when there is no fix.
        // Saving from the camera leads to editSpot and then to saveSpot.
        CameraFragment frontFragment = CameraFragment.newInstance("Next", new Spot(getLastKnownLatLng()), new SpotEditListener() {
            @Override
            public void onCancel() {
                getActivity().onBackPressed();
            }

            @Override
            public void onSave(Spot spot) {
                editSpot(spot);
            }
        });
        SPZMainActivity.showResultFragment(frontFragment, "NewSpotCam");
    }

    private void saveSpot(final Spot spot) {
        // The progress display is dismissed through progressHud.dismiss() once the save callback runs,
        // whatever the outcome.
        final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Saving")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(.5f)
                .show();
        spot.save(new SaveCallback() {
                      @Override
                      public void done(ParseException e) {
                          progressHud.dismiss();
                          if (e != null) {
                              Toast.makeText(getActivity(), "Can't save the Spot! Please try again.", Toast.LENGTH_LONG).show();
                          } else {
                              // Two back presses close the editor and the camera screen that
                              // openNewSpot pushed.
                              getActivity().onBackPressed();
                              getActivity().onBackPressed();
                              // The marker is added and its callout shown before
                              // clearSpotMarkers(false) and the refetch, then the camera zooms to
                              // it.
                              Marker marker = getOrAddMarker(spot);
                              showInfoWindow(marker);
                              clearSpotMarkers(false);
                              searchSpots(searchView.getQuery(), false);
                              zoomToMarker(marker);
                          }
                      }
                  }

        );
    }

    /**
     * Does nothing without a last known location. Animates for 650 ms and sets zoom 10 only when
     * zoom is true.
     */
    private void animateToUserLocation(boolean zoom) {
        LatLng loc = getLastKnownLatLng();
        if (loc != null) {
            if (zoom) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 10), 650, null);
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLng(loc), 650, null);
            }
        }
    }

    /**
     * Tries the GPS fix first, then the best enabled provider at coarse accuracy; a
     * SecurityException counts as no location, and the method returns null.
     */
    private LatLng getLastKnownLatLng() {
        LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        Location lastKnownLocation = null;
        try {
            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation == null) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                // Passing true to getBestProvider limits the choice to enabled providers; it gives
                // null when none is enabled.
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    lastKnownLocation = locationManager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            lastKnownLocation = null;
        }
        if (lastKnownLocation != null) {
            return new LatLng(lastKnownLocation.getLatitude(),
                    lastKnownLocation.getLongitude());
        } else {
            return null;
        }
    }

    private void showSpotInfo(Spot spot) {
        SpotInfoFragment sf = SpotInfoFragment.newInstance(spot, SpotMapFragment.this);
        SPZMainActivity.showFragment(sf, "SpotInfo");
    }

    private void zoomToMarker(Marker marker) {
        if (marker != null && map != null) {
            // Zoom 19 is very close; the method does nothing when the marker or the map is null.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 19));
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkLocationPermission(boolean zoom) {
        // Asks for permission only when neither fine nor coarse location is granted, using request
        // code 1; in that case the camera does not move here.
        if (getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            if (!map.isMyLocationEnabled()) {
                map.setMyLocationEnabled(true);
            }
            animateToUserLocation(zoom);
        }
    }

    /**
     * Removes any marker for the spot's local id first, because getOrAddMarker would otherwise
     * return the old marker with its old name and position.
     */
    private Marker replaceMarker(Spot spot) {
        if (spot == null) {
            return null;
        } else {
            String localID = spot.getLocalId();
            Marker marker = idToMarker.get(localID);
            if (marker != null) {
                removeMarker(marker);
            }
            return getOrAddMarker(spot);
        }
    }

    private void removeMarker(Marker marker) {
        if (marker != null) {
            // Expects the marker to be in markerToSpot; it is removed from both indexes before
            // marker.remove() is called on it.
            Spot spot = markerToSpot.get(marker);
            String localID = spot.getLocalId();
            idToMarker.remove(localID);
            markerToSpot.remove(marker);
            marker.remove();
        }
    }

    private void clearSpotMarkers(boolean selected) {
        // Iterates over a copy because removeMarker changes markerToSpot. With selected true every
        // marker is removed; with false only markers whose isInfoWindowShown() returns false are removed.
        HashMap<Marker, Spot> markerToSpotCopy = new HashMap<>(markerToSpot);
        for (Marker marker : markerToSpotCopy.keySet()) {
            if (!marker.isInfoWindowShown() || selected) {
                removeMarker(marker);
            }
        }
    }

    // Search again after zooming out, or after zooming in when the last result was capped.
    private boolean shouldSearchOnZoom() {
        CameraPosition camPos = map.getCameraPosition();
        // lastZoom is updated on every call, so each delta is measured from the previous call.
        // Going from 12.0 to 11.7 gives -0.3, which triggers a search. Going from 12.0 to 11.9
        // gives -0.1, which does not, and 11.9 becomes the new base.
        float lastLastZoom = lastZoom;
        float zoom = camPos.zoom;
        lastZoom = zoom;

        float zoomDelta = zoom - lastLastZoom;

        if (zoomDelta <= -.21f) {
            Log.d("PSI", "MapZoom: zoomOut");
            return true;
        } else if (zoomDelta >= 0 && searchAreaTooBroad) {
            Log.d("PSI", "MapZoom: zoomIn with BIG fetch before");
            return true;
        }
        Log.d("PSI", "MapZoom: nope");
        return false;
    }

    /**
     * Adds a marker only for a local id not seen before, titled with the spot's name; a null spot
     * gives null and changes nothing.
     */
    private Marker getOrAddMarker(Spot spot) {
        if (spot == null) {
            return null;
        } else {
            String localID = spot.getLocalId();
            Marker marker = idToMarker.get(localID);
            if (marker == null) {
                LatLng location = spot.getLocation();
                MarkerOptions mOpts = new MarkerOptions()
                        .position(location)
                        .title(spot.getName());
                marker = map.addMarker(mOpts);
                markerToSpot.put(marker, spot);
                idToMarker.put(localID, marker);
            }
            return marker;
        }
    }

    // Accumulates the on-screen pan distance; true once it reaches a fifth of the smaller screen side.
    private boolean hasMovedEnough() {
        LatLng newCenter = map.getCameraPosition().target;

        // Measured in screen pixels, so the threshold depends on screen size, not map scale.
        Point newP = map.getProjection().toScreenLocation(newCenter);
        Point lastP = map.getProjection().toScreenLocation(lastMapCenter);
        double xdelta = Math.abs(newP.x - lastP.x);
        double ydelta = Math.abs(newP.y - lastP.y);
        double dist = Math.sqrt(xdelta * xdelta + ydelta * ydelta);

        // Example: on a 1080x1920 screen the threshold is 216 px. Pans of 100, 80 and 50 add up to
        // 230, so the third call returns true and resets the total.
        panDistance += dist;

        // Updated on every call, even when the threshold is not reached.
        lastMapCenter = newCenter;

        double minRequiredDist = getSmallerScreenDimension() * .2;
        if (panDistance >= minRequiredDist) {
            Log.d("PSI", String.format("MapMove: %d >= %d", (int)panDistance, (int)minRequiredDist));
            panDistance = 0;
            return true;
        } else {
            Log.d("PSI", String.format("MapMove: %d < %d", (int)panDistance, (int)minRequiredDist));
            return false;
        }
    }

    private int getSmallerScreenDimension() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int minDimen = Math.min(size.x, size.y);
        // Falls back to 320 when the display reports a non-positive size.
        if (minDimen <= 0) {
            minDimen = 320;
        }
        return minDimen;
    }

    @Override
    public void onEdit(final SpotInfoFragment infoFragment, final Spot spot) {
        SpotEditFragment ef = SpotEditFragment.newInstance(spot, new SpotEditListener() {
            @Override
            public void onCancel() {
                getActivity().onBackPressed();
            }

            @Override
            public void onSave(Spot editedSpot) {
                final KProgressHUD progressHud = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Saving")
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(.5f)
                        .show();
                editedSpot.save(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            progressHud.dismiss();
                            // The refresh is started whether or not the save reported an error.
                            spot.refresh( new FunctionCallback() {
                                @Override
                                public void done(Object o, ParseException e) { handleSpot((Spot)o, e); }
                                @Override
                                public void done(Object o, Throwable t) { handleSpot((Spot)o, (ParseException)t); }

                                public void handleSpot(Spot spotExtended , ParseException e) {
                                    infoFragment.setSpot(spotExtended);
                                    Marker replaceMarker = replaceMarker(spotExtended);
                                    SpotMapFragment.this.showInfoWindow(replaceMarker);
                                    zoomToMarker(replaceMarker);
                                }
                            });

                            if (e != null) {
                                Toast.makeText(getActivity(), "Can't save the Spot! Please try again.", Toast.LENGTH_LONG).show();
                            } else {
                                // One back press closes the editor and leaves the info screen
                                // open.
                                getActivity().onBackPressed();
                            }
                        }});
            }
        });
        SPZMainActivity.showFragment(ef, "SpotEditInfo");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FlurryAgent.logEvent("onConfigurationChanged");
        // Only acts when a callout is showing; infoWindowManager.onCameraMove() runs 300 ms after the change.
        if (infoWindowManager != null && activeInfoWindow != null) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    infoWindowManager.onCameraMove();
                }
            }, 300);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_spzmap, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new map fragment is created on each view creation and added to map_container through
        // the child fragment manager before setUpViews calls getMapAsync on it.
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.map_container, mapFragment);
        ft.commitNow();

        setUpViews();
    }
}
