/*
 * Converts a folder-and-name file entry, with an index and a length, to and from a 520-byte
 * record. Two 256-byte name slots come first, then the two ints at 512 and 516 via DataConverter.
 * Each name is read back up to its first zero.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_TestsetFile2
{
    public String Folder;

    public String Name;

    public int Index;
    public int Length;

    public static int size = 256 + 256 + (2 * 4);

    public static st_TestsetFile2 load(byte[] buf) {
        st_TestsetFile2 model = new st_TestsetFile2();
        int len = 0;
        int index = 0;

        // length up to and including the terminating zero, 0 if none is found
        for(int i = index; i < 256; i++) {
            if(buf[index + i] == '\0') {
                len = i + 1;
                break;
            }
        }

        // len counts the zero, so the string carries it and trim() removes it, along with any
        // leading or trailing spaces. A slot without a zero gives an empty name.
        model.Folder = new String(buf, index, len).trim();

        index += 256;
        len = 0;
        for(int i = 0; i < 256; i++) {
            if(buf[index + i] == '\0') {
                len = i + 1;
                break;
            }
        }

        model.Name = new String(buf, index, len).trim();

        model.Index = DataConverter.bytesToInt(buf, 256 + 256);
        model.Length = DataConverter.bytesToInt(buf, 256 + 256 + 4);

        return model;
    }

    public byte[] getBytes() {
        byte[] bybuf = null;
        try
        {
            bybuf = new byte[size];

            if (Folder != null) {
                // Names are copied at full length, so only names under 256 bytes keep the zero
                // that load relies on. A name longer than the buffer from its offset makes
                // arraycopy throw and the method return null.
                System.arraycopy(Folder.getBytes(), 0, bybuf, 0, Folder.getBytes().length);
            }

            if (Name != null) {
                System.arraycopy(Name.getBytes(), 0, bybuf, 256, Name.getBytes().length);
            }

            DataConverter.intToBytes(bybuf, 256 + 256, Index);
            DataConverter.intToBytes(bybuf, 256 + 256 + 4, Length);
        }
        catch (Exception ex)
        {
            bybuf = null;
        }

        return bybuf;
    }
}
