/*
 * Serializable bean of job, account, location, comment, technician and GPS text fields that
 * travels with a saved result. Each field has a plain getter and setter, and every field starts as
 * an empty string.
 */
package com.rennebex.netbox.Model;

import java.io.Serializable;

public class STV300ResultADVInfo implements Serializable {

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
    public void setLocation(String location) {
        this.location = location;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    public void setTechId(String techId) {
        this.techId = techId;
    }
    public void setTechName(String techName) {
        this.techName = techName;
    }
    /**
     * GPS values are kept as text with no parsing or range check, so any string, including a
     * non-numeric one, is stored as given.
     */
    public void setGpsLat(String gpsLat) {
        this.gpsLat = gpsLat;
    }
    public void setGpsLng(String gpsLng) {
        this.gpsLng = gpsLng;
    }
    public void setGpsAlt(String gpsAlt) {
        this.gpsAlt = gpsAlt;
    }

    public String getJobId() {
        return jobId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getLocation() {
        return location;
    }

    public String getComment() {
        return comment;
    }

    public String getTechId() {
        return techId;
    }

    public String getTechName() {
        return techName;
    }

    public String getGpsLat() {
        return gpsLat;
    }

    public String getGpsLng() {
        return gpsLng;
    }

    public String getGpsAlt() {
        return gpsAlt;
    }

    /**
     * Fields start as empty strings rather than null, so getters return "" until set. The setters
     * do not check for null, so a null passed in is stored and returned later.
     */
    private String jobId = "";
    private String accountId = "";
    private String location = "";
    private String comment = "";
    private String techId = "";
    private String techName = "";
    private String gpsLat = "";
    private String gpsLng = "";
    private String gpsAlt = "";

}
