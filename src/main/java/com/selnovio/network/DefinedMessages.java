/*
 * Integer codes for data-correct, data-error and connect messages.
 */
package com.selnovio.network;

public final class DefinedMessages {
	public static final int MSG_DATA_CORRECT = 0;
	public static final int MSG_DATA_ERROR = 1;
	public static final int MSG_CONNECT = 2;
}
