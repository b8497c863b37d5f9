/*
 * Static conversions between primitive values and byte arrays, plus text forms for IPs, MACs, hex,
 * UTF-16, BCD, C# tick timestamps, a two-byte fixed-point float and MD5. Numeric writers and
 * readers put the low byte at the offset unless dataWithReversedOrder asks for the high byte
 * first. A value written with one flag reads back only with the same flag. Readers throw
 * IllegalArgumentException when fewer bytes remain than the type needs. The only shared state is
 * the cached MD5 digest, guarded by the class lock.
 */
package com.selnovio.common;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.MessageDigest;
import java.util.Date;

public final class DataConverter {
    /** Little-endian UTF-16 without a byte order mark, the order unicodeBytesToString reads. */
    private static final String UNICODE = "UTF-16LE";
    /**
     * Created on first use by getMD5Hash and reused by every later call.
     */
    private static MessageDigest md5test;
    private DataConverter() {
    }

    //C# 时间戳从0001.1.1 00:00:00 开始计算
    //C#中获取时间戳的方法 "DateTime.Now.Ticks", 1 tick =100纳秒; 此值为1970.1.1 对应的tick数
    private static final long TICKS_AT_EPOCH = 621355968000000000L;

    /**
     * Reads the hex digits of the value as decimal: 0x25 (37) gives "25", which gives 25. A nibble
     * above 9, such as 0x1A, makes parseInt throw NumberFormatException.
     */
    public static int bcdToByte(int bcdData) {
        int t = Integer.parseInt(Integer.toHexString(bcdData));
        return t;

    }

    /**
     * The inverse of bcdToByte: 25 gives "25", which parsed as hex gives 37 (0x25).
     */
    public static int byteToBCD(int dByte) {
        int t = Integer.parseInt(Integer.toString(dByte), 16);

        return t;
    }

    /**
     * Subtracting the epoch offset and dividing by 10000 turns 100 ns ticks into Unix
     * milliseconds. TICKS_AT_EPOCH + 10000 gives 1 ms after 1970; sub-millisecond ticks are
     * truncated.
     */
    public static Date cSharpTimeTickToDate(long cTicks) {
        return new Date((cTicks - TICKS_AT_EPOCH) / 10000);
    }


    public static long dateToCSharpTimeTick(Date date) {
        return date.getTime() * 10000 + TICKS_AT_EPOCH;
    }

    /**
     * The digest is shared, so the lock keeps one caller's reset, update and digest from
     * interleaving with another's. The result is 16 bytes, or null if MD5 is unavailable.
     */
    public static byte[] getMD5Hash(byte[] data, int off, int len) {
        synchronized (DataConverter.class) {
            if (md5test == null) {
                try {
                    md5test = MessageDigest.getInstance("MD5");
                } catch (Throwable t) {
                    t.printStackTrace();
                    return null;
                }
            }
            md5test.reset();
            md5test.update(data, off, len);
            byte[] result = md5test.digest();
            return result;
        }
    }


    /**
     * Needs at least 4 bytes; & 0xFF prints each as 0..255 instead of a negative number.
     */
    public static String bytesToIP(byte[] ip) {
        return String.format("%d.%d.%d.%d", ip[0] & 0xFF, ip[1] & 0xFF, ip[2] & 0xFF, ip[3] & 0xFF);
    }

    public static byte[] stringToMACBytes(String mac) {
        // The -1 limit keeps trailing empty parts, so "AA-BB-CC-DD-EE-" yields six parts. The
        // empty last part then fails parseInt and returns null.
        String[] vals = mac.split("-", -1);
        if (vals == null)
            return null;
        if (vals.length != 6)
            return null;

        byte[] macbs = new byte[6];
        try {
            for (int i = 0; i < vals.length; i++) {
                macbs[i] = (byte) Integer.parseInt(vals[i], 16);
            }
        }catch(Throwable t){
            return null;
        }

        return macbs;
    }



    public static String bytesToMAC(byte[] mac) {
        // Uppercase two-digit hex joined by hyphens, the same form stringToMACBytes parses.
        return String.format("%02X-%02X-%02X-%02X-%02X-%02X", mac[0] & 0xFF, mac[1] & 0xFF, mac[2] & 0xFF, mac[3] & 0xFF, mac[4] & 0xFF, mac[5] & 0xFF);
    }


    public static byte[] stringToIPBytes(String ip) {
        String[] vals = ip.split("\\.", -1);
        if (vals == null)
            return null;
        if (vals.length != 4)
            return null;

        byte[] ipbs = new byte[4];
        try {
            for (int i = 0; i < vals.length; i++) {
                int v = Integer.parseInt(vals[i], 10);
                if (v < 0 || v > 255)
                    return null;
                ipbs[i] = (byte) v;
            }
        }catch(Throwable t){
            return null;
        }

        return ipbs;
    }


    /**
     * Null gives an empty array. An odd length drops the last character, so "ABC" gives one byte
     * 0xAB. A non-hex pair throws NumberFormatException.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null)
            return new byte[0];

        byte[] hexBytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++) {
            // Short.parseShort of two hex digits yields 0..255, and the cast stores 255 as -1.
            hexBytes[i] = (byte) Short.parseShort(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return hexBytes;
    }


    /**
     * Null and empty both give "", otherwise uppercase pairs such as {-1, 10} giving "FF0A".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            return "";

        if (bytes.length == 0)
            return "";

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            stringBuilder
                    .append(String.format("%02X", DataConverter.sbyteToByte(bytes[i])));
        }
        return stringBuilder.toString();
    }

    /**
     * Widens a signed byte to its unsigned value: -1 gives 255, while 0..127 pass through.
     */
    public static short sbyteToByte(byte b) {
        if (b < 0)
            return (short) (b + 256);
        return (short) b;
    }

    /**
     * Unlike the other readers, this uses ByteBuffer's default big-endian order, so {0x01, 0x02}
     * gives 0x0102 = 258. The view starts at off, and an odd trailing byte is ignored.
     */
    public static short[] bytesToShorts(byte[] bytes, int off) {
        if (bytes == null)
            return null;

        final short[] shorts = new short[(bytes.length - off) / 2];
        ByteBuffer.wrap(bytes, off, bytes.length - off).asShortBuffer().get(shorts);

        return shorts;
    }

    public static int bytesToUShort(byte[] mbs, int off) {
        int i = DataConverter.bytesToShort(mbs, off);
        if (i >= 0) {
            return i;
        } else {
            // A negative short was sign-extended to int, so the mask restores the unsigned 16-bit
            // value: -1 gives 65535.
            return i & 0x000FFFF;
        }
    }

    public static short bytesToShort(byte[] mbs, int off) {
        return bytesToShort(mbs, off, false);
    }

    /**
     * By default mbs[off] is the low byte, so {0x34, 0x12} gives 0x1234. With the flag, mbs[off]
     * is the high byte, giving 0x3412.
     */
    public static short bytesToShort(byte[] mbs, int off, boolean dataWithReversedOrder) {
        short res = 0;
        if (mbs == null || mbs.length - off < 2) {
            throw new IllegalArgumentException("convert byte[] to int exception");
        }

        if (dataWithReversedOrder) {
            for (int i = 1; i >= 0; i--) {
                res = (short) ((res << 8) | (mbs[1 - i + off] & 0xff));
            }
        } else {
            for (int i = 1; i >= 0; i--) {
                res = (short) ((res << 8) | (mbs[off + i] & 0xff));
            }
        }
        return res;
    }

    public static void shortToBytes(byte[] mbs, int off, short i) {
        shortToBytes(mbs, off, i, false);
    }

    /**
     * No bounds check: fewer than 2 bytes from off throws ArrayIndexOutOfBoundsException. The
     * default writes the low byte at off; the flag writes the high byte there.
     */
    public static void shortToBytes(byte[] mbs, int off,
                                    short i, boolean dataWithReversedOrder) {

        if (dataWithReversedOrder) {

            for (int j = 0; j < 2; j++) {
                mbs[1 - j + off] = (byte) (i >>> (j * 8));
            }
        } else {
            for (int j = 0; j < 2; j++) {
                mbs[j + off] = (byte) (i >>> (j * 8));
            }
        }

    }

    public static byte[] shortToBytes(short i) {
        return shortToBytes(i, false);
    }

    /**
     * Builds the low-byte-first form, then flips it in place for the reversed order.
     */
    public static byte[] shortToBytes(short i, boolean dataWithReversedOrder) {
        byte[] mbs = new byte[2];
        for (int j = 0; j < 2; j++) {
            mbs[j] = (byte) (i >>> (j * 8));
        }
        if (dataWithReversedOrder) {
            DataConverter.reverseByteArray(mbs);
        }
        return mbs;

    }

    /**
     * Swaps in place and returns the same array, so callers may ignore the result.
     */
    public static byte[] reverseByteArray(byte[] mbs) {
        if (mbs == null) {
            return null;
        } else {
            int len = mbs.length;
            for (int i = 0; i < len / 2; i++) {
                byte t = mbs[i];
                mbs[i] = mbs[len - i - 1];
                mbs[len - i - 1] = t;
            }

        }
        return mbs;
    }

    public static long bytesToUInt(byte[] mbs, int off) {
        int i = DataConverter.bytesToInt(mbs, off);
        if (i >= 0) {
            return i;
        } else {
            // Adding 2^32 gives the unsigned value: bytes FF FF FF FF read as -1 and become
            // 4294967295.
            return i + 0x100000000L;
        }
    }

    public static int bytesToInt(byte[] mbs, int off) {
        return bytesToInt(mbs, off, false);
    }

    /**
     * By default mbs[off] is the lowest byte, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678. With
     * the flag, mbs[off] is the highest.
     */
    public static int bytesToInt(byte[] mbs, int off, boolean dataWithReversedOrder) {
        int res = 0;
        if (mbs == null || mbs.length - off < 4) {
            throw new IllegalArgumentException("convert byte[] to int exception");
        }

        if (dataWithReversedOrder) {

            for (int i = 3; i >= 0; i--) {
                res = (res << 8) | (mbs[3 - i + off] & 0xff);
            }
        } else {
            for (int i = 3; i >= 0; i--) {
                res = (res << 8) | (mbs[off + i] & 0xff);
            }
        }
        return res;
    }

    public static void intToBytes(byte[] mbs, int off, int i) {
        intToBytes(mbs, off, i, false);

    }

    /**
     * No bounds check. The unsigned shift places bits j*8..j*8+7 in byte j, and the flag mirrors
     * the positions within the four bytes.
     */
    public static void intToBytes(byte[] mbs, int off,
                                  int i, boolean dataWithReversedOrder) {

        if (dataWithReversedOrder) {

            for (int j = 0; j < 4; j++) {
                mbs[3 - j + off] = (byte) (i >>> (j * 8));
            }
        } else {
            for (int j = 0; j < 4; j++) {
                mbs[j + off] = (byte) (i >>> (j * 8));
            }
        }

    }

    public static byte[] intToBytes(int i) {
        return intToBytes(i, false);
    }

    public static byte[] intToBytes(int i, boolean dataWithReversedOrder) {
        byte[] mbs = new byte[4];
        for (int j = 0; j < 4; j++) {
            mbs[j] = (byte) (i >>> (j * 8));
        }
        if (dataWithReversedOrder) {
            reverseByteArray(mbs);
        }
        return mbs;

    }


    /**
     * Empty strings yield null, as does null input, since the thrown exception is caught below.
     * The bytes are little-endian with no byte order mark.
     */
    public static byte[] stringToUnicodeBytes(String str) {

        byte[] ubs = null;
        try {
            byte[] u = str.getBytes(UNICODE);
            if (u.length > 0) {
                ubs = u;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ubs;

    }

    public static String unicodeBytesToString(byte[] bs, int offset, int len) {
        if (bs != null) {
            byte[] copy = new byte[len];
            // Swaps each byte pair so the big-endian char view below reads UTF-16LE: {0x41, 0x00}
            // becomes {0x00, 0x41}, which gives "A". An odd len leaves a final byte that the char
            // view ignores. An offset or len past the array throws here, outside the try.
            for (int i = offset; i + 1 < offset + len; i += 2) {
                copy[i - offset] = bs[i + 1];
                copy[i - offset + 1] = bs[i];
            }
            ByteBuffer bb = ByteBuffer.wrap(copy);
            CharBuffer cb = bb.asCharBuffer();
            char[] chars = new char[cb.capacity()];
            cb.get(chars);

            try {
                return String.valueOf(chars);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same decoding as the overload above, applied to the whole array.
     */
    public static String unicodeBytesToString(byte[] bs) {
        if (bs != null) {
            int len = bs.length;
            byte[] copy = new byte[len];
            for (int i = 0; i + 1 < len; i += 2) {
                copy[i] = bs[i + 1];
                copy[i + 1] = bs[i];
            }
            ByteBuffer bb = ByteBuffer.wrap(copy);
            CharBuffer cb = bb.asCharBuffer();
            char[] chars = new char[cb.capacity()];
            cb.get(chars);
            try {
                return String.valueOf(chars);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Fixed-point form: byte 0 holds the integer part and byte 1 the rounded hundredths. 3.25
     * gives {3, 25}. -3.25 gives {0xFD, 25}. -0.5 has integer part 0, so byte 0 becomes 0x80 and
     * byte 1 holds -50. For twoByteToFloat to read a value back, the integer part must lie in
     * -127..127.
     */
    public static byte[] floatToTwoByte(float fs) {
        int minus = 0;
        byte[] bytes = new byte[2];

        if (0 == fs) {
            bytes[0] = 0;
            bytes[1] = 0;
        } else if (0 > fs) {
            int i = (int) fs;
            bytes[0] = (byte) (i & 0xFF);
            if (bytes[0] != 0) {
                minus = Math.round((i - fs) * 100);
                bytes[1] = (byte) (minus & 0xFF);
            } else {
                bytes[0] |= 0x80;
                minus = Math.round((fs - i) * 100);
                bytes[1] = (byte) (minus & 0xFF);
            }
        } else {
            int i = (int) fs;
            float smallValue = fs - i;
            bytes[0] = (byte) (i);
            bytes[1] = (byte) Math.round((smallValue) * 100);
        }
        return bytes;
    }

    public static void floatToTwoByte(byte[] bytes, int off, float fs) {
        int minus = 0;
        // Writes nothing when fewer than 2 bytes remain after off; otherwise uses the same
        // encoding as the array-returning overload.
        if (2 > (bytes.length - off)) {
            return;
        }

        if (0 == fs) {
            bytes[off] = 0;
            bytes[off + 1] = 0;
        } else if (0 > fs) {
            int i = (int) fs;
            bytes[off] = (byte) (i & 0xFF);
            if (bytes[off] != 0) {
                minus = Math.round((i - fs) * 100);
                bytes[off + 1] = (byte) (minus & 0xFF);
            } else {
                bytes[off] |= 0x80;
                minus = Math.round((fs - i) * 100);
                bytes[off + 1] = (byte) (minus & 0xFF);
            }
        } else {
            int i = (int) fs;
            float smallValue = fs - i;
            bytes[off] = (byte)(i);
            bytes[off + 1] = (byte) Math.round((smallValue) * 100);
        }

    }

    /**
     * Inverse of floatToTwoByte. {0xFD, 25} gives -(3 + 0.25) = -3.25, {0x80, -50} gives -0.5, and
     * {3, 25} gives 3.25.
     */
    public static float twoByteToFloat(byte m, byte n) {
        float s = 0;
        //非负数: m + n/100
        if ((m & 0x80) == 0) {

            s = (n) / (float) 100;
            s += m;
        } else if (-128 == m) {
            //整数部分为0的负数
            s = (n) / (float) 100;
        } else {
            //整数部分不为0的负数
            s = (n) / 100.f;
            s = -(-m + s);
        }

        return s;
    }


    public static void doubleToBytes(byte[] mbs, int off, double d) {
        doubleToBytes(mbs, off, d, false);
    }

    /**
     * Writes the IEEE 754 bits of d. The byte cast keeps only the low 8 bits of each shifted
     * value, so the sign extension from the int-literal masks and the arithmetic shifts does not
     * change any byte. The default puts the low byte at off; the flag puts the high byte there.
     */
    public static void doubleToBytes(byte[] mbs, int off, double d, boolean dataWithReversedOrder) {
        if (dataWithReversedOrder) {
            long lval = Double.doubleToLongBits(d);
            mbs[off + 7] = (byte) (lval & 0x00000000000000ff);
            mbs[off + 6] = (byte) ((lval & 0x000000000000ff00) >> 8);
            mbs[off + 5] = (byte) ((lval & 0x0000000000ff0000) >> 16);
            mbs[off + 4] = (byte) ((lval & 0x00000000ff000000) >> 24);
            mbs[off + 3] = (byte) ((lval & 0x000000ff00000000L) >> 32);
            mbs[off + 2] = (byte) ((lval & 0x0000ff0000000000L) >> 40);
            mbs[off + 1] = (byte) ((lval & 0x00ff000000000000L) >> 48);
            mbs[off] = (byte) ((lval & 0xff00000000000000L) >> 56);
        } else {
            long lval = Double.doubleToLongBits(d);
            mbs[off] = (byte) (lval & 0x00000000000000ff);
            mbs[off + 1] = (byte) ((lval & 0x000000000000ff00) >> 8);
            mbs[off + 2] = (byte) ((lval & 0x0000000000ff0000) >> 16);
            mbs[off + 3] = (byte) ((lval & 0x00000000ff000000) >> 24);
            mbs[off + 4] = (byte) ((lval & 0x000000ff00000000L) >> 32);
            mbs[off + 5] = (byte) ((lval & 0x0000ff0000000000L) >> 40);
            mbs[off + 6] = (byte) ((lval & 0x00ff000000000000L) >> 48);
            mbs[off + 7] = (byte) ((lval & 0xff00000000000000L) >> 56);
        }
    }

    public static byte[] doubleToBytes(double d) {
        return doubleToBytes(d, false);
    }

    /**
     * Builds the low-byte-first form, then reverses it in place when the flag is set.
     */
    public static byte[] doubleToBytes(double d, boolean dataWithReversedOrder) {
        byte[] mbs = new byte[8];
        long lval = Double.doubleToLongBits(d);
        mbs[0] = (byte) (lval & 0x00000000000000ff);
        mbs[1] = (byte) ((lval & 0x000000000000ff00) >> 8);
        mbs[2] = (byte) ((lval & 0x0000000000ff0000) >> 16);
        mbs[3] = (byte) ((lval & 0x00000000ff000000) >> 24);
        mbs[4] = (byte) ((lval & 0x000000ff00000000L) >> 32);
        mbs[5] = (byte) ((lval & 0x0000ff0000000000L) >> 40);
        mbs[6] = (byte) ((lval & 0x00ff000000000000L) >> 48);
        mbs[7] = (byte) ((lval & 0xff00000000000000L) >> 56);
        if (dataWithReversedOrder) {
            reverseByteArray(mbs);
        }
        return mbs;
    }

    public static double bytesToDouble(byte[] mbs, int off) {
        return bytesToDouble(mbs, off, false);
    }

    /**
     * Byte j supplies bits 8j..8j+7 by default; with the flag, byte 7-j does. Reading with the
     * same flag used by doubleToBytes restores the exact bits.
     */
    public static double bytesToDouble(byte[] mbs, int off, boolean dataWithReversedOrder) {
        double res = 0;
        if (mbs == null || mbs.length - off < 8) {
            throw new IllegalArgumentException("convert byte[] to double exception");
        }
        long l = 0;
        if (dataWithReversedOrder) {

            for (int i = 0, j = 7; i < 64; i += 8, j--) {
                l |= ((long) (mbs[j + off] & 0xff)) << i;
            }
        } else {
            for (int i = 0, j = 0; i < 64; i += 8, j++) {
                l |= ((long) (mbs[j + off] & 0xff)) << i;
            }
        }

        res = Double.longBitsToDouble(l);
        return res;
    }

    public static void floatToBytes(byte[] mbs, int off, float f) {
        floatToBytes(mbs, off, f, false);
    }

    /**
     * Float.floatToIntBits gives the IEEE 754 single-precision bits. The default writes the low
     * byte first, and the flag writes the high byte first.
     */
    public static void floatToBytes(byte[] mbs, int off, float f, boolean dataWithReversedOrder) {

        if (dataWithReversedOrder) {
            long lval = Float.floatToIntBits(f);
            mbs[off + 3] = (byte) (lval & 0x000000ff);
            mbs[off + 2] = (byte) ((lval & 0x0000ff00) >> 8);
            mbs[off + 1] = (byte) ((lval & 0x00ff0000) >> 16);
            mbs[off] = (byte) ((lval & 0xff000000L) >> 24);
        } else {
            long lval = Float.floatToIntBits(f);
            mbs[off] = (byte) (lval & 0x000000ff);
            mbs[off + 1] = (byte) ((lval & 0x0000ff00) >> 8);
            mbs[off + 2] = (byte) ((lval & 0x00ff0000) >> 16);
            mbs[off + 3] = (byte) ((lval & 0xff000000L) >> 24);
        }
    }

    public static byte[] floatToBytes(float f) {
        return floatToBytes(f, false);
    }

    public static byte[] floatToBytes(float f, boolean dataWithReversedOrder) {

        byte[] mbs = new byte[4];
        long lval = Float.floatToIntBits(f);
        mbs[0] = (byte) (lval & 0x000000ff);
        mbs[1] = (byte) ((lval & 0x0000ff00) >> 8);
        mbs[2] = (byte) ((lval & 0x00ff0000) >> 16);
        mbs[3] = (byte) ((lval & 0xff000000L) >> 24);
        if (dataWithReversedOrder) {
            reverseByteArray(mbs);
        }
        return mbs;

    }

    public static float bytesToFloat(byte[] mbs, int off) {
        return bytesToFloat(mbs, off, false);
    }

    /**
     * The compound |= narrows each long term back to int, keeping the 32 bits that intBitsToFloat
     * turns back into the float written by floatToBytes with the same flag.
     */
    public static float bytesToFloat(byte[] mbs, int off, boolean dataWithReversedOrder) {
        float res = 0;
        if (mbs == null || mbs.length - off < 4) {
            throw new IllegalArgumentException("convert byte[] to float exception");
        }
        int l = 0;
        if (dataWithReversedOrder) {

            for (int i = 0, j = 3; i < 32; i += 8, j--) {
                l |= (long) (mbs[j + off] & 0xff) << i;
            }
        } else {
            for (int i = 0, j = 0; i < 32; i += 8, j++) {
                l |= (long) (mbs[j + off] & 0xff) << i;
            }
        }
        res = Float.intBitsToFloat(l);
        return res;
    }
}
