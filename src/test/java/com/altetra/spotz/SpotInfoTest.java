/*
 * Robolectric tests of the marker callout, the spot info screen, address lookup and the edit/share
 * menu rules. HostGeocoder replaces Geocoder and returns a static answer that each test sets
 * before it runs FetchAddressIntentService by hand through runAddressService. Spots are saved to
 * the backend with saveSpot. Images loaded by Picasso are awaited through later, which moves the
 * main looper's clock forward on each poll.
 */
package com.altetra.spotz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.location.*;
import android.os.*;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.parse.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.*;

@Config(shadows = SpotInfoTest.HostGeocoder.class)
public class SpotInfoTest extends AppTest {
    @Test
    public void markerTapShowsCalloutThatOpensInfo() throws Exception {
        var activity = startApp();
        // The random number keeps the name unique, so the marker search below finds this spot
        // only.
        Spot spot = saveSpot(somewhere(), "Callout " + RANDOM.nextLong(), "d");
        View marker = tapMarker(activity, spot);
        TextView label = activity.findViewById(R.id.spot_preview_label);
        ImageView image = activity.findViewById(R.id.spot_preview_image);
        assertEquals(spot.getName(), label.getText());
        // Each poll moves the clock 400 ms forward, until the preview image has arrived.
        await(() -> later(image.getDrawable() != null));
        // The preview bitmap is expected to be 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        View box = (View) label.getParent().getParent();
        // The callout box is centred on the marker horizontally and its bottom lines up with the
        // marker's bottom, to within 1 pixel.
        assertEquals(marker.getX() + marker.getWidth() / 2f, box.getX() + box.getWidth() / 2f, 1);
        assertEquals(marker.getY() + marker.getHeight(), box.getY() + box.getHeight(), 1);
        ((View) label.getParent()).performClick();
        idle();
        // Tapping the callout hides it and opens the info screen for the spot.
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(spot.getName(), activity.<TextView>findViewById(R.id.name_label).getText());
    }

    @Test
    public void infoScreenShowsSpotAndActs() throws Exception {
        var activity = startApp();
        Spot spot = saveSpot(somewhere(), "Info", "Nice view");
        var info = showInfo(activity, spot);
        Toolbar bar = info.getView().findViewById(R.id.nav_toolbar);
        assertEquals("Spot", bar.getTitle());
        assertEquals("Nice view", info.descriptionLabel.getText());
        assertEquals(1, info.photoPager.getAdapter().getCount());
        await(() -> later(photo(info).getDrawable() != null));
        ViewGroup root = (ViewGroup) info.getView();
        int height = info.photoPager.getLayoutParams().height;
        // The first tap on the photo switches to dark full-screen and the second switches back, so
        // each pass of the loop checks one of the two states.
        for (boolean dark : new boolean[]{true, false}) {
            photo(info).performClick();
            idle();
            for (int i = 0; i < root.getChildCount(); i++) {
                View v = root.getChildAt(i);
                // In dark mode only the photo pager stays visible; otherwise every child is
                // visible.
                assertEquals(v == info.photoPager || !dark ? View.VISIBLE : View.GONE, v.getVisibility());
            }
            assertEquals(dark ? Color.BLACK : app().getColor(R.color.spzWhite), ((ColorDrawable) root.getBackground()).getColor());
            assertEquals(dark ? ViewGroup.LayoutParams.MATCH_PARENT : height, info.photoPager.getLayoutParams().height);
        }
        Address a = new Address(Locale.US);
        a.setSubThoroughfare("12");
        a.setThoroughfare("Main St");
        a.setLocality("Springfield");
        a.setAdminArea("IL");
        HostGeocoder.answer = List.of(a);
        runAddressService();
        // The address parts are joined with ", " in this order: number, street, locality, admin
        // area.
        assertEquals("12, Main St, Springfield, IL", info.addressLabel.getText());
        info.copyAddressButton.performClick();
        assertClip("12, Main St, Springfield, IL", "Address is copied to the Clipboard.");
        // startActivity now throws for an intent that nothing resolves, so with no maps app the
        // button shows a toast.
        shadowOf(app()).checkActivities(true);
        info.viewInMapsButton.performClick();
        assertEquals("Please install a maps application", ShadowToast.getTextOfLatestToast());
        viewsWeb("org.viewer", "org.viewer.View");
        info.viewInMapsButton.performClick();
        // With only a generic http viewer installed, the intent has no component and is left for
        // the system to resolve.
        assertNull(shadowOf(app()).getNextStartedActivity().getComponent());
        viewsWeb("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        info.viewInMapsButton.performClick();
        Intent maps = shadowOf(app()).getNextStartedActivity();
        // Once the maps app can take http, the intent names its package, and the URI carries the
        // spot name in parentheses.
        assertTrue(maps.getComponent().getPackageName().equals("com.google.android.apps.maps") && maps.getDataString().contains("(Info)"));
        bar.getMenu().performIdentifierAction(R.id.nav_share_button, 0);
        // The share link is SPZ_BASE_LINK_URL + "spot/" + the objectId, which field reads from the
        // spot reflectively.
        assertClip(app().getString(R.string.SPZ_BASE_LINK_URL) + "spot/" + field(spot, "objectId"), "Spot Link is copied to the Clipboard.");
        // The toolbar's first touchable is taken as its navigation button; tapping it returns to
        // the map.
        bar.getTouchables().get(0).performClick();
        idle();
        assertTrue(SPZMainActivity.isTopFragment(mapScreen(activity)));
    }

    @Test
    public void unknownAddressWhenNoneOrFailed() throws Exception {
        // An empty list and null (which makes HostGeocoder throw IOException) must both end in
        // "Unknown Address".
        for (List<Address> answer : Arrays.asList(List.<Address>of(), null)) {
            HostGeocoder.answer = answer;
            String[] result = new String[1];
            FetchAddressIntentService.startFetch(app(), somewhere(), new FetchAddressIntentService.CB(new Handler(), (r, e) -> result[0] = r));
            runAddressService();
            assertEquals("Unknown Address", result[0]);
        }
    }

    @Test
    public void editWhenWritableShareWhenSaved() throws Exception {
        var activity = startApp();
        ParseObject object = (ParseObject) field(saveSpot(somewhere(), "Acl", "d"), "parseObject");
        ParseACL open = new ParseACL();
        open.setPublicWriteAccess(true);
        // Three ACLs in turn: writable by the current user, publicly writable, and empty. Only the
        // first two (i < 2) should show Edit; Share shows for all three.
        ParseACL[] acls = {new ParseACL(ParseUser.getCurrentUser()), open, new ParseACL()};
        for (int i = 0; i < acls.length; i++) {
            object.setACL(acls[i]);
            var info = showInfo(activity, new Spot(object));
            assertEquals(i < 2, info.editItem.isVisible());
            assertTrue(info.shareItem.isVisible());
            // Pops the info screen before the next ACL is tried.
            activity.onBackPressed();
        }
        // A spot built from a location alone has never been saved: Edit shows, Share doesn't.
        var info = showInfo(activity, new Spot(somewhere()));
        assertTrue(info.editItem.isVisible() && !info.shareItem.isVisible());
        info.getView().<Toolbar>findViewById(R.id.nav_toolbar).getMenu().performIdentifierAction(R.id.nav_edit_button, 0);
        idle();
        assertNotNull(activity.findViewById(R.id.spzspoteditinfo_name_edit));
    }

    /** The device's geocoder: the test's answer, or offline (null). */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static, so it lasts across tests; each test sets it before the service runs. Null makes
         * the lookup fail.
         */
        static List<Address> answer;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            if (answer == null) {
                throw new IOException("offline");
            }
            return answer;
        }
    }

    private static void runAddressService() {
        // The service doesn't run by itself: this takes the intent that startFetch sent, runs
        // onHandleIntent in the same call, then idles so the result reaches the callback's
        // Handler.
        Intent intent = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private static void viewsWeb(String pkg, String cls) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        var pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(new ComponentName(pkg, cls));
        pm.addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
    }

    private static void assertClip(String text, String toast) {
        // Reads the text of the first item in the primary clip.
        assertEquals(text, app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** As SpotMapFragment.showSpotInfo. */
    private static SpotInfoFragment showInfo(SPZMainActivity activity, Spot spot) {
        SpotInfoFragment info = SpotInfoFragment.newInstance(spot, mapScreen(activity));
        SPZMainActivity.showFragment(info, "SpotInfo");
        idle();
        return info;
    }

    private static ImageView photo(SpotInfoFragment info) {
        return info.photoPager.findViewById(R.id.image_view);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the clock on (Picasso batches results for 200 ms). */
    private static boolean later(boolean done) {
        // The argument is evaluated before the clock moves, so each poll sees the state from
        // before this advance and the next poll sees its effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return done;
    }

    private static View tapMarker(SPZMainActivity activity, Spot spot) throws Exception {
        // Zooming to 15 around the spot puts its marker on the screen.
        map(activity).animateCamera(CameraUpdateFactory.newLatLngZoom(spot.getLocation(), 15));
        ArrayList<View> found = new ArrayList<>();
        await(() -> {
            // Markers are found as views under map_touch_view whose content description is the
            // spot name.
            activity.findViewById(R.id.map_touch_view).findViewsWithText(found, spot.getName(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !found.isEmpty();
        });
        found.get(0).performClick();
        idle();
        return found.get(0);
    }
}
