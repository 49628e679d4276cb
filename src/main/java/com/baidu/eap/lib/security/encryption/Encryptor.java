package com.baidu.eap.lib.security.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secret parts of auth requests (login message, passwords) for the auth server:
 * AES/CBC/PKCS5Padding under SHA-256 of a shared key, a fresh random IV in front of the cipher
 * text, the whole Base64-encoded. The key is kept outside the tree: it comes from the system
 * property "eap.cipher.key".
 */
public class Encryptor {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final SecretKeySpec key;

    public Encryptor() {
        this(System.getProperty("eap.cipher.key", "YOUR_EAP_CIPHER_KEY"));
    }

    public Encryptor(String sharedKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sharedKey.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
