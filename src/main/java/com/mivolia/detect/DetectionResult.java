/*
 * Holds one detection run: a silence flag and the parsed events, which each check scans for an
 * exact, case-sensitive label match.
 */
package com.mivolia.detect;

import java.util.ArrayList;

public class DetectionResult {

	public boolean silent;
	public ArrayList<SleepEvent> events = new ArrayList<>();

	public boolean hasGrinding() {
		for (SleepEvent e : events) {
			if (e.label.equals("GRINDING"))
				return true;
		}
		return false;
	}

	public boolean hasSnoring() {
		for (SleepEvent e : events) {
			if (e.label.equals("SNORING"))
				return true;
		}
		return false;
	}
}
