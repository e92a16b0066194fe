package com.mivolia.core;

import java.util.List;

public class PatternData {
    public final List<Integer> indices;
    public final String text;

    public PatternData(List<Integer> indices, String text) {
        this.indices = indices;
        this.text = text;
    }
}
