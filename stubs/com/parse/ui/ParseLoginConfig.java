// Stand-in for the Parse login screen (a sign-in service's screen, not served by any registry):
// which ways to sign in the screen offers.
package com.parse.ui;

import android.os.Bundle;

public class ParseLoginConfig {
    static final String PARSE_LOGIN_ENABLED = "ParseLoginEnabled";
    static final String FACEBOOK_LOGIN_ENABLED = "FacebookLoginEnabled";
    static final String TWITTER_LOGIN_ENABLED = "TwitterLoginEnabled";
    static final String EMAIL_AS_USERNAME = "ParseLoginEmailAsUsername";

    private final Bundle bundle = new Bundle();

    public void setParseLoginEnabled(boolean enabled) {
        bundle.putBoolean(PARSE_LOGIN_ENABLED, enabled);
    }

    public void setFacebookLoginEnabled(boolean enabled) {
        bundle.putBoolean(FACEBOOK_LOGIN_ENABLED, enabled);
    }

    public void setTwitterLoginEnabled(boolean enabled) {
        bundle.putBoolean(TWITTER_LOGIN_ENABLED, enabled);
    }

    public void setParseLoginEmailAsUsername(boolean emailAsUsername) {
        bundle.putBoolean(EMAIL_AS_USERNAME, emailAsUsername);
    }

    public Bundle toBundle() {
        return new Bundle(bundle);
    }
}
