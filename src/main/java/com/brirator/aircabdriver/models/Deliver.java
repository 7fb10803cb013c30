/*
 * Plain holder pairing a username with a product name, both public and mutable.
 */
package com.brirator.aircabdriver.models;

public class Deliver {

    public String username;
    public String product;


    public Deliver(String username,String product){
        this.username = username;
        this.product = product;
    }
}
