/*
 * Masks signed Java values into unsigned ranges: byte -1 becomes 255, short -4 becomes 65532, int
 * -1 becomes 4294967295.
 */
package com.zentalia.easylink;

public class UnsignedUtils {
	public static int toUnsignedInt(byte b) {
		return b & 0xff;
	}

	public static int shortToUnsignedInt(short b) {
		return b & 0xffff;
	}

	public static long intToUnsignedLong(int i) {
		return i & 0xFFFFFFFFL;
	}

	public static int byteToUnsignedInt(byte b) {
		return b & 0xFF;
	}

	public static long intToLong(int i) {
		return i & 0xFFFFFFFFL;
	}
}
