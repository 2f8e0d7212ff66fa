/*
 * Writes bytes as lowercase hex, two digits a byte, as RSAUtil.main prints its keys; the text
 * reads back through new BigInteger(hex, 16).
 */
package commons.crypto;

public class ByteUtil {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String byteToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}
}
