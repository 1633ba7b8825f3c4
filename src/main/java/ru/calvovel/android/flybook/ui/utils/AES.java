/*
 * Wraps caller streams in cipher streams. Both directions get their Cipher from one method, so
 * encryption and decryption always share the same transformation, key and IV.
 */
package ru.calvovel.android.flybook.ui.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Storage format of the app's own encrypted files (subscription books, shared credentials):
 * AES/CBC/PKCS5Padding with a key and IV derived from fixed strings, no header. Each stream
 * starts from byte 0 of the file; closing the output stream writes the final block.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SEED = "flybook-local-storage-key";
    private static final String IV_SEED = "flybook-local-storage-iv";

    private AES() {
    }

    public static OutputStream encryptOutputStream(OutputStream out) throws CryptoException {
        // Closing the returned stream also closes out; flushing alone leaves the padded last block
        // unwritten.
        return new CipherOutputStream(out, createCipher(Cipher.ENCRYPT_MODE));
    }

    public static InputStream decryptInputStream(InputStream in) throws CryptoException {
        return new CipherInputStream(in, createCipher(Cipher.DECRYPT_MODE));
    }

    private static Cipher createCipher(int mode) throws CryptoException {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // SHA-256 yields 32 bytes, so the key is a 256-bit AES key.
            byte[] key = sha.digest(KEY_SEED.getBytes("UTF-8"));
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // MD5 yields 16 bytes, exactly the AES block size that CBC needs for its IV.
            byte[] iv = md5.digest(IV_SEED.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            // Both failure kinds become the same CryptoException, and the original cause is not
            // attached.
            throw new CryptoException();
        } catch (java.io.UnsupportedEncodingException e) {
            throw new CryptoException();
        }
    }
}
