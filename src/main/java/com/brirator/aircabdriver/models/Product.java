/*
 * Plain holder for a single public, mutable product name.
 */
package com.brirator.aircabdriver.models;

public class Product {

    public String name;

    public Product(String name){
        this.name = name;
    }
    
}
