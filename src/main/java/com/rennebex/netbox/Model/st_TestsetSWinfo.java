/*
 * Parses the fixed 28-byte layout below into status, time, length and a 16-byte MD5, reading each
 * int with DataConverter.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_TestsetSWinfo {
    /*
     * Layout (28 bytes):
     * [0-3]   Status
     * [4-7]   Time
     * [8-11]  File Length
     * [12-27] MD5 (16 bytes)
     */

    public static int size = 4+4+4+16; // 28个字节

    public int Status;
    public int Time;
    public int Length;

    public byte MD5[] = new byte[16]; // 16个字节

    /**
     * The buffer must hold at least 28 bytes; a shorter one throws instead of giving a partial
     * result.
     */
    public static st_TestsetSWinfo load(byte[] buffer)
    {
        st_TestsetSWinfo info = new st_TestsetSWinfo();

        info.Status = DataConverter.bytesToInt(buffer,0);
        info.Time = DataConverter.bytesToInt(buffer,4);
        info.Length = DataConverter.bytesToInt(buffer,8);

        System.arraycopy(buffer,12,info.MD5,0,16);

        return info;
    }
}
