/*
 * An iterator already at its end: hasNext always answers false and next always throws
 * NoSuchElementException, as the Iterator contract requires.
 */
package com.ixreno.advertising;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over nothing. It holds no state, so one instance can serve every loop.
 */
public final class EmptyIterator<T> implements Iterator<T> {
    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        throw new NoSuchElementException();
    }
}
