package com.parse;

/**
 * Robolectric gives every test a new Application, but Parse keeps its first one in static state:
 * tests end with this, so that the next Application initializes Parse again.
 */
public final class ParseReset {

    public static void afterTest() {
        ParseUser.logOut();
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // The offline queue's teardown fails under Robolectric after it has been detached.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
