/*
 * Packs a 4-byte type and a version string into a fixed 132-byte buffer, and returns null if
 * packing throws.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

/**
 * 升级包版本信息
 */
public class st_TestsetSWVersioninfo {

    public static int size = 4 + 128; // 132个字节

    public int nType;

    public String CurrentVersion; // Max 128

    public byte[] getBytes(){

        byte[] buffer = null;

        try {
            buffer = new byte[size];

            DataConverter.intToBytes(buffer,0,nType);

            if(CurrentVersion != null && CurrentVersion.length() != 0)
            {
                int len = CurrentVersion.length() <= 128 ? CurrentVersion.length() : 128;
                // Copies at most 128 chars to offset 4, keeping only the low byte of each char;
                // unused bytes stay zero, so "1.2" fills bytes 4 to 6.
                CurrentVersion.getBytes(0,len,buffer,4);
            }

        } catch (Exception ignored) {
            buffer = null;
        }

        return buffer;
    }

}
