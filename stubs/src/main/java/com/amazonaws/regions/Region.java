// Stand-in for the AWS Android SDK's com.amazonaws.regions.Region: one instance per Regions value.
package com.amazonaws.regions;

import java.util.EnumMap;
import java.util.Map;

public final class Region {

    private static final Map<Regions, Region> REGIONS = new EnumMap<>(Regions.class);

    private final Regions region;

    private Region(Regions region) {
        this.region = region;
    }

    public static synchronized Region getRegion(Regions region) {
        Region result = REGIONS.get(region);
        if (result == null) {
            result = new Region(region);
            REGIONS.put(region, result);
        }
        return result;
    }
}
