/*
 * Holds packet type and command code constants and builds outgoing packets: a six-byte header
 * followed by the content bytes.
 */
package com.lp.ble.protocol;

public class PacketCodec {
    public static final int TYPE_11 = 11;
    public static final int TYPE_12 = 12;
    public static final int TYPE_13 = 13;
    public static final int TYPE_14 = 14;

    /**
     * encodePacket writes this value's bytes literally, low byte 0x50 first.
     */
    public static final int HEADER_MAGIC = 0x4c50;

    public static final int CODE_DEVICE_INFO = 0x1001;
    public static final int CODE_1002 = 0x1002;
    public static final int CODE_1003 = 0x1003;
    public static final int CODE_1004 = 0x1004;
    public static final int CODE_1005 = 0x1005;
    public static final int CODE_1006 = 0x1006;
    public static final int CODE_WLAN_LIST = 0x1007;
    public static final int CODE_2001 = 0x2001;
    public static final int CODE_1101 = 0x1101;
    public static final int CODE_1102 = 0x1102;
    public static final int CODE_1103 = 0x1103;
    public static final int CODE_1104 = 0x1104;
    public static final int CODE_F001 = 0xf001;
    public static final int CODE_EXTENDED_RESPONSE = 0x8000;
    public static final int TYPE_0 = 0x00;
    public static final int TYPE_1 = 0x01;
    public static final int TYPE_2 = 0x02;
    public static final int TYPE_3 = 0x03;
    public static final int TYPE_4 = 0x04;
    public static final int TYPE_5 = 0x05;
    public static final int TYPE_6 = 0x06;
    public static final int TYPE_7 = 0x07;
    public static final int TYPE_8 = 0x08;
    public static final int TYPE_9 = 0x09;
    public static final int TYPE_10 = 0x0a;

    /**
     * Header fields are little-endian: e.g. type 0x1001 with content "ab" gives 50 4c 01 10 02 00
     * 61 62. Type and length keep only their low 16 bits, while the full content is still copied;
     * a null content throws NullPointerException.
     */
    public static byte[] encodePacket(int pkgType, String pkgContent) {
        // Length counts encoded bytes in the platform default charset, not characters, so
        // multi-byte characters enlarge it.
        int contentLength = pkgContent.getBytes().length;
        byte[] pack = new byte[contentLength + 6];
        byte[] content = pkgContent.getBytes();
        pack[0] = 0x50;
        pack[1] = 0x4c;

        pack[2] = (byte) (pkgType & 0xff);
        pack[3] = (byte) (pkgType >> 8 & 0xff);
        pack[4] = (byte) (contentLength & 0xff);
        pack[5] = (byte) (contentLength >> 8 & 0xff);

        System.arraycopy(content, 0, pack, 6, content.length);
        return pack;
    }

}//end class PacketCodec
