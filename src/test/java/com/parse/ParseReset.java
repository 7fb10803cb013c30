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
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
    }

    /** From now on Parse's requests go to a port where nothing listens, and fail at once. */
    public static void unreachable() throws java.net.MalformedURLException {
        ParseRequest.setDefaultInitialRetryDelay(1);
        ParseRESTCommand.server = new java.net.URL("http://127.0.0.1:1/parse/");
    }
}
