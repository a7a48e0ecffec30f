/*
 * Sets up the process when the app starts: it gives Spot the application context, configures and
 * initializes the Parse client from string resources, then runs the user-account and Facebook
 * setup and starts Flurry analytics.
 */
package com.altetra.spotz;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;

public class SPZApplication extends Application {
    @Override
    public void onCreate() {

        super.onCreate();
        Spot.setAppContext(this);

        Parse.Configuration.Builder b = new Parse.Configuration.Builder(this);
        b.server(getResources().getString(R.string.SPZ_API_URL));
        b.applicationId(getResources().getString(R.string.SPZ_APP_ID));
        b.clientKey(getResources().getString(R.string.SPZ_APP_SECRET));


        // UserAccount.initParse and the Facebook utilities run after this call, so the Parse
        // client is set up before they use it.
        Parse.initialize(b.build());

        UserAccount.initParse();

        ParseFacebookUtils.initialize(this);

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, getResources().getString(R.string.SPZ_FLURRY_API_KEY));
    }
}
