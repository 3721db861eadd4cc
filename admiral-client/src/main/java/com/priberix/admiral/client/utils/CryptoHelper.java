/*
 * Encrypts text with AES, using a key taken from the SHA-256 digest of secretKey, and returns the
 * ciphertext as Base64.
 */
package com.priberix.admiral.client.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 认证串加密：AES，密钥取secretKey的SHA-256前16字节，结果为Base64文本
 */
public class CryptoHelper {

    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    public static String encrypt(String secretKey, String clearText) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // Keeping the first 16 of the 32 digest bytes gives an AES-128 key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        // PKCS5 padding rounds the output up to 16-byte blocks, so 5 bytes of input give 16 bytes
        // of ciphertext and 24 Base64 characters.
        return Base64.getEncoder().encodeToString(cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8)));
    }
}
