/*
 * Checks RSAUtil end to end: the key pair its main prints as hex loads back and works, a fresh
 * 1024-bit pair round-trips through encrypt, sign and simpleCrypt, and md5 matches a known digest.
 */
package commons.crypto;

import static org.junit.Assert.*;

import commons.TestMain;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.Test;

public class RSAUtilTest {
	private final byte[] data = "secret data".getBytes();

	@Test
	public void mainPrintsAKeyPairThatLoadsBack() throws Exception {
		String[] lines = TestMain.run(RSAUtil::main);
		String[] hex = new String[4];
		for (int i = 0; i < 4; i++) {
			// Keeps the text after " = " on each of the first four printed lines; values 0 and 1
			// load the public key, values 2 and 3 the private key.
			hex[i] = lines[i].substring(lines[i].indexOf(" = ") + 3).trim();
		}
		assertTrue(RSAUtil.loadKey(hex[0], hex[1]) instanceof RSAPublicKey);
		assertTrue(RSAUtil.loadKey(hex[2], hex[3]) instanceof RSAPrivateKey);
		byte[] enc = RSAUtil.encrypt(hex[0], hex[1], data);
		assertArrayEquals(data, RSAUtil.decrypt(hex[2], hex[3], enc));
	}

	@Test
	public void encryptSignAndRawCryptRoundTrip() throws Exception {
		KeyPair kp = RSAUtil.generateKeyPair(1024);
		assertArrayEquals(data, RSAUtil.decrypt(kp.getPrivate(), RSAUtil.encrypt(kp.getPublic(), data)));
		byte[] sign = RSAUtil.sign(kp.getPrivate(), data);
		assertTrue(RSAUtil.verify(kp.getPublic(), data, sign));
		assertFalse(RSAUtil.verify(kp.getPublic(), "changed".getBytes(), sign));
		byte[] raw = RSAUtil.simpleCrypt(kp.getPublic(), data);
		// simpleCrypt with the private key must undo simpleCrypt with the public key, and the
		// intermediate bytes must differ from the input.
		assertArrayEquals(data, RSAUtil.simpleCrypt(kp.getPrivate(), raw));
		assertFalse(Arrays.equals(data, raw));
	}

	@Test
	public void md5OfAKnownInput() {
		// The expected value is the standard MD5 test digest of "abc", written through ByteUtil's
		// lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", ByteUtil.byteToHex(RSAUtil.md5("abc".getBytes())));
	}
}
