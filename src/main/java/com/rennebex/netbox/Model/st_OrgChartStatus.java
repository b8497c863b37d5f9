/*
 * Converts a single status char to and from a one-byte record, keeping only its low eight bits.
 */
package com.rennebex.netbox.Model;

public class st_OrgChartStatus {

    public char status;

    public st_OrgChartStatus() {
    }

    public static int size = 1;

    public byte[] getOrgChartStatusToByte(){
        byte[] b=null;

        try {
            b = new byte[size];

            b[0]=(byte)status;

        }catch(Exception e){
            b = null;
        }

        return b;
    }

    public static st_OrgChartStatus load(byte[] vec){
        st_OrgChartStatus result = new st_OrgChartStatus();
        // The byte is sign-extended, so 0xFF loads as char 0xFFFF.
        result.status= (char) vec[0];
        return result;
    }
}
