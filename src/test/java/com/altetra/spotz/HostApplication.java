package com.altetra.spotz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The device's part before the app starts (robolectric.properties names it): Android grants the
 * manifest's install-time permissions, which Robolectric leaves to the run; then SPZApplication
 * starts as it does on a device.
 */
public class HostApplication extends SPZApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
