package com.mivolia.core;

import android.content.Context;

import java.util.HashMap;

public class IntPairMap extends HashMap<Integer, Integer> {

    public int defaultLevelA = 10;
    public int defaultLevelB = 10;

    public IntPairMap(Context context) {

        AppSettings appSettings = AppSettings.getInstance(context);

        if(appSettings.getRateList() != null && !appSettings.getRateList().equals("")) {

            String list = appSettings.getRateList();
            loadPairs(list);

        } else {
            loadPairs("");
            appSettings.setRateList("");
        }

    }

    public void loadPairs(String ratePairs) {

        String[] pairs = ratePairs.split("");
        for(int i = 0; i < pairs.length; i++) {
            String[] pair = pairs[i].split("");
            put( Integer.parseInt(pair[0] ), Integer.parseInt(pair[1]) );
        }

    }

}
