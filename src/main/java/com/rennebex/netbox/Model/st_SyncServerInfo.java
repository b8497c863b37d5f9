/*
 * Serializes a server name, a server location and six ints into a 124-byte record and parses it
 * back. The names take 50-byte slots at 0 and 50, and the ints follow at 100, 104, ..., 120, each
 * through DataConverter. st_TestsetAllCheckInfo places this record at offset 4 of its own buffer.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public class st_SyncServerInfo {

    public String szServerName;
    public String szServerLocation;

    /**
     * Both methods assume six entries. load fills exactly nArrDate.length ints, and size reserves
     * 24 bytes for them.
     */
    public int[] nArrDate = new int[6];

    public static int size = 50 + 50 + (4 * 6);

    public byte[] getSyncServerInfoToByte() {
        byte[] bybuf = null;

        try {
            bybuf = new byte[size];

            if (this.szServerName != null && this.szServerName.length() != 0) {
                // Names are clamped to 50 chars, each char reduced to its low byte. A 50-char name
                // leaves no zero, and load then keeps the full slot.
                this.szServerName.getBytes(0, this.szServerName.length() > 50 ? 50 : this.szServerName.length(), bybuf, 0);
            }

            if (this.szServerLocation != null && this.szServerLocation.length() != 0) {
                this.szServerLocation.getBytes(0, this.szServerLocation.length() > 50 ? 50 : this.szServerLocation.length(), bybuf, 0 + 50);
            }

            if (this.nArrDate != null) {
                for (int i = 0; i < this.nArrDate.length; i++) {
                    // Entry i lands at 100 + 4i, so entry 5 starts at 120 and ends on the record's
                    // last byte, 123.
                    DataConverter.intToBytes(bybuf, 0 + 50 + 50 + i * 4, this.nArrDate[i]);
                }
            }

        } catch (Exception ex) {
            bybuf = null;
        }

        return bybuf;
    }



    /**
     * Each 50-byte name slot ends at its first zero byte, or at the end of the slot.
     */
    public static st_SyncServerInfo load(byte[] buf) {
        st_SyncServerInfo s = new st_SyncServerInfo();

        s.szServerName = new String(buf, 0, 50);
        if (s.szServerName.indexOf(0) >= 0)
            s.szServerName = s.szServerName.substring(0, s.szServerName.indexOf(0));

        s.szServerLocation = new String(buf, 50, 50);
        if (s.szServerLocation.indexOf(0) >= 0)
            s.szServerLocation = s.szServerLocation.substring(0, s.szServerLocation.indexOf(0));

        int index = 100;
        for (int i = 0; i < s.nArrDate.length; i++) {
            s.nArrDate[i] = DataConverter.bytesToInt(buf, index);
            index += 4;
        }

        return s;
    }
}
