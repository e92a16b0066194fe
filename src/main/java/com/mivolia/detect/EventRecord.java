/*
 * Sleep event with extra index and underlyingEvents counters, starting with an empty assessment
 * list and zeroed numbers.
 */
package com.mivolia.detect;

import java.util.ArrayList;

public class EventRecord extends SleepEvent {
	public int index;
	public int underlyingEvents;

	public EventRecord() {
		assessments = new ArrayList<Double>();
		difference = 0.0;
		magnitudeIndex = 0L;
		start = 0L;
		end = 0L;
	}
}
