/*
 * Enumerates the push environments, each pairing a lowercase name with a DEV or PROD grouping and
 * a push endpoint URL, and resolves a name to its constant or its URL.
 */
package com.priberix.admiral.client.buildin.pushtools;

public enum PushEnv{
    LOCAL("local","DEV","http://127.0.0.1:8151/config/developer/push"),
    MID("mid","DEV","http://mid.config-push.example/config/developer/push"),
    RD("rd","DEV","http://rd.config-push.example/config/developer/push"),
    TEST("test","DEV","http://test.config-push.example/config/developer/push"),
    PROD("prod","PROD","http://prod.config-push.example/config/developer/push"),
    DF("df","PROD","http://df.config-push.example/config/developer/push");

    private final String value;
    private final String env;
    private final String domain;

    PushEnv(String value, String env, String domain){
        this.env = env;
        this.value = value;
        this.domain = domain;
    }

    public String getValue(){
        return value;
    }

    public String getEnv(){
        return env;
    }

    public String getDomain(){
        return domain;
    }

    public static String getDomain(String value){
        // Upper-cases the name before valueOf, so "prod" and "Prod" both resolve to PROD; an
        // unknown name throws IllegalArgumentException and a null name throws
        // NullPointerException.
        PushEnv pushEnv = PushEnv.valueOf(value.toUpperCase());
        return pushEnv.getDomain();
    }

    /**
     * Same case-insensitive lookup as getDomain(String), but returns the constant itself.
     */
    public static PushEnv parse(String value){
        return PushEnv.valueOf(value.toUpperCase());
    }

}
