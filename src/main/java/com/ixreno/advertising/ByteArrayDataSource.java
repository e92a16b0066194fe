/*
 * Exposes a byte array as a DataSource, holding the caller's array itself, not a copy.
 */
package com.ixreno.advertising;

/**
 * A DataSource over a byte array.
 */
public class ByteArrayDataSource implements DataSource {
    private final byte[] bytes;

    public ByteArrayDataSource(byte[] bytes) {
        this.bytes = bytes;
    }
}
