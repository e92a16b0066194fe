package com.ixreno.advertising;

/**
 * Element type of Defaults' service lists.
 */
public class ServiceWrapper {
}
