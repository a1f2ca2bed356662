/*
 * Signs and verifies byte content with RSA or ECDSA over SHA-256, SHA-384 or SHA-512. Each public
 * method only picks a JCA algorithm name and a key parser, then hands off to sign or verify. RSA
 * keys are parsed here with KeyFactory, while EC keys go through EcUtil. Nothing is caught, so bad
 * keys and unsupported algorithms reach the caller as exceptions.
 */
package com.belsaro.mdc.android.advancedfeatures.crypto;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * JWS-style signatures over raw bytes: RS256/384/512 (RSA PKCS#1 v1.5 with SHA-2) and
 * ES256/384/512 (ECDSA with SHA-2, DER-encoded signature). Private keys are PKCS#8 DER, public
 * keys X.509 SubjectPublicKeyInfo DER.
 */
public final class SignatureUtil {

	/**
	 * Static methods only; the private constructor blocks instances.
	 */
	private SignatureUtil() {}

	public static byte[] rs256(byte[] privateKey, byte[] content) throws Exception {
		return sign("SHA256withRSA", rsaPrivateKey(privateKey), content);
	}

	public static byte[] rs384(byte[] privateKey, byte[] content) throws Exception {
		return sign("SHA384withRSA", rsaPrivateKey(privateKey), content);
	}

	public static byte[] rs512(byte[] privateKey, byte[] content) throws Exception {
		return sign("SHA512withRSA", rsaPrivateKey(privateKey), content);
	}

	/**
	 * Signature takes the curve from the parsed key, not from the method name. es256 therefore
	 * uses SHA-256 with whatever curve the key has.
	 */
	public static byte[] es256(byte[] privateKey, byte[] content) throws Exception {
		return sign("SHA256withECDSA", EcUtil.parsePrivateKey(privateKey), content);
	}

	public static byte[] es384(byte[] privateKey, byte[] content) throws Exception {
		return sign("SHA384withECDSA", EcUtil.parsePrivateKey(privateKey), content);
	}

	public static byte[] es512(byte[] privateKey, byte[] content) throws Exception {
		return sign("SHA512withECDSA", EcUtil.parsePrivateKey(privateKey), content);
	}

	/**
	 * The hash must match the one used to sign: an rs384 signature does not verify with
	 * verifyRs256.
	 */
	public static boolean verifyRs256(byte[] publicKey, byte[] signature, byte[] content) throws Exception {
		return verify("SHA256withRSA", rsaPublicKey(publicKey), signature, content);
	}

	public static boolean verifyRs384(byte[] publicKey, byte[] signature, byte[] content) throws Exception {
		return verify("SHA384withRSA", rsaPublicKey(publicKey), signature, content);
	}

	public static boolean verifyRs512(byte[] publicKey, byte[] signature, byte[] content) throws Exception {
		return verify("SHA512withRSA", rsaPublicKey(publicKey), signature, content);
	}

	public static boolean verifyEs256(byte[] publicKey, byte[] signature, byte[] content) throws Exception {
		return verify("SHA256withECDSA", EcUtil.parsePublicKey(publicKey), signature, content);
	}

	public static boolean verifyEs384(byte[] publicKey, byte[] signature, byte[] content) throws Exception {
		return verify("SHA384withECDSA", EcUtil.parsePublicKey(publicKey), signature, content);
	}

	public static boolean verifyEs512(byte[] publicKey, byte[] signature, byte[] content) throws Exception {
		return verify("SHA512withECDSA", EcUtil.parsePublicKey(publicKey), signature, content);
	}

	private static PrivateKey rsaPrivateKey(byte[] der) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	private static PublicKey rsaPublicKey(byte[] der) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
	}

	/**
	 * A new Signature object per call means no state is shared between calls or threads.
	 */
	private static byte[] sign(String algorithm, PrivateKey key, byte[] content) throws Exception {
		Signature signature = Signature.getInstance(algorithm);
		signature.initSign(key);
		signature.update(content);
		return signature.sign();
	}

	/**
	 * A well-formed signature that does not match gives false. An improperly encoded one makes
	 * verify throw SignatureException instead.
	 */
	private static boolean verify(String algorithm, PublicKey key, byte[] signatureBytes, byte[] content) throws Exception {
		Signature signature = Signature.getInstance(algorithm);
		signature.initVerify(key);
		signature.update(content);
		return signature.verify(signatureBytes);
	}
}
