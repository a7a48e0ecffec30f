package com.altetra.spotz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/** Shared by the tests: the app as Robolectric starts it, against the backend that scripts/test.sh runs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final Random RANDOM = new Random();

    @After
    public void resetParse() {
        ParseTestReset.reset();
    }

    /** Runs the main looper until the condition holds (the Parse SDK posts its callbacks there). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The started app's activity, for its stops and starts. */
    static ActivityController<SPZMainActivity> app;

    /** Starts the app at its launcher activity and waits until the map screen's map is ready. */
    static SPZMainActivity startApp() throws Exception {
        app = Robolectric.buildActivity(SPZMainActivity.class).setup();
        SPZMainActivity activity = app.get();
        await(() -> map(activity) != null);
        return activity;
    }

    static SpotMapFragment mapScreen(SPZMainActivity activity) {
        return (SpotMapFragment) activity.getSupportFragmentManager().findFragmentByTag("map_frag");
    }

    static GoogleMap map(SPZMainActivity activity) throws Exception {
        return (GoogleMap) field(mapScreen(activity), "map");
    }

    /** Reads a field of the app's own object, for what the screen shows only through the map. */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A finger down and up at (x, y) in the view, as the map buttons' touch listeners get it. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view) {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** The host's part: a location fix and, where given, the location permission. */
    static void locateAt(LatLng at, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at.latitude);
        fix.setLongitude(at.longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A JPEG on disk, named by its file: URI as the camera screen names its photos. */
    static String photoFile() throws Exception {
        File file = File.createTempFile("test", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(64, 48));
        }
        return file.toURI().toString();
    }

    /** A place no other test run is likely to have used. */
    static LatLng somewhere() {
        return new LatLng(RANDOM.nextDouble() * 120 - 60, RANDOM.nextDouble() * 340 - 170);
    }

    /** Saves a new spot with one photo through Spot.save, as the create flow does. */
    static Spot saveSpot(LatLng at, String name, String description) throws Exception {
        // the app's anonymous log-in, started with the app, has to be done before a user saves
        await(() -> ParseUser.getCurrentUser().getSessionToken() != null);
        Spot spot = new Spot(at);
        spot.setName(name);
        spot.setDescription(description);
        spot.setLocalFiles(new ArrayList<>(Collections.singletonList(photoFile())));
        ParseException error = save(spot);
        if (error != null) {
            throw error;
        }
        return spot;
    }

    /** Spot.save, waited for; gives the error it reports. */
    static ParseException save(Spot spot) throws Exception {
        final ParseException[] error = new ParseException[1];
        final boolean[] done = new boolean[1];
        spot.save(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                error[0] = e;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return error[0];
    }

    static List<Spot> fetch(LatLng sw, LatLng ne, String search) throws Exception {
        final List<List<Spot>> result = new ArrayList<>();
        Spot.fetchSpots(sw, ne, search, new com.parse.FunctionCallback<List<Spot>>() {
            @Override
            public void done(List<Spot> spots, ParseException e) {
                result.add(spots);
            }
        });
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    static LatLng offset(LatLng p, double degrees) {
        return new LatLng(p.latitude + degrees, p.longitude + degrees);
    }
}
