/*
 * Converts a version string to and from a fixed 128-byte field that holds nothing else.
 */
package com.rennebex.netbox.Model;

public class st_CurrentVersion {
    public String CurrentVersion;

    public st_CurrentVersion() {
    }
    public static int size = 128;

    public byte[] getCurrentVersionToByte(){
        byte[] b=null;
        try {
            b = new byte[size];
            if (this.CurrentVersion != null) {

                if (this.CurrentVersion.length() != 0) {
                    int len = 128;
                    if (this.CurrentVersion.length() <= 128)
                        len = this.CurrentVersion.length();

                    // A string over 128 chars is cut to 128, and a shorter one leaves the rest of
                    // the field zero. Each char is stored as its low byte.
                    this.CurrentVersion.getBytes(0, len, b, 0);
                }
            }
        }catch(Exception e){
            // Any exception returns null instead of a partial buffer.
            b = null;
        }
        return b;
    }

    public static st_CurrentVersion load(byte[] vec){
        st_CurrentVersion result = new st_CurrentVersion();

        result.CurrentVersion = new String(vec,0,128);
        // The version ends at the first zero byte of the field, or at the end of the field.
        int end = result.CurrentVersion.indexOf(0);
        if (end >= 0)
            result.CurrentVersion= result.CurrentVersion.substring(0,end);

        return result;
    }
}
