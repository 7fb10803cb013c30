/*
 * Stand-in for the ParseLiveQuery client library (not served): an error the server reported.
 */
package com.parse.livequery;

public class LiveQueryException extends Exception {

    private final int code;

    public LiveQueryException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
