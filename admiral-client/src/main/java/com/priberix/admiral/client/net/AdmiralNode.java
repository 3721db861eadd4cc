/*
 * Holds the ip and port of an immutable server node and compares nodes by value, so nodes can act
 * as map or set keys.
 */
package com.priberix.admiral.client.net;

import java.net.InetSocketAddress;

/**
 * Admiral服务端节点
 */
public class AdmiralNode implements Cloneable {

    private final String ip;

    private final int port;

    public AdmiralNode(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public InetSocketAddress getAddress() {
        // Builds a new InetSocketAddress on each call; that constructor tries to resolve the host
        // name.
        return new InetSocketAddress(ip, port);
    }

    @Override
    public AdmiralNode clone() {
        // Builds a new node rather than calling super.clone(), so no CloneNotSupportedException
        // can arise.
        return new AdmiralNode(ip, port);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdmiralNode)) {
            return false;
        }
        AdmiralNode other = (AdmiralNode) o;
        return port == other.port && (ip == null ? other.ip == null : ip.equals(other.ip));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null ip hashes as 0, so a node with a null ip and port 80
        // hashes to 80.
        return 31 * (ip == null ? 0 : ip.hashCode()) + port;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
