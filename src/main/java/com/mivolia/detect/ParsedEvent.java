package com.mivolia.detect;

import java.util.ArrayList;

/**
 * Event parsed from the native detector output
 */
public class ParsedEvent extends SleepEvent {

	/**
	 * Numeric fields start at zero and assessments empty. The label stays null until parsing sets
	 * it.
	 */
	public ParsedEvent() {
		assessments = new ArrayList<Double>();
		difference = 0.0;
		magnitudeIndex = 0L;
		start = 0L;
		end = 0L;
	}
}
