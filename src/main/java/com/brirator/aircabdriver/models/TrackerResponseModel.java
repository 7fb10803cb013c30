package com.brirator.aircabdriver.models;

/**
 * The tracker's JSON answer.
 */
public class TrackerResponseModel {

    private String message;

    public String getMessage() {
        return message;
    }
}
