/*
 * Elliptic-curve helpers on the standard java.security API, mostly for P-256 (secp256r1). They
 * parse keys from PKCS#8 or X.509 encodings or from raw coordinates, write public keys as raw X||Y
 * bytes, generate key pairs, run ECDH and derive key bytes with a SHA-256 counter KDF. Every
 * raw-coordinate parser ends in a KeyFactory call on an ECPublicKeySpec. The byte form is
 * fixed-width: each coordinate takes ceil(orderBits/8) bytes, which is 32 for P-256 and 64 in
 * total, with no 0x04 prefix. KDFGenerator mixes the shared secret with that byte form of a public
 * key.
 */
package com.belsaro.mdc.android.advancedfeatures.crypto;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * Utility class for doing Elliptic Curve operations without requiring Android APIs.
 */
public final class EcUtil {
    private static final String EC_ALGO = "EC";

    private static final String CURVE_P256 = "secp256r1";

    private EcUtil() {}

    /**
     * Expects PKCS#8 DER bytes; a valid but non-EC key makes the cast throw ClassCastException.
     */
    public static ECPrivateKey parsePrivateKey(final byte[] privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
        return (ECPrivateKey)KeyFactory.getInstance(EC_ALGO).generatePrivate(keySpec);
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo DER bytes; a non-EC key fails the cast.
     */
    public static ECPublicKey parsePublicKey(final byte[] pubKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKey);
        return (ECPublicKey)KeyFactory.getInstance(EC_ALGO).generatePublic(keySpec);
    }


    /**
     * Parses a P-256 public key given as the concatenated X and Y coordinates.
     *
     * @throws IllegalArgumentException if the provided encoded key has the wrong length.
     */
    public static ECPublicKey parsePublicKeyP256(final byte[] uncompressedPoint) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        // For P-256 the input must be exactly 64 bytes, X then Y; any other length throws
        // IllegalArgumentException.
        return fromUncompressedPoint(uncompressedPoint, getParamSpecP256());
    }

    public static ECPublicKey parsePublicKeyP256(final byte[] uncompressedX, final byte[] uncompressedY) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {

        // Each coordinate is read as unsigned big-endian of any length; no length check is made
        // here.
        return fromUncompressedPoint(uncompressedX, uncompressedY, getParamSpecP256());
    }

    public static ECPublicKey parsePublicKeyP256(final BigInteger uncompressedX, final BigInteger uncompressedY) throws Exception {
        ECPoint point = new ECPoint(uncompressedX, uncompressedY);
        ECPublicKeySpec ecKeySpec = new ECPublicKeySpec(point,getParamSpecP256());
        return (ECPublicKey)KeyFactory.getInstance(EC_ALGO).generatePublic(ecKeySpec);
    }

    public static ECParameterSpec getParamSpecP256() throws NoSuchAlgorithmException, InvalidParameterSpecException {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance(EC_ALGO);
        parameters.init(new ECGenParameterSpec(CURVE_P256));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }

    public static ECPublicKey fromUncompressedPoint(final byte[] uncompressedPoint, final ECParameterSpec params) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Ceiling division to whole bytes: a 256-bit order gives (256+7)/8 = 32, and a 521-bit
        // order gives 66.
        final int size = (params.getOrder().bitLength() + Byte.SIZE - 1) / Byte.SIZE;
        if (uncompressedPoint.length != 2 * size) {
            throw new IllegalArgumentException("Invalid uncompressedPoint encoding, not the correct size");
        }

        // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more still gives a
        // positive coordinate.
        final BigInteger x = new BigInteger(1, Arrays.copyOfRange(uncompressedPoint, 0, size));
        final BigInteger y = new BigInteger(1, Arrays.copyOfRange(uncompressedPoint, size, 2 * size));
        return parsePublicKey(x, y, params);
    }

    public static ECPublicKey fromUncompressedPoint(final byte[] uncompressedX, final byte[] uncompressedY, final ECParameterSpec params) throws NoSuchAlgorithmException, InvalidKeySpecException {

        final BigInteger x = new BigInteger(1, uncompressedX);
        final BigInteger y = new BigInteger(1, uncompressedY);
        return parsePublicKey(x, y, params);
    }

    public static ECPublicKey parsePublicKey(final BigInteger affineX, final BigInteger affineY, final ECParameterSpec params) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final ECPoint point = new ECPoint(affineX, affineY);
        return parsePublicKey(point, params);
    }

    public static ECPublicKey parsePublicKey(final ECPoint point, final ECParameterSpec params) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(point, params);
        return (ECPublicKey) KeyFactory.getInstance(EC_ALGO).generatePublic(publicKeySpec);
    }

    /**
     * Returns the uncompressed representation of the {@code ECPublicKey}: the X and Y
     * coordinates of the point, each left-padded to the curve size, concatenated without a type prefix.
     */
    public static byte[] toUncompressedPoint(final PublicKey publicKey) {
        return toUncompressedPoint((ECPublicKey) publicKey);
    }
    public static byte[] toUncompressedPoint(final ECPublicKey publicKey) {
        // Same byte-width formula as fromUncompressedPoint, so the output round-trips through it.
        final int size = (publicKey.getParams().getOrder().bitLength() + Byte.SIZE - 1) / Byte.SIZE;

        final byte[] uncompressedPoint = new byte[2 * size];

        // toByteArray gives the shortest two's-complement form. That can be shorter than size,
        // when leading zero bytes are dropped, or one byte longer, with a 0x00 sign byte when the
        // top bit is set. For P-256, a 31-byte x is copied at offset 1, leaving byte 0 zero. A
        // 33-byte x starting with 0x00 is copied without that first byte.
        final byte[] x = publicKey.getW().getAffineX().toByteArray();
        if (x.length <= size) {
            System.arraycopy(x, 0, uncompressedPoint, size - x.length, x.length);
        } else if ((x.length == size + 1) && (x[0] == 0)) {
            System.arraycopy(x, 1, uncompressedPoint, 0, size);
        } else {
            // Any other length cannot fit in size bytes.
            throw new IllegalStateException("x value is too large");
        }

        final byte[] y = publicKey.getW().getAffineY().toByteArray();
        if (y.length <= size) {
            // Y is right-aligned in the second half: a 31-byte y starts at offset 32 + 1 = 33.
            System.arraycopy(y, 0, uncompressedPoint, size + size - y.length, y.length);
        } else if ((y.length == size + 1) && (y[0] == 0)) {
            System.arraycopy(y, 1, uncompressedPoint, size, size);
        } else {
            throw new IllegalStateException("y value is too large");
        }

        return uncompressedPoint;
    }


    /**
     * Each call returns a new pair drawn from the provider's default randomness.
     */
    public static KeyPair generateKeyPairP256() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        final KeyPairGenerator kpg = KeyPairGenerator.getInstance(EC_ALGO);
        kpg.initialize(new ECGenParameterSpec(CURVE_P256));
        return kpg.generateKeyPair();
    }

    /**
     * Returns the raw ECDH shared secret, 32 bytes for P-256, with no hashing; KDFGenerator turns
     * it into key bytes.
     */
    public static byte[] diffieHellmanKeyExchange(final PrivateKey privateKey, final PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException {
        final KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
        keyAgreement.init(privateKey);
        keyAgreement.doPhase(publicKey, true);
        return keyAgreement.generateSecret();
    }

    /**
     * Writes the low 32 bits of v big-endian at b[off..off+3]: v = 1 gives 00 00 00 01, and v =
     * 258 gives 00 00 01 02.
     */
    private static void writeUnsigned32(final byte[] b, final int off, final long v) {
        b[off + 0] = (byte)((v >> 24) & 0xFF);
        b[off + 1] = (byte)((v >> 16) & 0xFF);
        b[off + 2] = (byte)((v >> 8)  & 0xFF);
        b[off + 3] = (byte)((v >> 0)  & 0xFF);
    }

    /**
     * Counter-based KDF using SHA-256. The counter starts at 1 and is incremented
     * after each block.
     *
     * Each block hashes (in order):
     *   the shared key,
     *   the counter as a 4 byte / 32 bit value (msb first),
     *   the uncompressed point of the public key.
     */
    public static final class KDFGenerator {

        /**
         * Starts at 1 and grows by one per block; as an int it would wrap past Integer.MAX_VALUE,
         * and writeUnsigned32 writes whatever bits it holds.
         */
        private int counter = 1;
        /**
         * The digest and counter change on every call, and MessageDigest is not thread-safe, so
         * one thread at a time should use a generator.
         */
        private final MessageDigest digest;
        private final byte[] shared;
        private final byte[] iv;

        private KDFGenerator(final MessageDigest digest, final byte[] shared, final ECPublicKey pubKey) {
            this.digest = digest;
            this.shared = shared;
            // Computed once at construction; the same 64 bytes for P-256 are hashed into every
            // block.
            this.iv = EcUtil.toUncompressedPoint(pubKey);
        }

        public static KDFGenerator sha256(final byte[] shared, final PublicKey pubKey) throws NoSuchAlgorithmException {
            // A pubKey that is not an EC key makes this cast throw ClassCastException.
            return new KDFGenerator(MessageDigest.getInstance("SHA-256"), shared, (ECPublicKey) pubKey);
        }

        /**
         * Each call returns the next 32-byte block: the first uses counter 1, the second counter
         * 2. The same shared secret and key always give the same sequence, and two calls give 64
         * bytes when concatenated.
         */
        public byte[] generateBytes() {
            // Get the counter in a byte array
            final byte[] cb = new byte[4];
            writeUnsigned32(cb, 0, counter);

            digest.update(shared, 0, shared.length);
            digest.update(cb, 0, 4);
            digest.update(iv, 0, iv.length);

            // The local digest shadows the field, so this.digest is needed to reach the
            // MessageDigest.
            final byte[] digest = this.digest.digest();
            this.digest.reset();
            // Incremented after hashing, so the next call hashes a different counter value.
            counter++;
            return digest;
        }
    }
}
