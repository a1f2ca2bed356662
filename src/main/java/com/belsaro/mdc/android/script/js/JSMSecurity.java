/*
 * Exposes RSA encryption and decryption and digital signing and verification to scripts through
 * @JavascriptInterface methods. The encrypt methods pick an RSACipher instance by key size and
 * hand it the text and public key, while decryption always uses the DEFAULT size. sign and verify
 * turn the algorithm name into a SignatureAlgo constant, Base64-decode their inputs and dispatch
 * to the matching SignatureUtil helper. They catch every exception, so a script gets null or false
 * instead of an error. No state is kept between calls, so the methods can be called in any order.
 */
package com.belsaro.mdc.android.script.js;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.belsaro.mdc.android.advancedfeatures.crypto.RSACipher;
import com.belsaro.mdc.android.advancedfeatures.crypto.SignatureUtil;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;

import java.security.NoSuchAlgorithmException;

public class JSMSecurity extends AJSM {

    public JSMSecurity(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
        super(jsEvaluator, frmMdcApp, jsmEventListener);
    }

    /**
     * Returns a Base64 encrypted string.
     *
     * @param stringToBeEncrypted the string that the user wishes to encrypt.
     * @return a Base64 encrypted string generated from stringToBeEncrypted.
     */
    @JavascriptInterface
    public String getBase64EncryptedString_RSA512(String stringToBeEncrypted, String rsaPublicKey) {
        // The key size is fixed by the method, so a script chooses the size by choosing the method
        // name. The formats of the key and the returned text are whatever RSACipher.encrypt
        // expects and produces.
        RSACipher rsaCipher = RSACipher.getInstance(RSACipher.CryptoBits.C_512);
        return rsaCipher.encrypt(stringToBeEncrypted, rsaPublicKey);
    }

    /**
     * Returns a Base64 encrypted string.
     *
     * @param stringToBeEncrypted the string that the user wishes to encrypt.
     * @return a Base64 encrypted string generated from stringToBeEncrypted.
     */
    @JavascriptInterface
    public String getBase64EncryptedString_RSA1024(String stringToBeEncrypted, String rsaPublicKey) {
        // Same flow as the 512 variant; only the CryptoBits value passed to getInstance differs.
        RSACipher rsaCipher = RSACipher.getInstance(RSACipher.CryptoBits.C_1024);
        return rsaCipher.encrypt(stringToBeEncrypted, rsaPublicKey);
    }

    /**
     * Returns a Base64 encrypted string.
     *
     * @param stringToBeEncrypted the string that the user wishes to encrypt.
     * @return a Base64 encrypted string generated from stringToBeEncrypted.
     */
    @JavascriptInterface
    public String getBase64EncryptedString_RSA2048(String stringToBeEncrypted, String rsaPublicKey) {
        // Same flow as the 512 variant; only the CryptoBits value passed to getInstance differs.
        RSACipher rsaCipher = RSACipher.getInstance(RSACipher.CryptoBits.C_2048);
        return rsaCipher.encrypt(stringToBeEncrypted, rsaPublicKey);
    }

    /**
     * Returns a Base64 encrypted string.
     *
     * @param stringToBeEncrypted the string that the user wishes to encrypt.
     * @return a Base64 encrypted string generated from stringToBeEncrypted.
     */
    @JavascriptInterface
    public String getBase64EncryptedString_RSA4096(String stringToBeEncrypted, String rsaPublicKey) {
        // Same flow as the 512 variant; only the CryptoBits value passed to getInstance differs.
        RSACipher rsaCipher = RSACipher.getInstance(RSACipher.CryptoBits.C_4096);
        return rsaCipher.encrypt(stringToBeEncrypted, rsaPublicKey);
    }

    /**
     * Returns an un-encrypted string.
     *
     * @param encryptedStringInBase64 the string that the user wishes to decrypt.
     * @return an un-encrypted string generated from the input encryptedStringInBase64.
     */
    @JavascriptInterface
    public String getDecryptedStringFromBase64_RSA(String encryptedStringInBase64, String rsaPrivateKey) {
        // There is one decrypt entry point, and it always requests CryptoBits.DEFAULT, so callers
        // cannot choose a key size here as they can when encrypting.
        RSACipher rsaCipher = RSACipher.getInstance(RSACipher.CryptoBits.DEFAULT);
        return rsaCipher.decrypt(encryptedStringInBase64, rsaPrivateKey);
    }

    /**
     * Signs the content with the given algorithm and key.
     *
     * @return the Base64 signature, or null on error
     */
    @JavascriptInterface
    public String sign(String algo, String base64privateKey, String base64Content) {

        // The debug log includes the algorithm and the content but not the private key.
        Logger.d("JSMSecurity.sign algo: " + algo + " base64Content: " + base64Content);

        // SignatureAlgo.valueOf is case-sensitive: "RS256" parses but "rs256" throws
        // IllegalArgumentException, and null throws NullPointerException. Both land in the catch
        // below and make the method return null.
        try {

            // Get the algorithm
            SignatureAlgo signatureAlgo = SignatureAlgo.valueOf(algo);
            // Assigned in every case that does not throw, which is what lets the return after the
            // switch compile.
            String result;

            // Select algorithm
            switch (signatureAlgo) {
                // Each case decodes the key and the content with Base64.DEFAULT and signs the raw
                // bytes. It then encodes the signature with DEFAULT flags, which adds line breaks
                // to long output. Invalid Base64 input throws IllegalArgumentException, which is
                // caught below.
                case ES256:
                    result = Base64.encodeToString(SignatureUtil.es256(Base64.decode(base64privateKey, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT)), Base64.DEFAULT);
                    break;
                case ES384:
                    result = Base64.encodeToString(SignatureUtil.es384(Base64.decode(base64privateKey, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT)), Base64.DEFAULT);
                    break;
                case ES512:
                    result = Base64.encodeToString(SignatureUtil.es512(Base64.decode(base64privateKey, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT)), Base64.DEFAULT);
                    break;
                // The RS cases have the same shape as the ES cases but call the RSA helpers of
                // SignatureUtil.
                case RS256:
                    result = Base64.encodeToString(SignatureUtil.rs256(Base64.decode(base64privateKey, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT)), Base64.DEFAULT);
                    break;
                case RS384:
                    result = Base64.encodeToString(SignatureUtil.rs384(Base64.decode(base64privateKey, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT)), Base64.DEFAULT);
                    break;
                case RS512:
                    result = Base64.encodeToString(SignatureUtil.rs512(Base64.decode(base64privateKey, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT)), Base64.DEFAULT);
                    break;
                // The HS names parse as valid constants but reach this throw, so the caller gets
                // null just as for an unknown name.
                case HS256:
                case HS384:
                case HS512:
                    throw new NoSuchAlgorithmException(" algo " + algo + " not implemented");
                // Every current constant has its own case, so this branch is only reached by a
                // constant added later without a case. Without it, result would not be definitely
                // assigned after the switch.
                default:
                    throw new NoSuchAlgorithmException(" algo " + algo + " not implemented");
            }

            return result;

        } catch (Exception e) {
            // Reports the failure through the base class's script-exception hook, then logs it;
            // control then falls through to return null.
            printJsExceprion(getName(), "sign(String algo, String base64Key, String base64Content)", e);
            Logger.e(e);
        }

        // Reached only after an exception, so null always means failure and never an empty
        // signature.
        return null;

    }

    /**
     * Verifies the signature of the content with the given algorithm and key.
     *
     * @return true if the signature is valid, false otherwise or on error
     */
    @JavascriptInterface
    public boolean verify(String algo, String base64PublicKey, String base64Signature, String base64Content) {

        // Logs the algorithm, the public key, the content and the signature at debug level before
        // any parsing.
        Logger.d("JSMSecurity.sign verify: " + algo + " base64Key: " + base64PublicKey + " base64Content: " + base64Content + " base64Signature: " + base64Signature);

        // Parsing of the algorithm name follows the same case-sensitive rules as in sign; any
        // failure returns false.
        try {

            // Get the algorithm
            SignatureAlgo signatureAlgo = SignatureAlgo.valueOf(algo);
            boolean result;

            // Select algorithm
            switch (signatureAlgo) {
                // The signature is decoded separately from the content, and the helper's boolean
                // is returned unchanged.
                case ES256:
                    result = SignatureUtil.verifyEs256(Base64.decode(base64PublicKey, Base64.DEFAULT), Base64.decode(base64Signature, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT));
                    break;
                case ES384:
                    result = SignatureUtil.verifyEs384(Base64.decode(base64PublicKey, Base64.DEFAULT), Base64.decode(base64Signature, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT));
                    break;
                case ES512:
                    result = SignatureUtil.verifyEs512(Base64.decode(base64PublicKey, Base64.DEFAULT), Base64.decode(base64Signature, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT));
                    break;
                case RS256:
                    result = SignatureUtil.verifyRs256(Base64.decode(base64PublicKey, Base64.DEFAULT), Base64.decode(base64Signature, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT));
                    break;
                case RS384:
                    result = SignatureUtil.verifyRs384(Base64.decode(base64PublicKey, Base64.DEFAULT), Base64.decode(base64Signature, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT));
                    break;
                case RS512:
                    result = SignatureUtil.verifyRs512(Base64.decode(base64PublicKey, Base64.DEFAULT), Base64.decode(base64Signature, Base64.DEFAULT), Base64.decode(base64Content, Base64.DEFAULT));
                    break;
                // As in sign, the HS names parse as constants but are refused here.
                case HS256:
                case HS384:
                case HS512:
                    throw new NoSuchAlgorithmException(" algo " + algo + " not implemented");
                // Kept so that result is definitely assigned on every path that reaches the
                // return.
                default:
                    throw new NoSuchAlgorithmException(" algo " + algo + " not implemented");
            }

            return result;

        } catch (Exception e) {
            // Reports the failure through the base class's hook and logs it, then falls through to
            // return false.
            printJsExceprion(getName(), "verify(String algo, String base64Key, String base64Signature, String base64Content)", e);
            Logger.e(e);
        }

        // A failed check and bad input both give false, so a script cannot tell an invalid
        // signature from a malformed argument.
        return false;
    }

    /**
     * Signature algorithms; the HS variants are not implemented.
     */
    public enum SignatureAlgo {
        /**
         * The constant names must match the algo strings exactly. A new constant needs a case in
         * both switches, or it falls to default and is reported as not implemented.
         */
        HS256, HS384, HS512, RS256, RS384, RS512, ES256, ES384, ES512
    }

    /**
     * The name used as the source label in exception reports from this class.
     */
    public static final String getName() {
        return "JSMSecurity";
    }

}
