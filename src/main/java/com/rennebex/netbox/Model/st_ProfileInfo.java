/*
 * Packs up to 100 st_CoreProfileInfo records behind a four-byte count, for 6404 bytes in all.
 * nCount sits at offset 0, and the 64-byte slots start at offset 4. Writing always emits all 100
 * slots. Loading reads only as many slots as the count, the array and the input length allow.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_ProfileInfo {
    public st_CoreProfileInfo[] ArrInfo= new st_CoreProfileInfo[100];
    public int nCount;

    public st_ProfileInfo() {

    }

    /**
     * 64 times 100 plus 4 gives 6404 bytes.
     */
    public static int size = st_CoreProfileInfo.size*100+4;

    public byte[] getProfileInfoToByte(){
        byte[] b =null;
        try {

            b= new byte[size];

            DataConverter.intToBytes(b,0,this.nCount);

            int tempinc = 4;
            byte[] b_temp;
            // All 100 slots are written whatever nCount says; a null ArrInfo entry is left
            // as 64 zero bytes.
            for (int i = 0; i < 100; i++) {
                if (this.ArrInfo[i] != null) {
                    b_temp = this.ArrInfo[i].getCoreProfileInfoToByte();
                    System.arraycopy(b_temp, 0, b, tempinc, st_CoreProfileInfo.size);
                }
                tempinc = tempinc + st_CoreProfileInfo.size;
            }
        }catch(Exception e){
            b = null;
        }

        return b;
    }

    public static st_ProfileInfo load(byte[] vec){
        st_ProfileInfo result = new st_ProfileInfo();

        result.nCount = DataConverter.bytesToInt(vec,0);

        // For example, with nCount 5 and a 6404-byte input, available is 6400 / 64 = 100 and count
        // is 5. A count of 150 is capped at 100, and a negative count becomes 0 on the next line.
        int available = (vec.length - 4) / st_CoreProfileInfo.size;
        int count = Math.min(result.nCount, Math.min(result.ArrInfo.length, available));
        result.nCount = Math.max(0, count);

        int tempinc = 4;
        for (int i = 0; i <result.nCount; i++) {
            byte[] bTemp = new byte[st_CoreProfileInfo.size];
            System.arraycopy(vec, tempinc, bTemp, 0, st_CoreProfileInfo.size);
            // Slots at and past nCount stay null.
            result.ArrInfo[i] = st_CoreProfileInfo.load(bTemp);
            tempinc = tempinc + st_CoreProfileInfo.size;
        }

        return result;
    }


}
