/*
 * Converts a profile summary to and from a 64-byte record. The record holds a 32-byte name, nType
 * at offset 32, nSize at 36 and six date ints from 40 to 63. st_ProfileInfo packs these records
 * back to back, so both methods must keep these offsets.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_CoreProfileInfo {

    public String szName;
    public int nType;
    public int nSize;
    public int[] nArrDate = new int[6];

    public st_CoreProfileInfo() {

    }
    public static int size = 32+4+4+6*4;

    public byte[] getCoreProfileInfoToByte(){
        byte[] b=null;
        try {
            b = new byte[size];
            if (this.szName != null) {
                if (this.szName.length() != 0) {
                    int len = 32;
                    if (this.szName.length() <= 32)
                        len = this.szName.length();
                    // A name over 32 chars is cut to 32 with no terminator. A shorter one is
                    // followed by zero bytes from the new array, each char kept as its low byte.
                    this.szName.getBytes(0, len, b, 0);
                }
            }
            DataConverter.intToBytes(b, 32, this.nType);
            DataConverter.intToBytes(b, 36, this.nSize);
            if (this.nArrDate != null) {
                // each date field is stored as a 4-byte int, matching load()
                for (int i = 0; i < this.nArrDate.length; i++) {
                    DataConverter.intToBytes(b, 40 + i * 4, this.nArrDate[i]);
                }
            }
        }catch(Exception e){
            b = null;
        }

        return b;
    }

    public static st_CoreProfileInfo load(byte[] vec){
        st_CoreProfileInfo result = new st_CoreProfileInfo();
        result.szName = new String(vec,0,32);
        // The name is cut at its first zero byte; a name that fills all 32 bytes is kept whole.
        if (result.szName.indexOf(0) >= 0)
            result.szName= result.szName.substring(0,result.szName.indexOf(0));
        result.nType = DataConverter.bytesToInt(vec, 32);
        result.nSize = DataConverter.bytesToInt(vec, 36);

        int tempinc = 40;

        // Reads the dates from offsets 40, 44 and so on up to 60, one for each nArrDate slot.
        for(int i=0;i<result.nArrDate.length;i++) {
            result.nArrDate[i] = DataConverter.bytesToInt(vec, tempinc);
            tempinc = tempinc + 4;
        }

        return result;
    }
}
