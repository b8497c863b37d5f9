/*
 * Formats values as text: addUnit appends a unit after a space unless the string is blank, and
 * formatDouble builds a DecimalFormat pattern with the given fraction digits, so precision 2 gives
 * "#0.00" and precision 0 gives "#0".
 */
package com.rennebex.netbox.utils;

import java.text.DecimalFormat;

public abstract class FormatUtil {

	public static String addUnit(String string, String unit) {
		if (StringUtil.isBlank(string)) {
			return "";
		} else {
			return string + " " + unit;
		}
	}

	public static String formatDouble(double value, int precision) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < precision; i++) {
			if (i == 0) {
				stringBuilder.append(".");
			}
			stringBuilder.append("0");
		}

		return new DecimalFormat("#0" + stringBuilder.toString()).format(value);
	}

	public static void main(String[] args) {
		double a = 1000000;

		String b = formatDouble(a, 2);
		System.out.println(b);
	}
}
