package com.priberix.admiral.client.dependency.netty.util.internal;

import java.util.Iterator;

/**
 * An {@link Iterator} which can be used again after it was exhausted by calling {@link #rewind()}.
 */
public interface ReusableIterator<E> extends Iterator<E> {
    /**
     * Makes this iterator available for reuse without iterating from scratch.
     */
    void rewind();
}
