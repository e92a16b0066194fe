// Stand-in for the AWS Android SDK's com.amazonaws.regions.Regions (the region names the app uses).
package com.amazonaws.regions;

public enum Regions {
    EU_WEST_1,
    US_WEST_2
}
