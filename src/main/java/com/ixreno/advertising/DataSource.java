package com.ixreno.advertising;

/**
 * A source of bytes (Defaults.EMPTY_DATA).
 */
public interface DataSource {
}
