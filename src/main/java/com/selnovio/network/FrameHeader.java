/*
 * Builds and reads a fixed 32-byte frame header: 16 hash bytes, 8 application-flag bytes, then
 * 4-byte body length and 4-byte data type, converted by DataConverter. Every reader checks that
 * the array is at least TOTAL_LENGTH long and throws IllegalArgumentException otherwise. toBytes
 * draws its buffer from a shared pool, and poolData returns buffers so that later headers can
 * reuse them.
 */
package com.selnovio.network;

import com.selnovio.common.BufferPool;
import com.selnovio.common.DataConverter;

/**
 * Header layout:
 * [0-15] Hash code.
 * [16-23] Application flag.
 * [24-27] Body length.
 * [28-31] Data type.
 *
 */
public final class FrameHeader {
    public static final int HASH_BEGIN_INDEX =  0;
    public static final int HASH_BYTE_LENGTH = 16;
    public static final int APPFLAG_BEGIN_INDEX = 16;
    public static final int APPFLAG_BYTE_LENGTH = 8;
    public static final int BODYLENGTH_BEGIN_INDEX = 24;
    public static final int BODYLENGTH_BYTE_LENGTH = 4;
    public static final int DATATYPE_BEGIN_INDEX = 28;
    public static final int DATATYPE_BYTE_LENGTH = 4;

    /**
     * 16 + 8 + 4 + 4 = 32 bytes.
     */
    public static final int TOTAL_LENGTH = HASH_BYTE_LENGTH + APPFLAG_BYTE_LENGTH + BODYLENGTH_BYTE_LENGTH + DATATYPE_BYTE_LENGTH;

    private static final int MAX_BUFFER_COUNT = 100;
    /**
     * Keyed by array length, so toBytes can only reuse arrays of exactly TOTAL_LENGTH that were
     * handed back through poolData.
     */
    private static BufferPool<byte[]> dataPool = new BufferPool<byte[]>(MAX_BUFFER_COUNT);

    public static void poolData(byte[] data){
        if(data == null) return;
        dataPool.pool(data.length,data);
    }

    public static boolean sameApplicationFlag(byte[] headerData, byte[] appFlag){
        if(headerData == null) throw new IllegalArgumentException("headerData can not be null");
        if(headerData.length < TOTAL_LENGTH) throw new IllegalArgumentException("headerData must be " + TOTAL_LENGTH + " bytes");
        if(appFlag == null) return false;
        // A zero first flag byte counts as no flag and never matches.
        if(headerData[APPFLAG_BEGIN_INDEX] == 0) return false;

        // Only min(appFlag.length, 8) bytes are compared, so the five-byte APP_FLAG checks offsets
        // 16-20 and ignores 21-23. An empty appFlag matches any header whose first flag byte is
        // non-zero.
        int len = Math.min(appFlag.length,APPFLAG_BYTE_LENGTH);

        for(int i = 0; i < len; i++)
            if(headerData[i + APPFLAG_BEGIN_INDEX] != appFlag[i])
                return false;

        return true;
    }

    public static int getDataLength(byte[] headerData){
        if(headerData == null) throw new IllegalArgumentException("headerData can not be null");
        if(headerData.length < TOTAL_LENGTH) throw new IllegalArgumentException("headerData must be " + TOTAL_LENGTH + " bytes");

        return DataConverter.bytesToInt(headerData,BODYLENGTH_BEGIN_INDEX);
    }

    public static int getType(byte[] headerData){
        if(headerData == null) throw new IllegalArgumentException("headerData can not be null");
        if(headerData.length < TOTAL_LENGTH) throw new IllegalArgumentException("headerData must be " + TOTAL_LENGTH + " bytes");

        return DataConverter.bytesToInt(headerData,DATATYPE_BEGIN_INDEX);
    }

    public static boolean sameHash(byte[] headerData, byte[] hash){
        if(headerData == null) throw new IllegalArgumentException("headerData can not be null");
        if(headerData.length < TOTAL_LENGTH) throw new IllegalArgumentException("headerData must be " + TOTAL_LENGTH + " bytes");
        if(hash == null) return false;
        // Requires exactly 16 bytes; any other length fails instead of comparing a prefix.
        if(hash.length != HASH_BYTE_LENGTH) return false;

        for(int i = 0; i < HASH_BYTE_LENGTH; i++)
            if(headerData[i + HASH_BEGIN_INDEX] != hash[i])
                return false;

        return true;
    }

    public static byte[] getHash(byte[] headerData, byte[] hash){
        if(headerData == null) throw new IllegalArgumentException("headerData can not be null");
        if(headerData.length < TOTAL_LENGTH) throw new IllegalArgumentException("headerData must be " + TOTAL_LENGTH + " bytes");
        // Copies into the caller's array and returns it. A null or wrongly sized array returns
        // null, and nothing is copied.
        if(hash == null) return null;
        if(hash.length != HASH_BYTE_LENGTH) return null;

        System.arraycopy(headerData, HASH_BEGIN_INDEX, hash, 0, HASH_BYTE_LENGTH);

        return hash;
    }

    public static byte[] toBytes(byte[] applicationFlag, int bodyDataLength, int dataType, byte[] hash){
		// A reused buffer keeps its earlier contents wherever the hash and flag steps below write
		// nothing, while a newly allocated one starts zeroed.
		byte[] buffer = dataPool.get(TOTAL_LENGTH);
		if(buffer == null)
			buffer = new byte[TOTAL_LENGTH];

        // Set hash.
        if(hash != null && hash.length == HASH_BYTE_LENGTH)
            System.arraycopy(hash, 0, buffer, HASH_BEGIN_INDEX, HASH_BYTE_LENGTH);

        // set application flag,
        if(applicationFlag != null){
            // Flags longer than 8 bytes are truncated, and shorter ones write only their own
            // length.
            int len = Math.min(applicationFlag.length, APPFLAG_BYTE_LENGTH);
            for(int i = 0; i < len;i++)
                buffer[i + APPFLAG_BEGIN_INDEX] = applicationFlag[i];
        }

        // set body length.
        DataConverter.intToBytes(buffer, BODYLENGTH_BEGIN_INDEX, bodyDataLength);

        // set data type.
        DataConverter.intToBytes(buffer,DATATYPE_BEGIN_INDEX, dataType);

        return buffer;
    }
}
