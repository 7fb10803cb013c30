/*
 * Distance and time estimate that keeps each number next to a display string; the constructor sets
 * all four fields and only getters follow.
 */
package com.brirator.aircabdriver.models;

public class Estimation {

    private int distance;
    private int time;
    private String distanceString;
    private String timeString;

    /**
     * The strings are stored as given and are not derived from the ints, so the two can disagree.
     */
    public Estimation(int distance, int time, String distanceString, String timeString) {
        this.distance = distance;
        this.time = time;
        this.distanceString =distanceString;
        this.timeString =timeString;

    }

    public int getDistance() {
        return distance;
    }

    public int getTime() {
        return time;
    }

    public String getDistanceString(){
        return distanceString;
    }
    public String getTimeString(){
        return timeString;
    }
}
