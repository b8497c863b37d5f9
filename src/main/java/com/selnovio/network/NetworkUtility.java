package com.selnovio.network;

import android.text.TextUtils;

public final class NetworkUtility {

	/**
	 * Convert the ip address to IPv4 format.
	 * 
	 * @param ip
	 * @return null if has a error when parse argument.
	 */
	public static String getIPv4Address(String ip) {
		if (ip == null || TextUtils.isEmpty(ip))
			return null;

		String[] ipAddr;
		try {
			// A limit of -1 keeps trailing empty parts, so "1.2.3." gives four parts and fails
			// parsing.
			ipAddr = ip.split("\\.", -1);
		} catch (Throwable err) {
			return null;
		}
		if (ipAddr == null || ipAddr.length != 4)
			return null;

		int iValue;
		String sValue;
		try {
			for (int i = 0; i < 4; i++) {
				iValue = Integer.parseInt(ipAddr[i]);
				if (iValue < 0 || iValue > 255)
					return null;
				sValue = String.valueOf(iValue);
				ipAddr[i] = sValue;
			}
		} catch (Throwable err) {
			return null;
		}

		ip = ipAddr[0] + "." + ipAddr[1] + "." + ipAddr[2] + "." + ipAddr[3];

		return ip;
	}
}
