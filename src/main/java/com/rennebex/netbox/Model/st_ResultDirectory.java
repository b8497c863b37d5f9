/*
 * Converts a directory entry to and from a 264-byte record: a 256-byte zero-padded name followed
 * by two ints at offsets 256 and 260, both written and read through DataConverter.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_ResultDirectory
{
    public String szDirName;

    public int nResultType;

    public int nFileCount;

    public static st_ResultDirectory load(byte[] buf) {
        st_ResultDirectory model = new st_ResultDirectory();
        model.szDirName = new String(buf, 0, 256);
        // The name slot must contain a zero byte. With none, indexOf returns -1 and substring
        // throws.
        model.szDirName = model.szDirName.substring(0, model.szDirName.indexOf(0));
        model.nResultType = DataConverter.bytesToInt(buf, 256);
        model.nFileCount = DataConverter.bytesToInt(buf, 260);

        return model;
    }

    public byte[] getBytes() {
        byte[] bybuf = null;
        try
        {
            bybuf = new byte[264];

            if (szDirName != null) {
                // The name is copied uncut, so only names under 256 bytes leave the zero that load
                // searches for. If the bytes outrun the buffer, arraycopy throws and the method
                // returns null.
                System.arraycopy(szDirName.getBytes(), 0, bybuf, 0, szDirName.getBytes().length);
            }

            DataConverter.intToBytes(bybuf, 256, nResultType);
            DataConverter.intToBytes(bybuf, 260, nFileCount);
        }
        catch (Exception ex)
        {
            bybuf = null;
        }

        return bybuf;
    }
}
