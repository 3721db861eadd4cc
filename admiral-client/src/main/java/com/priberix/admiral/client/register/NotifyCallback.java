/*
 * Single-method callback that takes a data string; RegistryClient's subscribe and callback accept
 * one.
 */
package com.priberix.admiral.client.register;

public interface NotifyCallback {

    void execute(String data);
}
