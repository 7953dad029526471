/*
 * Reads the Wi-Fi gateway from Android's DhcpInfo and formats it as dotted text, low byte first,
 * either through long2ip or inline.
 */
package com.android.wiimu.softlink.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public class SoftlinkUtil {
	public static String getGateWay(Context context) {
		if (context == null) {
			return null;
		}

		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			// The int gateway is sign-extended when widened to long, but long2ip masks each byte,
			// so a last octet of 128 or more still prints correctly.
			return Netgear_IpAddressTranfer.long2ip(wifiManager.getDhcpInfo().gateway);
		}

		return null;
	}

	/**
	 * 获取dhcp信息中的网关地址
	 */
	public static String makeDHCPIP(WifiManager wifimgr) {
		DhcpInfo info;
		info = wifimgr.getDhcpInfo();
		int dhcp = info.gateway;
		// Here & 0xff also clears the sign bits that >> copies in for the top byte.
		return (new StringBuffer())
				.append(dhcp >> 0 & 0xff).append(".")
				.append(dhcp >> 8 & 0xff).append(".")
				.append(dhcp >> 16 & 0xff).append(".")
				.append(dhcp >> 24 & 0xff).toString();
	}
}
