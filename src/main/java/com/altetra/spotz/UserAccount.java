/*
 * A Parse user subclass that keeps a display name under the "visibleName" key. initParse registers
 * the subclass, enables automatic users and starts an anonymous login. loadCurrentUser then makes
 * sure the current user has a visible name, taken from the Facebook profile when the account is
 * linked or from the username otherwise, and saves it before passing the user to the listener.
 * getDisplayName shows "..." while no name is stored.
 */
package com.altetra.spotz;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONObject;

@ParseClassName("_User")
public class UserAccount extends ParseUser {
    private final String visibleNameKey = "visibleName";

    public UserAccount() {
    }

    public static void initParse() {
        // The cast in getCurrent relies on this registration, so initParse must run before any
        // UserAccount is read.
        registerSubclass(UserAccount.class);
        ParseUser.enableAutomaticUser();
        ParseAnonymousUtils.logIn(new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
            }
        });
    }

    /**
     * On every path the listener, if not null, gets exactly one onUserLoaded call. When a name
     * first has to be set, that call comes only after the background save.
     */
    public static void loadCurrentUser(final UserLoadListener listener) {
        final UserAccount account = UserAccount.getCurrent();
        String visibleName = account.getVisibleName();

        if (visibleName == null || visibleName.length() <= 0) {
            if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                GraphRequest request =
                        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // Uses a fixed placeholder when the profile has no "name"
                                        // field.
                                        String fbUserName = object.optString("name", "Unnamed Facebook User");
                                        account.saveVisibleName(fbUserName, listener);
                                    }
                                });
                request.executeAsync();
                return;
            } else {
                // Null makes saveVisibleName fall back to the username.
                account.saveVisibleName(null, listener);
                return;
            }
        }

        if (listener != null) {
            listener.onUserLoaded(account);
        }
    }

    public static UserAccount getCurrent() {
        return (UserAccount)ParseUser.getCurrentUser();
    }

    private String getVisibleName() {
        return getString(visibleNameKey);
    }

    /**
     * A null name stores the username instead, so the key is set on every call.
     */
    public void saveVisibleName(String visibleName, final UserLoadListener listener) {
        if (visibleName != null) {
            put(visibleNameKey, visibleName);
        } else {
            put(visibleNameKey, getUsername());
        }

        saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Runs whether or not the save failed, because e is ignored, and the name has
                // already been put on this object.
                if (listener != null) {
                    listener.onUserLoaded(UserAccount.this);
                }
            }
        });
    }

    public String getDisplayName() {
        String visibleName = getVisibleName();
        // Null or empty names both fall back to the "..." placeholder.
        if (visibleName == null || visibleName.length() == 0) {
            visibleName = "...";
        }
        return visibleName;
    }

    public interface UserLoadListener {
        void onUserLoaded(UserAccount user);
    }
}
