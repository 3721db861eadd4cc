/*
 * Lists data centers, each carrying a lowercase string value.
 */
package com.priberix.admiral.client.net;

public enum DataCenter {
    IDC("idc"),
    AWS("aws"),
    TCLOUD("tcloud"),
    QINGCLOUD("qingcloud"),
    ;

    private String value;

    DataCenter(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static DataCenter parse(String value) {
        // Upper-cases the input and matches the constant name, so "aws" gives AWS; unknown names
        // throw IllegalArgumentException.
        return valueOf(value.toUpperCase());
    }
}
