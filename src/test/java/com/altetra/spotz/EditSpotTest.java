/*
 * Tests editing a saved spot. top returns the fragment SPZMainActivity.isTopFragment reports, item
 * and tap reach toolbar menu items by title, openInfo goes from marker to callout to the info
 * screen, and stored reads the spot back from the backend by its objectId. One test checks that an
 * edit survives leaving and returning to the app, and that saving writes the new name and moved
 * location and shows photos added elsewhere. The other checks that saves write only changed
 * fields, and that another user's spot hides Edit and is refused.
 */
package com.altetra.spotz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EditSpotTest extends AppTest {
    /** The screen on top of the activity's stack of screens. */
    static Fragment top(SPZMainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (SPZMainActivity.isTopFragment(f)) {
                return f;
            }
        }
        // Null when no fragment reports itself as top; the callers wait on an instanceof check,
        // which a null fails.
        return null;
    }

    /** A tap on a toolbar's menu item. */
    static MenuItem item(View screen, int toolbarId, String title) {
        Toolbar toolbar = screen.findViewById(toolbarId);
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if (title.contentEquals(toolbar.getMenu().getItem(i).getTitle())) {
                return toolbar.getMenu().getItem(i);
            }
        }
        // Null when no item has that title, and tap would then pass null to performItemAction.
        return null;
    }

    /**
     * Goes through the menu itself, so the item is acted on even when it is hidden, which the
     * second test relies on after Edit is hidden.
     */
    static void tap(View screen, int toolbarId, String title) {
        ((MenuBuilder) ((Toolbar) screen.findViewById(toolbarId)).getMenu()).performItemAction(item(screen, toolbarId, title), 0);
    }

    /** From the map: the spot's marker, its callout, then the info screen. */
    static SpotInfoFragment openInfo(SPZMainActivity activity, String name) throws Exception {
        await(() -> MapTest.titles(activity).contains(name));
        for (Marker marker : MapTest.markers(activity).keySet()) {
            if (name.equals(marker.getTitle())) {
                // Every marker with that title is clicked, so two spots with the same name would
                // both be clicked.
                marker.getView().performClick();
            }
        }
        // A condition that is already true just idles the main looper once, letting the click open
        // the callout.
        await(() -> true);
        for (Fragment f : mapScreen(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof MapCalloutFragment) {
                f.getView().performClick();
            }
        }
        await(() -> top(activity) instanceof SpotInfoFragment);
        return (SpotInfoFragment) top(activity);
    }

    static ParseObject stored(Spot spot) throws Exception {
        // objectId is read through reflection, and the query runs synchronously against the
        // backend.
        return ParseQuery.getQuery("Spot").get((String) field(spot, "objectId"));
    }

    @Test
    public void editFromTheInfoScreenSavesTheChangesAndShowsThem() throws Exception {
        LatLng here = somewhere();
        Spot spot = saveSpot(here, "Old " + here, "Old description");
        locateAt(here, true);
        SPZMainActivity activity = startApp();
        SpotInfoFragment info = openInfo(activity, "Old " + here);
        assertTrue(item(info.getView(), R.id.nav_toolbar, "Edit").isVisible());
        tap(info.getView(), R.id.nav_toolbar, "Edit");
        await(() -> top(activity) instanceof SpotEditFragment);
        View editor = top(activity).getView();
        assertEquals("Edit Spot", ((Toolbar) editor.findViewById(R.id.spzspoteditinfo_toolbar)).getTitle());
        EditText name = editor.findViewById(R.id.spzspoteditinfo_name_edit);
        name.setText("New " + here);
        ViewGroup mapView = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.spzspoteditinfo_map_container)).getChildAt(0);
        // Tapping 40 pixels right of the map's center moves the spot east, which the longitude
        // check at the end confirms.
        touch(mapView, mapView.getWidth() / 2f + 40, mapView.getHeight() / 2f);
        // The marker count is recorded before leaving the app so a duplicate or lost marker shows
        // up after the return.
        int markers = mapView.getChildCount();
        // Pause, stop, restart and resume must keep both the typed name and the map's markers.
        app.pause().stop().restart().resume(); // the user leaves the app and comes back
        await(() -> true);
        assertEquals("New " + here, name.getText().toString());
        assertEquals(markers, mapView.getChildCount());
        // meanwhile the spot gets a second photo elsewhere
        ParseObject elsewhere = stored(spot);
        ParseFile photo = new ParseFile(jpeg(64, 48), "image/jpg");
        photo.save();
        elsewhere.add("photos", photo);
        elsewhere.save();
        // At this point the stored spot has a second photo the editor never loaded.
        tap(editor, R.id.spzspoteditinfo_toolbar, "Save");

        await(() -> top(activity) == info && ("New " + here).contentEquals(((TextView) info.getView().findViewById(R.id.name_label)).getText()));
        info.photoPager.setCurrentItem(1); // the user swipes to the new photo
        // Page 1 can be selected only if the info screen now has the backend's second photo.
        assertEquals(1, info.photoPager.getCurrentItem());
        await(() -> MapTest.titles(activity).contains("New " + here));
        // The old title must be gone, so the map replaced the marker rather than adding another
        // one.
        assertFalse(MapTest.titles(activity).contains("Old " + here));
        ParseObject saved = stored(spot);
        assertEquals("New " + here, saved.getString("name"));
        // The description was not edited, so it must still be the stored value.
        assertEquals("Old description", saved.getString("description"));
        assertTrue(saved.getParseGeoPoint("location").getLongitude() > here.longitude);
    }

    @Test
    public void saveWritesOnlyChangedFieldsAndAnotherUsersSpotIsRefused() throws Exception {
        LatLng here = somewhere();
        // Rebuilding from toBundle gives a Spot built from the saved data rather than the object
        // that did the save.
        Spot spot = new Spot(saveSpot(here, "Mine " + here, "As saved").toBundle());
        java.util.Date before = stored(spot).getUpdatedAt();
        assertEquals(null, save(spot));
        // An unchanged save must not touch the stored object, so its update time stays the same.
        assertEquals(before, stored(spot).getUpdatedAt());

        ParseObject elsewhere = stored(spot);
        elsewhere.put("description", "Changed elsewhere");
        elsewhere.save();
        spot.setName("Renamed " + here);
        assertEquals(null, save(spot));
        assertEquals("Renamed " + here, stored(spot).getString("name"));
        // The rename must not write back the description, which would overwrite the change made
        // elsewhere.
        assertEquals("Changed elsewhere", stored(spot).getString("description"));

        ParseUser.logOut();
        ParseUser other = new UserAccount();
        other.setUsername("owner" + RANDOM.nextInt(1000000000));
        other.setPassword("secret");
        other.signUp();
        LatLng there = offset(here, 0.01);
        Spot theirs = saveSpot(there, "Theirs " + there, "Not yours");
        // Logging out leaves the app to log in as a different user from the one who owns the new
        // spot.
        ParseUser.logOut();
        locateAt(there, true);
        SPZMainActivity activity = startApp();
        SpotInfoFragment info = openInfo(activity, "Theirs " + there);
        assertFalse(item(info.getView(), R.id.nav_toolbar, "Edit").isVisible());

        // Edit is hidden for this user, so the edit screen is opened by calling onEdit directly.
        mapScreen(activity).onEdit(info, new Spot(theirs.toBundle()));
        await(() -> top(activity) instanceof SpotEditFragment);
        View editor = top(activity).getView();
        EditText name = editor.findViewById(R.id.spzspoteditinfo_name_edit);
        name.setText("");
        await(() -> true);
        // An empty name hides Save; it shows again once a name is typed.
        assertFalse(item(editor, R.id.spzspoteditinfo_toolbar, "Save").isVisible());
        name.setText("Taken");
        await(() -> true);
        tap(editor, R.id.spzspoteditinfo_toolbar, "Save");
        await(() -> "Can't save the Spot! Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the edit screen stays on top and the stored name is unchanged.
        assertTrue(top(activity) instanceof SpotEditFragment);
        assertEquals("Theirs " + there, stored(theirs).getString("name"));
    }
}
