/*
 * Fills a node list with two loopback nodes and walks the queue built by generate211Queue.
 */
package com.priberix.admiral.client.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

/**
 * The 2:1:1 rule: the first node twice, then another one, then the queue is used up.
 */
public class AdmiralServerNodeListTest {

    @Test
    public void rule211WithTwoNodes() {
        AdmiralServerNodeList nodeList = new AdmiralServerNodeList();
        // Same host but different ports, so the two addresses compare unequal.
        nodeList.addOptimal(Arrays.asList(new AdmiralNode("127.0.0.1", 1001), new AdmiralNode("127.0.0.1", 1002)));
        nodeList.generate211Queue();

        InetSocketAddress first = nodeList.getAddressWithRule211();
        assertEquals(first, nodeList.getAddressWithRule211());
        assertNotEquals(first, nodeList.getAddressWithRule211());
        // Four calls on two nodes give the first, the first again, the other one, then null.
        assertNull(nodeList.getAddressWithRule211());
    }
}
