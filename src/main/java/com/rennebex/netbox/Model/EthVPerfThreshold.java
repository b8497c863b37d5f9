/*
 * Holds a Vperf threshold of four numbers, set through the constructors and duplicated with copy.
 */
package com.rennebex.netbox.Model;

import java.io.Serializable;

public class EthVPerfThreshold implements Serializable, Cloneable {
    public float thMax = 0.f;
    public int thGreen = 0;
    public int thRed = 0;
    public int availability = 0;

    public EthVPerfThreshold() {}

    public EthVPerfThreshold(float thMax, int thGreen, int thRed, int availability) {
        this.thMax = thMax;
        this.thGreen = thGreen;
        this.thRed = thRed;
        this.availability = availability;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Object.clone copies the fields one by one, and since every field is primitive the copy is
     * fully independent. The checked CloneNotSupportedException cannot occur because the class
     * implements Cloneable, but it is rethrown unchecked.
     */
    public EthVPerfThreshold copy() {
        try {
            return (EthVPerfThreshold) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
