package com.parse;

/** Tears down the Parse SDK's static state so that the next test's application starts it afresh. */
public final class ParseTestReset {
    public static void reset() {
        Parse.destroy();
        ParseFacebookUtils.isInitialized = false;
    }
}
