/*
 * Converts a result summary to and from a 264-byte record: the name in a 256-byte zero-padded
 * slot, then the result type and file count as ints at 256 and 260.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_TestsetResultInfoMin2
{
    public String ResultName;
    public int ResultType;
    public int FileCount;

    public static st_TestsetResultInfoMin2 load(byte[] buf) {
        st_TestsetResultInfoMin2 model = new st_TestsetResultInfoMin2();
        model.ResultName = new String(buf, 0, 256);
        // A zero is needed within the 256-byte slot, otherwise substring(0, -1) throws. getBytes
        // copies the name uncut, so only names under 256 bytes leave that zero.
        model.ResultName = model.ResultName.substring(0, model.ResultName.indexOf(0));
        model.ResultType = DataConverter.bytesToInt(buf, 256);
        model.FileCount = DataConverter.bytesToInt(buf, 260);

        return model;
    }

    public byte[] getBytes() {
        byte[] bybuf = null;
        try
        {
            bybuf = new byte[264];

            if (ResultName != null) {
                System.arraycopy(ResultName.getBytes(), 0, bybuf, 0, ResultName.getBytes().length);
            }

            DataConverter.intToBytes(bybuf, 256, ResultType);
            DataConverter.intToBytes(bybuf, 260, FileCount);
        }
        catch (Exception ex)
        {
            bybuf = null;
        }

        return bybuf;
    }
}
