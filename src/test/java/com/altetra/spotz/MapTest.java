/*
 * Tests how the map screen loads spots, searches them and reacts to its buttons. A LocationManager
 * shadow throws on a null provider, so any app path that asks for one fails the test. Spots are
 * saved to the backend first, then the app starts at a location and the tests read the map's
 * markerToSpot map, count FETCH log entries and drag, zoom or search. settle lets posted and timed
 * work finish so fetch counts are compared only once the map has stopped moving.
 */
package com.altetra.spotz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Config(shadows = MapTest.DeviceLocations.class)
public class MapTest extends AppTest {
    /** The device's location service, which refuses a null provider. */
    @Implements(LocationManager.class)
    public static class DeviceLocations extends ShadowLocationManager {
        @Implementation
        protected Location getLastKnownLocation(String provider) {
            // The default shadow does not refuse null, which would let such a call pass unnoticed.
            if (provider == null) {
                throw new IllegalArgumentException("invalid null provider");
            }
            return super.getLastKnownLocation(provider);
        }
    }

    static List<String> titles(SPZMainActivity activity) throws Exception {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(activity).keySet()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    static Map<Marker, Spot> markers(SPZMainActivity activity) throws Exception {
        // Reads the map screen's own marker-to-spot map, so the titles are what is on the map now,
        // not what was fetched.
        return (Map<Marker, Spot>) field(mapScreen(activity), "markerToSpot");
    }

    /** A finger dragging the map by (dx, dy) pixels, from a corner that no marker covers. */
    static void drag(SPZMainActivity activity, float dx, float dy) throws Exception {
        View mapView = ((android.view.ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // The drag starts at (300, 440) and moves in two equal steps, so a drag of -200 ends at
        // (100, 440).
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 440, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 440 + dy / 2, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx, 440 + dy, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300 + dx, 440 + dy, 0));
    }

    static int fetches() {
        // Counts every log entry under the FETCH tag since the run started, so tests compare
        // differences rather than totals.
        return ShadowLog.getLogsForTag("FETCH").size();
    }

    static void settle() throws Exception {
        await(() -> true);
        // Idles, waits 300 ms of real time, then idles again, so both immediately posted work and
        // work that comes due during the pause get run.
        Thread.sleep(300);
        await(() -> true);
    }

    @Test
    public void browsingAddsTheSpotsInViewAfterAPan() throws Exception {
        LatLng here = somewhere();
        saveSpot(here, "Here " + here, "near");
        LatLng east = new LatLng(here.latitude, here.longitude + 0.4);
        // 0.4 degrees east is outside the view at the starting zoom, which the assertion after
        // startApp checks.
        saveSpot(east, "East " + east, "far");
        locateAt(here, true);
        SPZMainActivity activity = startApp();
        await(() -> titles(activity).contains("Here " + here));
        assertEquals(10, map(activity).getCameraPosition().zoom, 0);
        assertTrue(!titles(activity).contains("East " + east));

        drag(activity, -200, 0);
        await(() -> titles(activity).contains("East " + east));
        // Exactly two titles means the spot near the start is kept when the east one is added.
        assertEquals(2, titles(activity).size());
    }

    static void search(SPZMainActivity activity, String text) {
        EditText input = activity.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        input.requestFocus();
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void searchZoomsToTheOneResultAndClearingReloadsTheView() throws Exception {
        LatLng here = somewhere();
        String word = "lake" + RANDOM.nextInt(1000000);
        LatLng lake = new LatLng(here.latitude + 1, here.longitude + 1);
        // The search word is typed in lower case while the description holds it in upper case, so
        // the match is expected to ignore case.
        saveSpot(lake, "Lake " + word, "A calm " + word.toUpperCase() + " at dawn");
        // The second spot is 0.0001 degrees east of the lake, so it shows when the view is
        // reloaded but not in the search result.
        saveSpot(new LatLng(lake.latitude, lake.longitude + 0.0001), "Pier", "next to it");
        locateAt(here, true);
        SPZMainActivity activity = startApp();
        settle();

        search(activity, word);
        await(() -> titles(activity).size() == 1);
        assertEquals("Lake " + word, titles(activity).get(0));
        settle();
        assertEquals(19, map(activity).getCameraPosition().zoom, 0);
        // The camera must be centered on the one result at zoom 19.
        assertEquals(lake.latitude, map(activity).getCameraPosition().target.latitude, 1e-9);

        search(activity, "nothing" + word);
        await(() -> "Nothing Found.".equals(ShadowToast.getTextOfLatestToast()));
        // A search with no results shows the toast and leaves no markers.
        assertEquals(0, titles(activity).size());

        EditText input = activity.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        input.requestFocus();
        input.setText("");
        // Clearing the text reloads the view around the lake, where both spots are.
        await(() -> titles(activity).size() == 2);
    }

    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void zoomButtonHalvesAndTheLocationButton() throws Exception {
        LatLng here = somewhere();
        locateAt(here, true);
        SPZMainActivity activity = startApp();
        settle();
        GoogleMap map = map(activity);
        View zoom = activity.findViewById(R.id.zoom_boy);
        long t = SystemClock.uptimeMillis();
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        // Pressing near the top shows the zoom-in pressed drawable, and releasing restores the
        // normal one and zooms 10 to 11.
        assertEquals(R.drawable.map_zoon_in_pressed, background(zoom));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 10, 5, 0));
        assertEquals(R.drawable.map_zoom, background(zoom));
        assertEquals(11, map.getCameraPosition().zoom, 0);
        touch(zoom, 10, zoom.getHeight() - 5);
        touch(zoom, 10, zoom.getHeight() - 5);
        // Two taps near the bottom take the zoom from 11 to 10 and then to 9.
        assertEquals(9, map.getCameraPosition().zoom, 0);

        LatLng there = offset(here, 0.05);
        locateAt(there, true);
        touch(activity.findViewById(R.id.location));
        assertEquals(there.longitude, map.getCameraPosition().target.longitude, 1e-9);
        // The location button moves to the new location but keeps the zoom at 9.
        assertEquals(9, map.getCameraPosition().zoom, 0);

        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        // With no last known location and every provider disabled, the camera must not move.
        touch(activity.findViewById(R.id.location)); // no fix and no provider: stays
        assertEquals(there.longitude, map.getCameraPosition().target.longitude, 1e-9);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locateAt(here, false);
        touch(activity.findViewById(R.id.location));
        // With the permission denied, a tap must request it with 1 in the low 16 bits of the
        // request code and leave the camera where it was.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode & 0xffff);
        assertEquals(there.longitude, map.getCameraPosition().target.longitude, 1e-9);

        touch(activity.findViewById(R.id.menu));
        touch(zoom, 10, 5);
        // After the menu button is touched, a zoom tap leaves the zoom at 9.
        assertEquals(9, map.getCameraPosition().zoom, 0);
    }

    /** The backend's data for the limits: count spots in a small box around the center. */
    static void bulkSpots(LatLng center, int count) throws Exception {
        List<bolts.Task<Void>> saves = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ParseObject spot = new ParseObject("Spot");
            spot.put("name", "Bulk " + i);
            spot.put("description", "");
            spot.put("photos", new ArrayList<>());
            // Spots fill a grid 20 rows high in latitude, a new column every 20 spots, 0.002
            // degrees apart; 200 spots make 20 rows by 10 columns.
            spot.put("location", new ParseGeoPoint(center.latitude + (i % 20) * 0.002, center.longitude + (i / 20) * 0.002));
            saves.add(spot.saveInBackground());
            if (saves.size() == 50 || i == count - 1) {
                // Saves go in batches of 50, each waited for before the next; only the last task
                // of a batch is checked for failure.
                bolts.Task.whenAll(saves).waitForCompletion();
                assertTrue(!saves.get(saves.size() - 1).isFaulted());
                saves.clear();
            }
        }
    }

    @Test
    public void searchRulesPanAndZoomThresholdsAndTheResultLimits() throws Exception {
        LatLng here = somewhere();
        locateAt(here, true);
        SPZMainActivity activity = startApp();
        settle();
        GoogleMap map = map(activity);
        int n = fetches();
        drag(activity, -30, 0);
        settle();
        // A 30 pixel sideways drag must not fetch, while the 40 pixel vertical drag that follows
        // fetches once.
        assertEquals(n, fetches());
        drag(activity, 0, -40);
        settle();
        assertEquals(n + 1, fetches());
        LatLng center = map.getCameraPosition().target;
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 9.9f));
        settle();
        assertEquals(n + 1, fetches());
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 9.6f));
        settle();
        // Zooming out to 9.9 does not fetch, but 9.6 does; the zoom-in after that does not.
        assertEquals(n + 2, fetches());
        map.animateCamera(CameraUpdateFactory.zoomIn());
        settle();
        assertEquals(n + 2, fetches());

        // 200 results: the toast, and a later zoom-in searches again
        LatLng broad = offset(somewhere(), 0);
        bulkSpots(broad, 200);
        // 0.02 degrees from the grid's corner is near its middle, so all 200 spots are in view at
        // zoom 10.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(offset(broad, 0.02), 10));
        await(() -> markers(activity).size() >= 200);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too broad search area"));
        n = fetches();
        map.animateCamera(CameraUpdateFactory.zoomIn());
        settle();
        // After a result that hit the limit, a zoom-in must fetch again, unlike the zoom-in
        // earlier.
        assertEquals(n + 1, fetches());

        // past 300 markers the ones without an open callout go first
        Marker selected = markers(activity).keySet().iterator().next();
        // Clicking the marker opens its callout, which is what keeps it when markers are dropped.
        selected.getView().performClick();
        settle();
        LatLng next = somewhere();
        bulkSpots(next, 150);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(offset(next, 0.02), 10));
        await(() -> markers(activity).size() >= 350);
        drag(activity, -100, 0);
        // 151 is expected as the 150 spots of the second grid plus the selected marker, which the
        // next line checks is still present.
        await(() -> markers(activity).size() == 151);
        assertTrue(markers(activity).containsKey(selected));
    }
}
