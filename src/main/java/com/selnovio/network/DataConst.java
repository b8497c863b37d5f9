/*
 * Shared constants: a five-byte application flag, a packet size cap, buffer sizes, and timeout
 * values ranging from 100 to 30 * 1000.
 */
package com.selnovio.network;

public final class DataConst {

	public static final byte[] APP_FLAG = { 'C', 'X', '1', '8', '0' };// = "CX180";
	/**
	 * Kept 33 below 65536, as the trailing note shows.
	 */
	public static final int MAX_SIZE_OF_PACKET = 65503;// 65536 - 33
	public static final int RECEIVE_BUFFER_SIZE = 1024 * 128;
	public static final int SEND_BUFFER_SIZE = 1024 * 64;
	public static final int NORMAL_TIME_OUT = 8 * 1000;
	public static final int MINI_TIME_OUT = 3 * 1000;
    public static final int SHORT_TIME_OUT = 5 * 1000;
	public static final int LONG_TIME_OUT = 30 * 1000;
	public static final int MINOR_TIME_OUT = 500;
	public static final int NANO_TIME_OUT = 100;
}
