/*
 * Public-field record of a travel's id, cost, origin and creation time.
 */
package com.brirator.aircabdriver.models;

import java.util.Date;

/**
 * Model for travel data
 */
public class Travel {

    public String id;
    public float cost;
    public String originName;
    public Date createdAt;

}
