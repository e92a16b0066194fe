package com.ixreno.advertising;

/**
 * Plain mutable holder. Both fields start unset, so data is null until assigned.
 */
public class ManufacturerData {
    /**
     * The manufacturer ID
     */
    public short manufacturerId;

    /**
     * The manufacturer specific data
     */
    public byte[] data;
}
