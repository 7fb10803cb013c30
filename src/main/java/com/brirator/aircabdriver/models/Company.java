package com.brirator.aircabdriver.models;

/**
 * An id with the name shown for it; toString gives the name, so an ArrayAdapter lists names.
 */
public class Company {

    private String id;
    private String name;

    public Company(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
