/*
 * Serializable holder of server address, technician, company and area details. All text fields
 * start empty, and lastProfileTime starts at Date(0).
 */
package com.rennebex.netbox.Model;

import java.io.Serializable;
import java.util.Date;

public class RServerSettings implements Serializable {
    public String serverAddress = "";
    public String techID = "";
    public String techName = "";
    public String company = "";
    public String superviserID = "";
    public String region = "";
    public String district = "";
    public String system = "";
    public Date lastProfileTime = new Date(0);

}
