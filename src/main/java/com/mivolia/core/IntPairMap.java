/*
 * Integer-to-integer map loaded from the saved rate list, a ';'-separated string of key:value
 * pairs. When none is saved, the built-in default is loaded and written back to settings, so later
 * instances read it from there.
 */
package com.mivolia.core;

import android.content.Context;

import java.util.HashMap;

public class IntPairMap extends HashMap<Integer, Integer> {

    public int defaultLevelA = 10;
    public int defaultLevelB = 10;
    public int maxKey = 0;

    // "key:value" pairs separated by ";": events 1..10 with Constants.snoringWeights
    private static final String DEFAULT_LIST = "1:40;2:35;3:26;4:22;5:18;6:13;7:10;8:6;9:3;10:1";

    public IntPairMap(Context context) {

        AppSettings appSettings = AppSettings.getInstance(context);

        if(appSettings.getRateList() != null && !appSettings.getRateList().equals("")) {

            String list = appSettings.getRateList();
            loadPairs(list);

        } else {
            loadPairs(DEFAULT_LIST);
            appSettings.setRateList(DEFAULT_LIST);
        }

    }

    /**
     * Entries are added to what is already in the map: a repeated key overwrites the earlier
     * value, a malformed number throws NumberFormatException, and maxKey only grows, reaching 10
     * for the default list.
     */
    public void loadPairs(String ratePairs) {

        String[] pairs = ratePairs.split(";");
        for(int i = 0; i < pairs.length; i++) {
            String[] pair = pairs[i].split(":");
            put( Integer.parseInt(pair[0] ), Integer.parseInt(pair[1]) );
            maxKey = Math.max(maxKey, Integer.parseInt(pair[0]));
        }

    }

}
