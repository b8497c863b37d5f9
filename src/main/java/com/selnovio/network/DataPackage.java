/*
 * Mutable holder pairing an integer type code with raw payload bytes.
 */
package com.selnovio.network;

public class DataPackage {
	public int type;
	public byte[] data;
}
