/*
 * Holds one application's name, key and secret, and turns them into a time-stamped encrypted
 * token. Callers run encrypt() first, which validates the fields and fills authKeyByEncryped.
 * Until then the getter for that token returns null.
 */
package com.priberix.admiral.client.auth;

import com.priberix.admiral.client.utils.CryptoHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 加解密对
 *
 */
public class AuthPair {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthPair.class);

    /**
     * 由管理平台分配, 客户端的应用标识
     */
    private final String appKey;

    /**
     * 由管理平台分配, 客户端对应应用标识的通讯密钥
     */
    private final String secretKey;

    /**
     * 应用名
     */
    private final String appName;

    /**
     * 加密后的认证串
     */
    private String authKeyByEncryped;

    /**
     * @param appName
     * @param appKey
     * @param secretKey
     */
    public AuthPair(String appName, String appKey, String secretKey) {
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.appName = appName;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getAuthKeyByEncryped() {
        return authKeyByEncryped;
    }

    public void validate() {
        // Only null is rejected; empty strings pass this check.
        if (appName == null || appKey == null || secretKey == null) {
            throw new IllegalArgumentException("The authentication pair is not valid");
        }
    }

    public void encrypt() throws Exception {
        validate();

        // The plain text is appKey, a colon and the current epoch milliseconds, encrypted with
        // secretKey as the key. For example, key "k1" at 1700000000000 ms encrypts
        // "k1:1700000000000". Because the time changes, each call overwrites the field with a new
        // token.
        String clearText = appKey + ":" + System.currentTimeMillis();
        authKeyByEncryped = CryptoHelper.encrypt(secretKey, clearText);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("clearText : {}", clearText);
            LOGGER.debug("appName : {}", appName);
            LOGGER.debug("appKey : {}", appKey);
            LOGGER.debug("secretKey after encrypt : {}", authKeyByEncryped);
        }

    }
}
