/*
 * Pairs a report name with its recording ids; the list is stored as passed, not copied.
 */
package com.mivolia.core;

import java.util.List;

public class ReportItem {
    public final List<Integer> recordingIds;
    public final String name;

    public ReportItem(List<Integer> recordingIds, String name) {
        this.recordingIds = recordingIds;
        this.name = name;
    }
}
