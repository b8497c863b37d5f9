/*
 * Maps a file block entry to a 520-byte record: a folder name slot at 0-255, a file name slot at
 * 256-511, then block index and block length as ints at 512 and 516. load and getBytes share these
 * offsets, and size holds the record length.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_ResultFile
{
    public String szFolderName;

    public String szFileName;

    public int nBlockIndex;

    public int nBlockLength;

    public static int size = 256 + 256 + (2 * 4);

    public static st_ResultFile load(byte[] buf) {
        st_ResultFile model = new st_ResultFile();
        int len = 0;
        int index = 0;

        // length up to and including the terminating zero, 0 if none is found
        for(int i = index; i < 256; i++) {
            if(buf[index + i] == '\0') {
                len = i + 1;
                break;
            }
        }

        // new String keeps the found zero, and trim() removes it because it drops chars up to
        // space from both ends; that also strips real leading or trailing spaces. For "logs"
        // followed by a zero, len is 5 and the result is "logs". A slot with no zero gives an
        // empty string.
        model.szFolderName = new String(buf, index, len).trim();

        index += 256;
        len = 0;
        for(int i = 0; i < 256; i++) {
            if(buf[index + i] == '\0') {
                len = i + 1;
                break;
            }
        }

        model.szFileName = new String(buf, index, len).trim();

        model.nBlockIndex = DataConverter.bytesToInt(buf, 256 + 256);
        model.nBlockLength = DataConverter.bytesToInt(buf, 256 + 256 + 4);

        return model;
    }

    public byte[] getBytes() {
        byte[] bybuf = null;
        try
        {
            bybuf = new byte[size];

            if (szFolderName != null) {
                // Names are copied at full length, so a name must stay under 256 bytes to keep the
                // zero that load looks for.
                System.arraycopy(szFolderName.getBytes(), 0, bybuf, 0, szFolderName.getBytes().length);
            }

            if (szFileName != null) {
                System.arraycopy(szFileName.getBytes(), 0, bybuf, 256, szFileName.getBytes().length);
            }

            DataConverter.intToBytes(bybuf, 256 + 256, nBlockIndex);
            DataConverter.intToBytes(bybuf, 256 + 256 + 4, nBlockLength);
        }
        catch (Exception ex)
        {
            bybuf = null;
        }

        return bybuf;
    }
}
