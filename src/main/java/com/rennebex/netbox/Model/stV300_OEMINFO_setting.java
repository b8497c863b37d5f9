package com.rennebex.netbox.Model;

/**
 * Each b_ int pairs with one customized value above; b_specialmark pairs with mark_fields.
 */
public class stV300_OEMINFO_setting {
    public int nType;
    public  String szName; ///< Required by Profile library

    ///////////////////
    public  String platform_software_version;   ///< customized platform software version
    public  byte[] mac_address = new byte[8];                 ///< customized mac address
    public  String serial_number;               ///< customized serial number
    public  String software_version;            ///< customized software version
    public  long save_time;

    //////////////////
    public  int b_platformsoftwareversion;  ///< customized platform software version
    public  int b_macaddress;                 ///< customized mac address
    public  int b_serialnumber;               ///< customized serial number
    public  int b_softwareversion;            ///< customized software version
    public  int b_savetime;                   ///< customized save time
    public  int b_specialmark;               ///< customized special mark

    ////////////////////
    public char[] mark_fields=new char[8];    ///< customized mark fields

    /**
     * This is a fixed constant, not computed from the fields.
     */
    public static int size = 36;
}
