/*
 * Pairs a display name with an int color; both fields are public and mutable.
 */
package com.rennebex.netbox.bean;

public class TestParameter {
    public String name;
    public int color;
    public TestParameter(){}
    public TestParameter(String name, int color){
        this.name = name;
        this.color = color;
    }
}
