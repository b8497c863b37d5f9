package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_ProfileFile {
public String szName;  ///< Required by core/profile library
public int nType;
public int nIndex;	///< The actual profile index in the data
public int nLength; ///< The actual logic length of profile

    /**
     * A 32-byte name, then nType, nIndex and nLength as 4-byte ints at 32, 36 and 40, making 44
     * bytes.
     */
    public static int size = 32+4+4+4;

    public static st_ProfileFile load(byte[] vec){
        st_ProfileFile result = new st_ProfileFile();

        int i = 0;
        // Looks for the zero terminator within the 32-byte name field.
        for (i = 0; i < 32; i++) {
            if (vec[0 + i] == '\0') break;
        }
        // without a terminator in the first 32 bytes the whole field is the name
        if (i < 32)
            i++;
        // The kept length includes the terminator. trim() then drops it, because trim removes
        // chars up to U+0020.
        String strTemp = new String(vec, 0, i);
        result.szName = strTemp.trim();

        result.nType = DataConverter.bytesToInt(vec, 32);
        result.nIndex = DataConverter.bytesToInt(vec, 32+4);
        result.nLength = DataConverter.bytesToInt(vec, 32+4+4);

        return result;
    }
    public byte[] getBytes(){
        byte[] b = null;
        try {
            b = new byte[size];

            if (this.szName != null) {
                // The name is copied with the platform default charset and no padding, limited to
                // the 32-byte name field with room left for the zero terminator.
                byte[] nameBytes = szName.getBytes();
                System.arraycopy(nameBytes, 0, b, 0, Math.min(nameBytes.length, 32 - 1));
            }

            DataConverter.intToBytes(b, 32, nType);
            DataConverter.intToBytes(b, 32+4, nIndex);
            DataConverter.intToBytes(b, 32+4+4, nLength);
        }catch(Exception e){
            b = null;
        }
        return b;
    }
}
