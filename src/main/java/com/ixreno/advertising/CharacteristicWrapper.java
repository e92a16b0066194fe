package com.ixreno.advertising;

/**
 * Element type of Defaults' characteristic lists.
 */
public class CharacteristicWrapper {
}
