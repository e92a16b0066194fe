package com.ixreno.advertising;

/**
 * Element type of Defaults' descriptor lists.
 */
public class DescriptorWrapper {
}
