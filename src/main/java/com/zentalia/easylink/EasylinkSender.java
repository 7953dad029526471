/*
 * Encodes a byte payload into the destination addresses of small UDP multicast datagrams and paces
 * their sending. sendWithMulticast walks the payload and puts bytes into IPv4 239.x.x.x and FF02::
 * IPv6 addresses. runSendLoop repeats that in timed cycles until the step count or the timeout is
 * spent and reports progress to an OnLinkingListener. running, elapsedMillis and the timing fields
 * are shared between that loop and stop(), which another thread may call to end it. startEasylink
 * checks that Wi-Fi is enabled and passes the password to EZLink.a.
 */
package com.zentalia.easylink;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.wiimu.util.EZLink;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;

public class EasylinkSender {
	final static boolean DEBUG = true;
	final static String UDP_TAG = "UDP_LINK_HANDLER";
	// 这里的UDP_PORT是指本机发送广播使用的端口（源端口）
	final static int UDP_PORT = 22349;

	final static int MCAST_FIRST_OCTET = 239;

	final static int MAX_SEND_COUNT = 120;

	final static String MDNS_GROUP_ADDRESS = "224.0.0.251";
	final static int MDNS_PORT = 5353;

	public final static int DEFAULT_TIMEOUT_MS = 60000;

	/**
	 * The first five cycles (steps 0 to 4) sleep 200 ms and later ones 400 ms.
	 */
	private static final int SWITCH_STEP = 5;

	final static int ADDRESS_OCTETS = 4;

	final static int IPV6_BYTES = 16;

	/**
	 * These alternate with the packet index: even indexes carry 0xAA and odd ones 0x55, in the
	 * address byte after the tag.
	 */
	final static int PATTERN_LOW = 0x55;
	final static int PATTERN_HIGH = 0xaa;

	OnLinkingListener listener;
	private boolean running = true;
	private int elapsedMillis;
	private int cycleMillis = 400;
	private int sendMillis = 50;
	private final int defaultStepCount = 8;
	private int stepCount = defaultStepCount;
	private int cycleStep = 0;
	private int timeoutMillis = DEFAULT_TIMEOUT_MS;
	private final int retryCount = 2;
	private String password;
	private Context context;

	/**
	 * Computes a ones'-complement 16-bit sum: carries above bit 15 are folded back in, then the
	 * sum is inverted. Bytes add as signed values, so 0xFF counts as -1. Example: bytes 1 and 2
	 * sum to 3, and ~3 masked to 16 bits gives 65532.
	 */
	private static int computeChecksum(byte[] data, int dataLength) {
		long sum = 0;
		for (int index = 0; index < dataLength; index++) {
			sum += data[index];
		}
		while ((sum >> 16) > 0) {
			sum = (sum & 0xFFFF) + (sum >> 16);
		}
		sum = ~sum;

		Log.i(UDP_TAG, "~sum = " + sum);

		return UnsignedUtils.shortToUnsignedInt((short) sum);
	}

	/**
	 * Joins the first four values as a decimal dotted quad, for example {239, 0, 170, 65} gives
	 * 239.0.170.65.
	 */
	private static String formatIpv4(int[] segments) {
		String ip = "";
		for (int i = 0; i < ADDRESS_OCTETS; i++) {
			String portion = segments[i] + "";
			if (i < ADDRESS_OCTETS-1) {
				portion += ".";
			}
			ip += portion;
		}
		return ip;
	}

	/**
	 * Each call opens a new socket bound to source port 22349 and closes it after one send. A busy
	 * port or an unresolvable host reaches the listener as onSendFailure, while a failed send is
	 * only logged.
	 */
	private void sendToHost(String host, byte[] data, int dataLength) {
		Log.v("PASSWORD", "getIP=" + host);

		try {
			InetAddress sourceHost = Inet4Address.getLocalHost();
			DatagramSocket socket = new DatagramSocket(UDP_PORT);
			socket.setReuseAddress(true);

			// Only the first dataLength bytes go out, and sendWithMulticast passes 2, so the
			// payload travels in the address. An array shorter than that makes this constructor
			// throw, which is reported as onSendFailure.
			DatagramPacket datagramPacket = new DatagramPacket(data,
					dataLength);
			datagramPacket.setAddress(InetAddress.getByName(host));
			try {
				socket.send(datagramPacket);
				socket.close();
			} catch (Exception err) {
				Log.e(UDP_TAG, "search err: " + err.getMessage());
				err.printStackTrace();
				try {
					socket.close();
				} catch (Exception err2) {
					err2.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onSendFailure(e);
			}
		}
	}

	/**
	 * Resets the counters and forces sendMillis to 35, so an earlier setSendMillis has no effect
	 * on this loop.
	 */
	private void runSendLoop(byte[] pwd) {
		running = true;
		elapsedMillis = 0;
		cycleStep = 0;
		sendMillis = 35;

		if (listener != null) {
			listener.onStart();
			listener.onSending(elapsedMillis, getTimeoutMillis());
		}

		int dataLength = pwd.length;

		while (running) {

			Log.v(UDP_TAG, "CycleStep is " + cycleStep + " ,"
					+ "cycleMillis:" + getCycleMillis() + " ,"
					+ "sendMillis:" + getSendMillis() + " , "
					+ "duration=" + elapsedMillis);

			// elapsedMillis is a budget, not wall time: a send step adds dataLength times
			// sendMillis and an idle step adds one cycle. With 10 bytes each step adds 350, so
			// after 172 steps it reaches 60200 and the next check times out, before the 200 steps
			// EasylinkManager sets.
			if (elapsedMillis >= getTimeoutMillis()) {
				// Listeners see onStop first, then onTimeout.
				stop();
				notifyTimeout();
				break;
			}

			if (cycleStep >= getStepCount()) {
				// 发送步数已用完，只等待一个周期
				elapsedMillis += getCycleMillis();
			} else {
				sendWithMulticast(pwd, dataLength);
				elapsedMillis += dataLength * getSendMillis();
				// The cycle length is chosen after the send, so step 0 already sleeps 200 ms, and
				// from step 5 on each step sleeps 400 ms.
				setCycleMillis(cycleStep < SWITCH_STEP ? 200 : 400);
			}
			if (null != listener && running) {
				listener.onSending(elapsedMillis, getTimeoutMillis());
			}
			// An interrupt only cuts the sleep short; the loop goes on until running is false or
			// the budget is spent.
			try {
				Thread.sleep(getCycleMillis());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cycleStep++;

		}// end while
	}

	/**
	 * Builds FF02:: followed by bytes 12 to 15 as two hex groups, so all-zero bytes give
	 * FF02::0000:0000.
	 */
	private static String formatIpv6Multicast(int[] segments) {
		String ip = "FF02::";
		ip += toHexByte(segments[IPV6_BYTES-4]);
		ip += toHexByte(segments[IPV6_BYTES-3]);
		ip += ":";
		ip += toHexByte(segments[IPV6_BYTES-2]);
		ip += toHexByte(segments[IPV6_BYTES-1]);
		return ip;
	}

	private void sendToHostOnce(String host, byte[] datagram, int size) {
		Log.v("PASSWORD6", "getIP=" + host);

		DatagramSocket socket;
		try {
			socket = new DatagramSocket(UDP_PORT);
			socket.setReuseAddress(true);

			DatagramPacket datagramPacket = new DatagramPacket(datagram, size);
			datagramPacket.setAddress(InetAddress.getByName(host));
			try {
				socket.send(datagramPacket);
				socket.close();
				return;
			} catch (Exception err) {
				Log.e(UDP_TAG, "search err: " + err.getMessage());
			}

		} catch (Exception e) {
			if (listener != null) {
				listener.onSendFailure(e);
			}
			return;
		}
		try {
			socket.close();
		} catch (Exception err) {

		}
	}

	private void sendWithMulticast(byte[] pwd, int dataLength) {
		Log.i("min", "send_with_mcast");
		int[] fullIpv4 = new int[ADDRESS_OCTETS];
		int[] fullIpv6 = new int[IPV6_BYTES];
		for (int octet = 0; octet < ADDRESS_OCTETS; octet++) {
			fullIpv4[octet] = octet == 0 ? MCAST_FIRST_OCTET : 0;
		}

		for (int octet = 0; octet < IPV6_BYTES; octet++) {
			if (octet == 0) {
				fullIpv6[octet] = 0xFF;
			} else if (octet == 1) {
				fullIpv6[octet] = 2;
			} else {
				fullIpv6[octet] = 0;
			}
		}

		String multiHost = formatIpv4(fullIpv4);
		sendToHost(multiHost, pwd, 2);

		String multiIpv6 = formatIpv6Multicast(fullIpv6);
		sendToHostOnce(multiIpv6, pwd, 2);

		// 每个数据字节编码进一个组播地址：IPv4每次一个字节，IPv6每次两个字节
		int index = 0;
		int pattern = 0;
		int tag = 0;
		int id = 0;
		int ipv6Index = 0;
		// Checking running here lets stop() end a pass partway through the payload.
		while (index < dataLength && running) {
			pattern = id % 2 > 0 ? PATTERN_LOW : PATTERN_HIGH;
			// The 7-bit tag counts packets and wraps after 128, so a payload longer than 128 bytes
			// reuses tags.
			tag = id & 0x7F;
			fullIpv4[1] = Math.abs(tag);

			fullIpv4[2] = Math.abs(pattern);

			// Example: packet 0 carrying byte 0x41 goes to 239.0.170.65.
			byte ipv4Byte = pwd[index++];

			// Negative Java bytes map to 128 to 255 so the octet stays in range.
			if (ipv4Byte < 0) {
				fullIpv4[3] = UnsignedUtils.toUnsignedInt(ipv4Byte);
			} else {
				fullIpv4[3] = ipv4Byte;
			}

			formatIpv4(fullIpv4);

			sendToHost(formatIpv4(fullIpv4), pwd, 2);
			try {
				Thread.sleep(getSendMillis());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// send multicast
			if (ipv6Index < dataLength) {
				// Byte 12 holds the tag in the IPv6 address.
				fullIpv6[12] = Math.abs(tag);
				fullIpv6[13] = Math.abs(pattern);

				// Because each IPv6 packet takes two bytes, IPv6 finishes after ceil(n/2) packets
				// while IPv4 carries on for all n.
				byte ipv6Byte = pwd[ipv6Index++];
				if (ipv6Byte < 0) {
					fullIpv6[14] = UnsignedUtils.toUnsignedInt(ipv6Byte);
				} else {
					fullIpv6[14] = ipv6Byte;
				}

				if (ipv6Index < dataLength) {
					byte ipv6SecondByte = pwd[ipv6Index++];
					if (ipv6SecondByte < 0) {
						fullIpv6[15] = UnsignedUtils.toUnsignedInt(ipv6SecondByte);
					} else {
						fullIpv6[15] = ipv6SecondByte;
					}
					// Bit 7 of the tag byte marks an address that holds two data bytes. Example:
					// packet 0 with bytes 0x41 and 0x42 goes to FF02::80aa:4142.
					fullIpv6[12] |= 0x80;
				} else {
					// An odd-length payload ends with one byte and a zero pad, with tag bit 7
					// clear.
					fullIpv6[15] = 0;
				}

				sendToHostOnce(formatIpv6Multicast(fullIpv6), pwd, 2);

				try {
					Thread.sleep(getSendMillis());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			id++;
		}
	}

	/**
	 * Works like formatIpv4 but with unpadded hex octets, for example {239, 0, 170, 65} gives
	 * ef.0.aa.41.
	 */
	private static String formatHexAddress(int[] segments) {
		String ip = "";
		for (int i = 0; i < ADDRESS_OCTETS; i++) {
			String portion = Integer.toHexString(segments[i]);
			if (i < ADDRESS_OCTETS-1) {
				portion += ".";
			}
			ip += portion;
		}
		return ip;
	}

	/**
	 * Pads 0 to 15 to two digits so each IPv6 group stays four characters, for example 10 gives
	 * 0a.
	 */
	private static String toHexByte(int i) {
		if (i == 0) {
			return "00";
		} else if (i <= 0x0F) {
			return "0" + Integer.toHexString(i);
		} else {
			return Integer.toHexString(i);
		}
	}

	/**
	 * 发送超时通知到监听器
	 */
	private void notifyTimeout() {
		if (listener != null) {
			listener.onTimeout();
		}
	}

	/**
	 * @return the cycleMillis
	 */
	public int getCycleMillis() {
		return cycleMillis;
	}

	/**
	 * @param cycleMillis
	 *            the cycleMillis to set
	 */
	public void setCycleMillis(int cycleMillis) {
		this.cycleMillis = cycleMillis;
	}

	/**
	 * Starts the easylink process.
	 * 
	 * @param password
	 *            - password for the new Wi-Fi network.
	 */
	public void startEasylink(Context context, String password) {
		this.context = context;
		this.password = password;
		WifiManager wfman = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		// Any state other than enabled, including enabling, throws IllegalArgumentException
		// instead of sending.
		if (wfman.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			// Get connection info so that the SSID can be fetched.
			WifiInfo wfinfo = wfman.getConnectionInfo();
			wfinfo.getIpAddress();
			String ssid = wfinfo.getSSID();

			// Strips one leading and one trailing double quote from the SSID as WifiInfo reports
			// it.
			StringBuffer sb = new StringBuffer(ssid);
			if (sb.charAt(0) == '\"') {
				sb.deleteCharAt(0);
			}
			if (sb.charAt(sb.length() - 1) == '\"') {
				sb.deleteCharAt(sb.length() - 1);
			}

			EZLink.a(context, password);
		} else {
			// invalid network
			throw new IllegalArgumentException("wfman.getWifiState()!=WifiManager.WIFI_STATE_ENABLED");
		}
	}

	public void release() {

	}

	/**
	 * 设置easylink发送状态、信息监听器
	 * 
	 * @param listener
	 */
	public void setListener(OnLinkingListener listener) {
		this.listener = listener;
	}

	/**
	 * 获取easylink发送时间
	 */
	public int getElapsedMillis() {
		return elapsedMillis;
	}

	/**
	 * @param stepCount
	 *            the stepCount to set
	 */
	public void setStepCount(int stepCount) {
		if (stepCount < defaultStepCount) {
			this.stepCount = defaultStepCount;
		} else {
			this.stepCount = stepCount;
		}
	}

	/**
	 * @return the stepCount
	 */
	public int getStepCount() {
		return stepCount;
	}

	/**
	 * 设置easylink发送时长（毫秒），超时则停止发送并通知监听器
	 * 
	 * @param timeoutMillis
	 */
	public void setTimeoutMillis(int timeoutMillis) {
		// A value of zero or less falls back to 60000.
		this.timeoutMillis = timeoutMillis <= 0 ? DEFAULT_TIMEOUT_MS
				: timeoutMillis;
	}

	/**
	 * Gets the total amount of time the easylink sender will spend transmitting
	 * before time out.
	 * 
	 * @return Timeout in milliseconds.
	 */
	public int getTimeoutMillis() {
		return timeoutMillis;
	}

	public void setSendMillis(int sendMillis) {
		this.sendMillis = sendMillis;
	}

	public int getSendMillis() {
		return sendMillis;
	}

	/**
	 * 判断easylink状态
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * 停止easylink
	 */
	public void stop() {
		// Also zeroes elapsedMillis, so isRunning and getElapsedMillis return false and 0 after a
		// stop or timeout.
		running = false;
		elapsedMillis = 0;
		if (listener != null) {
			listener.onStop();
		}
	}

}
