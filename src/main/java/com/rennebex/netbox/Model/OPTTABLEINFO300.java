/*
 * Packs an offset and a 9-byte password buffer into 13 bytes.
 */
package com.rennebex.netbox.Model;

import com.selnovio.common.DataConverter;

public final class OPTTABLEINFO300 {
    public final static int TOTAL_LENGTH = 13;
    public int offset;
    public byte[] szPwd = new byte[9];
    /**
     * The offset fills bytes 0 to 3 and szPwd fills bytes 4 to 12, giving 4 + 9 = 13. This matches
     * TOTAL_LENGTH only while szPwd stays nine bytes long.
     */
    public byte[] toBytes() {
        byte[] byteArray = new byte[TOTAL_LENGTH];
        int currentPos = 0;
        DataConverter.intToBytes(byteArray, currentPos, this.offset);
        currentPos += 4;
        if (this.szPwd != null) {
            System.arraycopy(this.szPwd, 0, byteArray, currentPos, this.szPwd.length);
        }
        currentPos += this.szPwd.length;

        return byteArray;
    }
}
