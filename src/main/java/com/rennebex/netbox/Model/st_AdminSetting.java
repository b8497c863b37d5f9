/*
 * Converts admin lock-down settings to and from a 207-byte record. The record holds three one-byte
 * flags, a 200-byte message slot at offset 3 and a four-byte day count at offset 203.
 * getAdminSettingToByte and load must use the same offsets.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_AdminSetting {
        public char bEnable;
        public char bLockDownEnable; ///< Enable the lock down with a warning message
        public char TimeLockEnable;     //Enable the time lock
        public String strMessage;    //< Warning message
        public  int nDaysCount;        ///< Number of days before lock down

        public static int size = 1+1+1+200+4;

        public byte[] getAdminSettingToByte() {
            byte[] b = null;
            try {
                b = new byte[size];
                b[0] = (byte) this.bEnable;
                b[1] = (byte) this.bLockDownEnable;
                b[2] = (byte) this.TimeLockEnable;
                int indextemp = 3;
                if (strMessage != null) {
                    if (this.strMessage.length() != 0) {
                        int len = 200;
                        if (this.strMessage.length() <= 200)
                            len = this.strMessage.length();
                        // The deprecated getBytes keeps only the low byte of each char. A message
                        // over 200 chars is cut to 200, and a shorter one leaves zero padding
                        // behind it.
                        this.strMessage.getBytes(0, len, b, indextemp);
                    }
                }
                indextemp = indextemp + 200;
                DataConverter.intToBytes(b, indextemp, this.nDaysCount);
            }catch(Exception e){
                // Any exception makes the method return null rather than a partial record.
                b = null;
            }

            return b;
        }

    public static st_AdminSetting load(byte[] vec){
        st_AdminSetting result = new st_AdminSetting();
        result.bEnable =(char) vec[0];
        result.bLockDownEnable = (char)vec[1];
        result.TimeLockEnable = (char)vec[2];

        // The whole 200-byte slot is decoded, so the zero padding stays at the end of strMessage.
        result.strMessage = new String(vec,3,200);

        result.nDaysCount = DataConverter.bytesToInt(vec, 203);

        return result;
    }

}
