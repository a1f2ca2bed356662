/*
 * Encrypts and decrypts text with RSA, keeping one cached instance per CryptoBits value. encrypt
 * parses an X.509 public key, picks the chunk length from the instance's bits or from the key's
 * modulus, and runs the chunks through doBlocks. decrypt parses a PKCS#8 key and cuts the
 * Base64-decoded input into modulus-sized blocks. Both use decodeKey to strip PEM armour, and both
 * log any exception and return null.
 */
package com.belsaro.mdc.android.advancedfeatures.crypto;

import android.util.Base64;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.EnumMap;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5 padding) encryption for scripts. Keys are Base64 DER, optionally in PEM form:
 * public keys X.509 SubjectPublicKeyInfo, private keys PKCS#8. Texts longer than one RSA block are
 * cut into blocks of (bits / 8 - 11) bytes, where bits is the instance's key size (DEFAULT: the
 * size of the key given); the encrypted blocks are joined and Base64 encoded. Decryption reads
 * blocks of the private key's size. Errors give null.
 */
public final class RSACipher {

	private static final String LOG_TAG = "RSACipher";

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final int PKCS1_PADDING_BYTES = 11;

	public enum CryptoBits {
		/**
		 * DEFAULT holds 0, so encrypt falls back to the key's own modulus length.
		 */
		DEFAULT(0), C_512(512), C_1024(1024), C_2048(2048), C_4096(4096);

		private final int bits;

		CryptoBits(int bits) {
			this.bits = bits;
		}

		public int getBits() {
			return bits;
		}
	}

	/**
	 * Filled and read only inside the synchronized getInstance, so every caller gets the same
	 * object for a given bit size.
	 */
	private static final EnumMap<CryptoBits, RSACipher> instances = new EnumMap<>(CryptoBits.class);

	private final CryptoBits mCryptoBits;

	private RSACipher(CryptoBits cryptoBits) {
		mCryptoBits = cryptoBits;
	}

	public static synchronized RSACipher getInstance(CryptoBits cryptoBits) {
		RSACipher instance = instances.get(cryptoBits);
		if (instance == null) {
			instance = new RSACipher(cryptoBits);
			instances.put(cryptoBits, instance);
		}
		return instance;
	}

	/**
	 * @param plainText UTF-8 text to encrypt
	 * @param base64PublicKey the public key
	 * @return the Base64 encrypted text, or null on error
	 */
	public String encrypt(String plainText, String base64PublicKey) {
		try {
			Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodeKey(base64PublicKey)));
			// Example: a 2048-bit key gives 2048/8 - 11 = 245 plaintext bytes per block. A fixed
			// C_ value must not exceed the key's size, or the blocks are longer than the cipher
			// accepts and doFinal throws.
			int bits = mCryptoBits.getBits() > 0 ? mCryptoBits.getBits() : ((RSAKey) key).getModulus().bitLength();
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// An empty text leaves the block loop unrun, so the result is an empty Base64 string.
			byte[] encrypted = doBlocks(cipher, plainText.getBytes(StandardCharsets.UTF_8), bits / 8 - PKCS1_PADDING_BYTES);
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * @param encryptedBase64 text made by encrypt
	 * @param base64PrivateKey the private key
	 * @return the decrypted text, or null on error
	 */
	public String decrypt(String encryptedBase64, String base64PrivateKey) {
		try {
			Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodeKey(base64PrivateKey)));
			// Rounds bits up to whole bytes: 2048 bits gives (2048 + 7)/8 = 256, the length of
			// each block encrypt produces with such a key.
			int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decrypted = doBlocks(cipher, Base64.decode(encryptedBase64, Base64.DEFAULT), blockSize);
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	private static byte[] doBlocks(Cipher cipher, byte[] input, int blockSize) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < input.length; offset += blockSize) {
			// Each doFinal resets the cipher, so every slice is its own RSA operation. The last
			// slice may be shorter than blockSize.
			out.write(cipher.doFinal(input, offset, Math.min(blockSize, input.length - offset)));
		}
		return out.toByteArray();
	}

	/** Base64 DER, with or without the PEM armour lines. */
	static byte[] decodeKey(String key) {
		// Removes any dashed BEGIN/END armour line, then all whitespace, so only the Base64 body
		// is decoded.
		String body = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return Base64.decode(body, Base64.DEFAULT);
	}
}
