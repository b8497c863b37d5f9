/*
 * Reads and writes a 40-byte directory record: a 32-byte name slot, then the result type at offset
 * 32 and the file count at 36, each int going through DataConverter.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_ResultDirectory_RServer {

    public String szDirName;

    public int nResultType;

    public int nFileCount;

    public static st_ResultDirectory_RServer load(byte[] buf) {
        st_ResultDirectory_RServer model = new st_ResultDirectory_RServer();
        model.szDirName = new String(buf, 0, 32);
        // Requires a zero byte within the first 32 bytes, otherwise substring(0, -1) throws.
        model.szDirName = model.szDirName.substring(0, model.szDirName.indexOf(0));
        model.nResultType = DataConverter.bytesToInt(buf, 32);
        model.nFileCount = DataConverter.bytesToInt(buf, 36);

        return model;
    }

    public byte[] getBytes() {
        byte[] bybuf = null;
        try {
            bybuf = new byte[40];

            if (szDirName != null) {
                byte[] name = szDirName.getBytes();
                // Capping at 31 bytes keeps byte 31 zero, so every record built here passes the
                // zero search in load. A 40-byte name, for example, keeps only its first 31 bytes.
                System.arraycopy(name, 0, bybuf, 0, Math.min(name.length, 31));
            }

            DataConverter.intToBytes(bybuf, 32, nResultType);
            DataConverter.intToBytes(bybuf, 36, nFileCount);
        } catch (Exception ex) {
            bybuf = null;
        }

        return bybuf;
    }
}
