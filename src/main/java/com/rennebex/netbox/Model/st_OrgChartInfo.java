/*
 * Converts region, district and system names to and from a 384-byte record of three 128-byte slots
 * at offsets 0, 128 and 256. Writing cuts each string to 128 chars and leaves zero padding after
 * shorter ones. Reading ends each field at its first zero byte.
 */
package com.rennebex.netbox.Model;

public class st_OrgChartInfo {
    public String szRegion;
    public String szDistrict;
    public String szSystem;

    public st_OrgChartInfo() {

    }

    /**
     * Three slots of 128 bytes each give a record of 384 bytes.
     */
    public static int size = 3*128;

    public byte[] getOrgChartInfoToByte(){
        byte[] b =null;
        try {

            b = new byte[size];
            if (this.szRegion != null) {

                if (this.szRegion.length() != 0) {
                    int len = 128;
                    if (this.szRegion.length() <= 128)
                        len = this.szRegion.length();
                    // The deprecated getBytes stores each char as its low eight bits only, so one
                    // char takes one byte of the slot.
                    this.szRegion.getBytes(0, len, b, 0);
                }
            }
            if (this.szDistrict != null) {

                if (this.szDistrict.length() != 0) {
                    int len = 128;
                    if (this.szDistrict.length() <= 128)
                        len = this.szDistrict.length();
                    // District starts at offset 128. A 128-char value fills the slot with no zero
                    // byte, and load then takes the whole slot.
                    this.szDistrict.getBytes(0, len, b, 128);
                }
            }
            if (this.szSystem != null) {

                if (this.szSystem.length() != 0) {
                    int len = 128;
                    if (this.szSystem.length() <= 128)
                        len = this.szSystem.length();
                    // System starts at offset 256 and ends exactly at size.
                    this.szSystem.getBytes(0, len, b, 256);
                }

            }
        }catch(Exception e){
            // Any exception returns null rather than a partly filled record.
            b = null;
        }
        return b;
    }

    public static st_OrgChartInfo load(byte[] vec){
        st_OrgChartInfo result = new st_OrgChartInfo();

        result.szRegion = new String(vec,0,128);
        // Each field ends at its first zero byte, or at the end of its slot. The offsets must match the ones
        // getOrgChartInfoToByte() writes.
        result.szRegion= result.szRegion.substring(0,result.szRegion.indexOf(0) < 0 ? result.szRegion.length() : result.szRegion.indexOf(0));

        result.szDistrict= new String(vec,128,128);
        result.szDistrict= result.szDistrict.substring(0,result.szDistrict.indexOf(0) < 0 ? result.szDistrict.length() : result.szDistrict.indexOf(0));

        result.szSystem= new String(vec,256,128);
        result.szSystem= result.szSystem.substring(0,result.szSystem.indexOf(0) < 0 ? result.szSystem.length() : result.szSystem.indexOf(0));

        return result;
    }
}
