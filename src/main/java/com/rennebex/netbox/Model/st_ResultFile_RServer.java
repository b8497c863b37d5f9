/*
 * Uses the same block entry layout as the 520-byte record but with 32-byte name slots: folder at
 * 0-31, file at 32-63, block index at 64 and block length at 68, 72 bytes in all. getBytes caps
 * each name at 31 bytes, so a record it builds always holds the zero that load scans for.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_ResultFile_RServer {

    public String szFolderName;

    public String szFileName;

    public int nBlockIndex;

    public int nBlockLength;

    public static int size = 32 + 32 + (2 * 4);

    public static st_ResultFile_RServer load(byte[] buf) {
        st_ResultFile_RServer model = new st_ResultFile_RServer();
        int len = 0;
        int index = 0;

        // length up to and including the terminating zero, 0 if none is found
        for (int i = index; i < 32; i++) {
            if (buf[index + i] == '\0') {
                len = i + 1;
                break;
            }
        }

        // len includes the found zero, which trim() then drops. With no zero in the slot, len
        // stays 0 and the name is empty.
        model.szFolderName = new String(buf, index, len).trim();

        index += 32;
        len = 0;
        for (int i = 0; i < 32; i++) {
            if (buf[index + i] == '\0') {
                len = i + 1;
                break;
            }
        }

        model.szFileName = new String(buf, index, len).trim();

        model.nBlockIndex = DataConverter.bytesToInt(buf, 32 + 32);
        model.nBlockLength = DataConverter.bytesToInt(buf, 32 + 32 + 4);

        return model;
    }

    public byte[] getBytes() {
        byte[] bybuf = null;
        try {
            bybuf = new byte[size];

            if (szFolderName != null) {
                // A 50-byte folder name keeps only its first 31 bytes, which leaves byte 31 zero
                // before the file name slot starts at 32.
                System.arraycopy(szFolderName.getBytes(), 0, bybuf, 0, Math.min(szFolderName.getBytes().length, 31));
            }

            if (szFileName != null) {
                System.arraycopy(szFileName.getBytes(), 0, bybuf, 32, Math.min(szFileName.getBytes().length, 31));
            }

            DataConverter.intToBytes(bybuf, 32 + 32, nBlockIndex);
            DataConverter.intToBytes(bybuf, 32 + 32 + 4, nBlockLength);
        } catch (Exception ex) {
            bybuf = null;
        }

        return bybuf;
    }
}
