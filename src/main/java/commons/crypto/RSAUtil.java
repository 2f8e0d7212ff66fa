/*
 * Wraps Java's RSA support: key generation, rebuilding keys from hex modulus and exponent, PKCS#1
 * v1.5 encryption and decryption, MD5withRSA signatures, MD5 digests and unpadded modular
 * exponentiation. The string overloads of encrypt and decrypt pick the key kind from the
 * exponent's hex length through loadKey. main generates a 1024-bit pair and prints its four parts
 * in hex through ByteUtil.
 */
package commons.crypto;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {
	/**
	 * ECB with PKCS#1 v1.5 padding handles one block per call, so input must fit the modulus bytes
	 * minus 11, e.g. 117 bytes for a 1024-bit key.
	 */
	private static final String CIPHER_INSTANCE_KEY = "RSA/ECB/PKCS1Padding";
	/**
	 * Hex for 65537; its six digits make loadKey treat it as public.
	 */
	public static final String PUBLIC_EXPONENT_1024_HEX = "010001";

	public static KeyPair generateKeyPair(int keylen) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// keylen is the modulus size in bits; the provider throws on sizes it does not support.
		kpg.initialize(keylen);
		return kpg.generateKeyPair();
	}

	public static RSAPublicKey loadPublicKey(String modulusHex,String exponentHex) throws Exception {
		KeyFactory keyFac = KeyFactory.getInstance("RSA");
		// Radix 16 throws NumberFormatException on non-hex text; a leading "00", as main prints,
		// parses to the same value.
		BigInteger mod = new BigInteger(modulusHex, 16);
		BigInteger exp = new BigInteger(exponentHex, 16);
		RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(mod, exp);
		return (RSAPublicKey) keyFac.generatePublic(pubKeySpec);
	}

	public static RSAPrivateKey loadPrivateKey(String modulusHex,String exponentHex) throws Exception {
		KeyFactory keyFac = KeyFactory.getInstance("RSA");
		BigInteger mod = new BigInteger(modulusHex, 16);
		BigInteger exp = new BigInteger(exponentHex, 16);
		RSAPrivateKeySpec priKeySpec = new RSAPrivateKeySpec(mod, exp);
		return (RSAPrivateKey) keyFac.generatePrivate(priKeySpec);
	}

	// a long exponent is taken as a private key, a short one as public
	public static Key loadKey(String modulusHex,String exponentHex)throws Exception {
		// "010001" has 6 digits and loads as public; a 1024-bit private exponent runs to about 256
		// digits and loads as private.
		return (exponentHex.length() > 10) ? loadPrivateKey(
				modulusHex, exponentHex) : loadPublicKey(modulusHex,exponentHex);
	}

	public static byte[] encrypt(Key key, byte[] data) throws Exception {
		Cipher cp = Cipher.getInstance(CIPHER_INSTANCE_KEY);
		cp.init(Cipher.ENCRYPT_MODE, key);
		// doFinal throws when data exceeds the padded block limit.
		return cp.doFinal(data);
	}

	public static byte[] encrypt(String modulusHex,String exponentHex, byte[] data)throws Exception {
		return encrypt(loadKey(modulusHex,exponentHex), data);
	}

	public static byte[] decrypt(Key key, byte[] data) throws Exception {
		Cipher cp = Cipher.getInstance(CIPHER_INSTANCE_KEY);
		cp.init(Cipher.DECRYPT_MODE, key);
		return cp.doFinal(data);
	}

	public static byte[] decrypt(String modulusHex,String exponentHex, byte[] data)throws Exception {
		return decrypt(loadKey(modulusHex,exponentHex), data);
	}

	public static byte[] sign(PrivateKey key, byte[] data) throws Exception {
		// Hashes the data with MD5 and signs the digest; verify must use the same algorithm to
		// match.
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	public static boolean verify(PublicKey key, byte[] data, byte[] sign) throws Exception {
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initVerify(key);
		signature.update(data);
		// A well-formed signature that does not match returns false rather than throwing.
		return signature.verify(sign);
	}

	public static byte[] md5(byte[] data) {
		try {
			MessageDigest  mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(data);
			return mdTemp.digest();
		}catch (Exception ex) {
			// MD5 is required on every Java platform, so this mainly turns the checked exception
			// into an unchecked one.
			throw new RuntimeException(ex);
		}
	}

	// raw RSA without padding: data^exp mod n
	public static byte[] simpleCrypt(Key key, byte[] data) {
		BigInteger exp; BigInteger mod;
		// Any key that is not an RSAPublicKey is cast to RSAPrivateKey, so other key types throw
		// ClassCastException.
		if(key instanceof RSAPublicKey) {
			exp = ((RSAPublicKey)key).getPublicExponent();
			mod = ((RSAPublicKey)key).getModulus();
		}else{
			exp = ((RSAPrivateKey)key).getPrivateExponent();
			mod = ((RSAPrivateKey)key).getModulus();
		}
		// Signum 1 reads the bytes as an unsigned big-endian number, so a leading 0xFF byte does
		// not make the value negative.
		BigInteger dataInt = new BigInteger(1,data);
		BigInteger res = dataInt.modPow(exp, mod);
		// toByteArray drops leading zero bytes and may add a 0x00 sign byte, so for a 1024-bit
		// modulus the output can be shorter or longer than 128 bytes, e.g. 127 or 129.
		return res.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		KeyPair kp = RSAUtil.generateKeyPair(1024);
		// The modulus's byte array can begin with a 0x00 sign byte, so the hex may start with
		// "00".
		String pubM = ByteUtil.byteToHex(((RSAPublicKey) kp.getPublic()).getModulus().toByteArray());
		System.out.println("public_key_modules = "+pubM);

		String pubE = ByteUtil.byteToHex(((RSAPublicKey) kp.getPublic()).getPublicExponent().toByteArray());
		System.out.println("public_key_exponent = "+pubE);

		String priM = ByteUtil.byteToHex(((RSAPrivateKey) kp.getPrivate()).getModulus().toByteArray());
		System.out.println("private_key_modules = "+priM);

		String priE = ByteUtil.byteToHex(((RSAPrivateKey) kp.getPrivate()).getPrivateExponent().toByteArray());
		System.out.println("private_key_exponent = "+priE);
	}

}
