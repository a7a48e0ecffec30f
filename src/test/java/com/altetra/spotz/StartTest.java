package com.altetra.spotz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheMapScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SPZApplication);
        SPZMainActivity activity = Robolectric.setupActivity(SPZMainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment map = activity.getSupportFragmentManager().findFragmentByTag("map_frag");
        assertTrue(map instanceof SpotMapFragment);
        assertTrue(SPZMainActivity.isTopFragment(map));
        for (int id : new int[]{R.id.floating_search_view, R.id.zoom_boy, R.id.location, R.id.create_spot, R.id.menu, R.id.map_touch_view}) {
            assertNotNull(activity.findViewById(id));
        }
        java.lang.reflect.Field f = SpotMapFragment.class.getDeclaredField("map");
        f.setAccessible(true);
        assertNotNull((GoogleMap) f.get(map));
    }
}
