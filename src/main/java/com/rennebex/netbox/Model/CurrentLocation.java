package com.rennebex.netbox.Model;

import java.io.Serializable;
import java.util.Locale;

/**
 * The phone's last known position, in degrees and metres. Part of the persisted UserSettings, so
 * it holds primitives only.
 */
public class CurrentLocation implements Serializable {
    private double latitude;
    private double longitude;
    private double altitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /**
     * The obtain methods give the value as text for a result's GPS fields: six decimals with a
     * dot, e.g. "22.543096", short enough for their 20-byte slots.
     */
    public String obtainLatitude() {
        return String.format(Locale.US, "%.6f", latitude);
    }

    public String obtainLongitude() {
        return String.format(Locale.US, "%.6f", longitude);
    }

    public String obtainAltitude() {
        return String.format(Locale.US, "%.6f", altitude);
    }
}
