/*
 * Checks that the test application is SPZApplication and that launching the app shows the map
 * screen on top with its main controls.
 */
package com.altetra.spotz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test
    public void launcherShowsTheMapScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SPZApplication);
        SPZMainActivity activity = startApp();
        assertTrue(SPZMainActivity.isTopFragment(mapScreen(activity)));
        // Search, zoom, location, create, menu and the map touch layer must all be present in the
        // view tree.
        for (int id : new int[]{R.id.floating_search_view, R.id.zoom_boy, R.id.location, R.id.create_spot, R.id.menu, R.id.map_touch_view}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
