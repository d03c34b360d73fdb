/*
 * Appends numbers to a StringBuilder as text: integers, fixed-width decimals padded with a fill
 * character, signed or minus-aligned values, and hours:minutes:seconds. Every fixed-width method
 * ends in appendFixedWithFill, which writes the integer digits one by one, truncates the fraction,
 * and prints OFL or NaN padded to the field width when the value cannot be shown.
 */
package com.calvirio.hifiapps.audio_spa;

public class NumberFormatter {
	static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9' };

	public static void appendInt(StringBuilder sb, int value) {
		if (value == 0) {
			sb.append('0');
		} else {
			if (value < 0) {
				sb.append('-');
				value = -value;
			}
			// Every digit is inserted at this same position, so digits produced lowest first end
			// up in reading order: 123 inserts 3, then 2 before it, then 1.
			int len = sb.length();
			while (value > 0) {
				sb.insert(len, value % 10);
				value = value / 10;
			}
		}
	}

	public static void appendFixed(StringBuilder sb, double value, int int_digits,
			int fract_digits) {
		if (value < 0.0) {
			sb.append('-');
			value = -value;
		}
		appendFixedWithFill(sb, value, int_digits, fract_digits, (char) 0);
	}

	public static void appendFixedNegativeAligned(StringBuilder sb, double value,
			int int_digits, int fract_digits) {
		// Test if value is gong to be negative, append empty space at start of
		// value.
		int start = sb.length();
		// Reserves a sign slot; for negatives the loop below moves the minus to just before the
		// first digit, so -5 with 3 integer and 1 fraction digit gives "  -5.0" rather than "-
		// 5.0".
		sb.append(' ');
		if (value < 0.0) {
			// Align with minus sign at start
			appendFixedPadded(sb, -value, int_digits, fract_digits);
			for (int i = start; i < sb.length(); i++) {
				if (sb.charAt(i + 1) != ' ') {
					sb.setCharAt(i, '-');
					return;
				}
			}
		}
		// Align with whitespace at start
		appendFixedPadded(sb, value, int_digits, fract_digits);
	}

	public static void appendFixedPadded(StringBuilder sb, double value,
			int int_digits, int fract_digits) {
		appendFixedWithFill(sb, value, int_digits, fract_digits, ' ');
	}

	public static void appendFixedWithFill(StringBuilder sb, double value,
			int int_digits, int fract_digits, char fill) {
		// A negative value yields only a blank field of the full width (integer digits, fraction
		// digits and the point); callers write the sign first.
		if (value < 0.0) {
			// Treat in upper layer
			int len = int_digits
					+ fract_digits + ((fract_digits > 0) ? 1 : 0);
			for (int i = 0; i < len; i++) {
				sb.append(fill);
			}
			return;
		}
		// A value of 10^int_digits or more does not fit; NaN fails this comparison and is caught
		// by the next check.
		double limit = Math.pow(10, int_digits);
		if (value >= limit) {
			sb.append("OFL");
			int len = int_digits
					+ fract_digits + ((fract_digits > 0) ? 1 : 0);
			for (int i = 3; i < len; i++) {
				sb.append(' ');
			}
			return;
		}
		if (Double.isNaN(value)) {
			sb.append("NaN");
			int len = int_digits
					+ fract_digits + ((fract_digits > 0) ? 1 : 0);
			for (int i = 3; i < len; i++) {
				sb.append(' ');
			}
			return;
		}
		while (int_digits > 0) {
			int index = (int) ((value / Math.pow(10, --int_digits)) % 10);
			// Leading zeros become fill, but the last integer position always prints a digit: 5
			// with 3 digits gives "  5" with fill ' ' and just "5" with fill 0.
			if ((value < Math.pow(10, int_digits)) && (int_digits > 0)) {
				// leading position: fill, or nothing if no fill char
				if (fill != 0) {
					sb.append(fill);
				}
			} else {
				sb.append(DIGITS[index]);
			}
		}
		if (fract_digits > 0) {
			sb.append('.');
			for (int i = 1; i <= fract_digits; i++) {
				// The fraction is truncated, not rounded: 1.999 with two digits gives 1.99.
				int index = (int) ((value * Math.pow(10, i)) % 10);
				sb.append(DIGITS[index]);
			}
		}
	}

	public static void appendFixedWithSign(StringBuilder sb, double value, int int_digits,
			int fract_digits) {
		char sign;
		if (value < 0.0) {
			sign= '-';
		} else {
			sign= '+';
		}
		sb.append(sign);
		appendFixedPadded(sb, Math.abs(value), int_digits, fract_digits);
	}
	
	
	public static void appendHms(StringBuilder sb, double seconds, int fract_digits) {
		if (seconds < 0) {
			sb.append('-');
			seconds= -seconds;
		}

		// Hours have no width limit; minutes and seconds are zero-filled to two digits, so 3725.5
		// s with one fraction digit gives 1:02:05.5.
		double h= Math.floor(seconds/3600);
		NumberFormatter.appendInt(sb, (int) h);
		sb.append(':');
		
		seconds= seconds-h*3600;
		double m= Math.floor(seconds/60);
		NumberFormatter.appendFixedWithFill(sb, m, 2, 0, '0');
		sb.append(':');
		
		seconds= seconds- m*60;
		NumberFormatter.appendFixedWithFill(sb, seconds, 2, fract_digits, '0');
	}
	
}
