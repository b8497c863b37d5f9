/*
 * Converts a profile-file request to and from a 36-byte record. The record is a 32-byte
 * zero-padded name followed by nType at offset 32. load reads the same offsets that getBytes
 * writes.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_GetProfileFile {
    public String szName;  ///< Required by core/profile library
    public int nType;

    public st_GetProfileFile() {
    }
    public static int size = 32+4;

    public byte[] getBytes(){
        byte[] b =null;

        try {
            b = new byte[size];

            if (this.szName != null) {

                if (this.szName.length() != 0) {
                    int len = 32;
                    if (this.szName.length() <= 32)
                        len = this.szName.length();
                    // Only the low byte of each char is written. A name over 32 chars is cut,
                    // leaving no terminator.
                    this.szName.getBytes(0, len, b, 0);
                }

            }
            DataConverter.intToBytes(b, 32, this.nType);
        }catch(Exception e){
            b = null;
        }
        return b;
    }

    public static st_GetProfileFile load(byte[] vec){
        st_GetProfileFile result = new st_GetProfileFile();

        result.szName = new String(vec,0,32);
        // The name ends at its first zero byte, or it fills all 32 bytes when there is none.
        int end = result.szName.indexOf(0);
        if (end >= 0)
            result.szName= result.szName.substring(0,end);

        result.nType = DataConverter.bytesToInt(vec, 32);

        return result;
    }
}
