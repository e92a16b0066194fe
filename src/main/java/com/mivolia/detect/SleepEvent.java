/*
 * Shared shape of detector events, ordered by ascending start so sorting a list of them puts
 * earlier starts first; both start values must be non-null since they are unboxed.
 */
package com.mivolia.detect;

import java.util.ArrayList;

public class SleepEvent implements Comparable {

	public Double difference;
	public Long magnitudeIndex;
	public Long start;
	public Long end;
	public String label;
	public ArrayList<Double> assessments = new ArrayList<>();

	@Override
	public int compareTo(Object o){
		SleepEvent second = (SleepEvent)o;
		return compareByStart(second);
	}

	public int compareByStart(SleepEvent second) {
		return (this.start > second.start) ? 1 : (this.start < second.start) ? -1 : 0 ;
	}

}
