/*
 * Saves one spot at a random place through AppTest.saveSpot, then queries it back with fetch by
 * bounding box and by search word.
 */
package com.altetra.spotz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class SpotBackendTest extends AppTest {
    @Test
    public void savedSpotIsFoundInItsBoxAndByALowerCaseWord() throws Exception {
        LatLng at = somewhere();
        // The random suffix makes the word unique to this spot, so exactly one match is expected
        // even if other spots exist.
        String word = "sunset" + RANDOM.nextInt(1000000);
        saveSpot(at, "Golden View", "Great " + word.toUpperCase() + " spot");

        List<Spot> inBox = fetch(offset(at, -0.01), offset(at, 0.01), "");
        assertEquals(1, inBox.size());
        assertEquals("Golden View", inBox.get(0).getName());
        assertTrue(inBox.get(0).getFirstPhotoUrl().startsWith(RuntimeEnvironment.getApplication().getString(R.string.SPZ_API_URL) + "files/"));

        // The description holds the word in upper case while the search uses lower case, so a
        // match shows that the search ignores case.
        assertEquals(1, fetch(offset(at, -0.01), offset(at, 0.01), word).size());
        assertEquals(0, fetch(offset(at, 0.02), offset(at, 0.03), "").size());
        // A box more than 0.01 away finds nothing; an empty search and a null search both mean no
        // word filter.
        assertEquals(0, fetch(offset(at, 0.02), offset(at, 0.03), null).size());
    }
}
