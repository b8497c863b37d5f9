package com.rennebex.netbox.vperf.result.model;

import java.io.Serializable;

/**
 * One chart point. Serializable because StreamGraph, which holds lists of these, is.
 */
public class GraphData implements Serializable {
    private double x;
    private double y;

    public GraphData(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
