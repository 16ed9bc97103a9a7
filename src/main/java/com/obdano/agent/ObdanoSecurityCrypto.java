/*
 * Hex-encodes byte arrays and converts an ECDSA signature from its DER form, a SEQUENCE of two
 * INTEGERs, into fixed-width r followed by s. derToP1363 walks the DER bytes with one index and
 * passes each integer to copyUnsigned, which right-aligns it in its half of the output.
 */
package com.obdano.agent;

import java.util.Arrays;

public final class ObdanoSecurityCrypto {
    private ObdanoSecurityCrypto() {}

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x prints a byte's unsigned value in two digits, so -1 becomes ff and the output is
        // twice the input length.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static byte[] derToP1363(byte[] der, int coordinateSize) {
        int i = 0;
        if (der[i++] != 0x30) throw new IllegalArgumentException("Not a SEQUENCE");

        int len = der[i++] & 0xff;
        // A length byte with the high bit set gives the count of length bytes that follow; for
        // example 0x81 then 0x46 means 70.
        if ((len & 0x80) != 0) {
            int n = len & 0x7f;
            len = 0;
            for (int k = 0; k < n; k++) len = (len << 8) | (der[i++] & 0xff);
        }

        if (der[i++] != 0x02) throw new IllegalArgumentException("Expected INTEGER r");
        int rl = der[i++] & 0xff;
        byte[] r = Arrays.copyOfRange(der, i, i + rl);
        i += rl;

        if (der[i++] != 0x02) throw new IllegalArgumentException("Expected INTEGER s");
        int sl = der[i++] & 0xff;
        byte[] s = Arrays.copyOfRange(der, i, i + sl);

        byte[] out = new byte[coordinateSize * 2];
        copyUnsigned(r, out, 0, coordinateSize);
        copyUnsigned(s, out, coordinateSize, coordinateSize);
        return out;
    }

    static void copyUnsigned(byte[] src, byte[] dest, int destOffset, int size) {
        // DER adds a leading 0x00 when the top bit is set (33 bytes for a 32-byte value) and drops
        // leading zeros (31 bytes). Taking the last size bytes and right-aligning them handles
        // both: 33 gives srcPos 1 and copies 32, while 31 copies all 31 at offset 1 after one
        // zero.
        int srcPos = Math.max(0, src.length - size);
        int copyLen = Math.min(src.length - srcPos, size);
        int destPos = destOffset + size - copyLen;
        System.arraycopy(src, srcPos, dest, destPos, copyLen);
    }
}
