/*
 * Turns a packed IPv4 number into dotted text, low byte first.
 */
package com.android.wiimu.softlink.util;

public class Netgear_IpAddressTranfer {

	/**
	 * 将整数通的形式的ip转换成点分隔的
	 */
	public static String long2ip(long ip) {
		int[] b = new int[4];
		b[0] = (int) ((ip >> 24) & 0xff);
		b[1] = (int) ((ip >> 16) & 0xff);
		b[2] = (int) ((ip >> 8) & 0xff);
		b[3] = (int) (ip & 0xff);
		return Integer.toString(b[3]) + "." + Integer.toString(b[2]) + "."
				+ Integer.toString(b[1]) + "." + Integer.toString(b[0]);
	}
}
