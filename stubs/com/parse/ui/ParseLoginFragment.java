// Stand-in for the Parse login screen (a sign-in service's screen, not served by any registry):
// a username and password form that logs in through the real Parse SDK and tells the activity
// through its listeners; sign-up and help hand the fields to the activity's listener; the
// Facebook button, where the config enables it, hands on to ParseFacebookUtils from the activity
// (whose onActivityResult takes the service's answer) and no further.
package com.parse.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.util.Arrays;

public class ParseLoginFragment extends Fragment {
    public interface ParseLoginFragmentListener {
        void onSignUpClicked(String username, String password);

        void onLoginHelpClicked();
    }

    private EditText usernameField;
    private EditText passwordField;
    private TextView errorText;

    public static ParseLoginFragment newInstance(Bundle configOptions) {
        ParseLoginFragment fragment = new ParseLoginFragment();
        fragment.setArguments(configOptions);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle config = getArguments();
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFFFFFFF);
        usernameField = new EditText(inflater.getContext());
        usernameField.setHint(config.getBoolean(ParseLoginConfig.EMAIL_AS_USERNAME) ? "Email" : "Username");
        passwordField = new EditText(inflater.getContext());
        passwordField.setHint("Password");
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        errorText = new TextView(inflater.getContext());
        if (config.getBoolean(ParseLoginConfig.PARSE_LOGIN_ENABLED)) {
            layout.addView(usernameField);
            layout.addView(passwordField);
            layout.addView(errorText);
            addButton(layout, "Log In", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logIn();
                }
            });
            addButton(layout, "Sign Up", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener().onSignUpClicked(usernameField.getText().toString(), passwordField.getText().toString());
                }
            });
            addButton(layout, "Forgot Password?", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener().onLoginHelpClicked();
                }
            });
        }
        // The config's Twitter flag is never read, so no Twitter button appears, unlike the Parse
        // login screen, which offers one when it is enabled.
        if (config.getBoolean(ParseLoginConfig.FACEBOOK_LOGIN_ENABLED)) {
            addButton(layout, "Log In with Facebook", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Always asks for public_profile alone, unlike the Parse login screen, which
                    // requests the Facebook permissions set on its config.
                    ParseFacebookUtils.logInWithReadPermissionsInBackground(getActivity(),
                            Arrays.asList("public_profile"), new LogInCallback() {
                                @Override
                                public void done(ParseUser user, ParseException e) {
                                    loggedIn(user, e);
                                }
                            });
                }
            });
        }
        return layout;
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(layout.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    private ParseLoginFragmentListener listener() {
        return (ParseLoginFragmentListener) getActivity();
    }

    private void logIn() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            errorText.setText("Enter your username and password.");
            return;
        }
        ((ParseOnLoadingListener) getActivity()).onLoadingStart(true);
        ParseUser.logInInBackground(username, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                loggedIn(user, e);
            }
        });
    }

    private void loggedIn(ParseUser user, ParseException e) {
        if (getActivity() == null) {
            return;
        }
        ((ParseOnLoadingListener) getActivity()).onLoadingFinish();
        if (user != null) {
            ((ParseOnLoginSuccessListener) getActivity()).onLoginSuccess();
        } else {
            errorText.setText(e != null ? e.getMessage() : "Log in failed.");
        }
    }
}
