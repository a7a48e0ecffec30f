// Stand-in for the Parse login screen (a sign-in service's screen, not served by any registry).
package com.parse.ui;

public interface ParseOnLoginSuccessListener {
    void onLoginSuccess();
}
