/*
 * Runs a native detector over a float signal and turns its semicolon-delimited text answer into a
 * DetectionResult. The library loads once at class initialisation; detectEvents calls it,
 * optionally appends timing and the raw answer to a log file, parses a leading silence field and
 * then repeated nine-field events, and finally appends a readable report of the result through the
 * same appendToLog writer.
 */
package com.mivolia.detect;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventsDetect {
	public native String detectSnoringInSignalJNI(
			float[] signal,
			long signalSamplingFrequency,
			String configParams);

	static {
		// Runs once at class initialisation; if the library cannot be found, loading fails with
		// UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("GrindingPredictionJavaLib");
	}

	/**
	 * Runs the native detector on a signal and parses the
	 * detected events
	 *
	 * @param signal The clip recorded signal
	 * @param signalSamplingFrequency The sampling frequency of the recorded signal
	 * @param logFileName Path to debug log file or null if logging not needed
	 * @param settings Configuration passed to the native detector
	 * @return the parsed detection result
	 */
	public DetectionResult detectEvents(
											float[] signal,
											long signalSamplingFrequency,
											String logFileName,
											String settings) {

		// The timer and log file are set up only when a log path is given; otherwise both logging
		// steps are skipped.
		long t = 0;
		File logFile = null;
		if (logFileName != null) {
			logFile = new File(logFileName);
			t = System.currentTimeMillis();
		}

		Log.i("EventsDetect.java", "going to JNI");
		String ans = detectSnoringInSignalJNI(signal, signalSamplingFrequency, settings);
		Log.i("EventsDetect.java", "back from JNI");
		Log.i("myApp", "Output: " + ans);

		if (logFile != null) {
			long tOut = System.currentTimeMillis();
			double detectionTime = (tOut - t) / 1000.0;
			appendToLog(logFile, "Detection time = " + detectionTime + "s" +
					"\nRaw lib output:\n" + ans);
		}

		DetectionResult parsedPrediction = new DetectionResult();

		// parse prediction result:
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// A fixed '.' separator makes parsing independent of the device locale, where a comma
		// separator would misread values like 0.75.
		symbols.setDecimalSeparator('.');
		DecimalFormat format = new DecimalFormat("0.#");
		format.setDecimalFormatSymbols(symbols);
		// Each field is read as substring(oldPlace, currentPlace) including its trailing ';',
		// which parse accepts because it only needs a number at the start.
		int currentPlace = 0; // index in ans string

		int silent;
		int oldPlace = currentPlace;
		// With no ';' at all, indexOf returns -1, currentPlace becomes 0, the empty substring
		// fails to parse and silent falls back to -10000.
		currentPlace = ans.indexOf(";", currentPlace) + 1;
		try {
			silent = format.parse(ans.substring(oldPlace, currentPlace)).intValue();
		} catch (ParseException e) {
			Log.i("myApp", "current double doesn't parsed");
			e.printStackTrace();
			silent = -10000;
		}
		// Only a positive value counts as silent, e.g. "1;" gives true while "0;" or the fallback
		// gives false.
		parsedPrediction.silent = silent > 0;
		Log.d("tag", "onCreate() Restoring previous state");

		double assessment;
		long startIndex;
		long endIndex;
		long magnitudeIndex;
		double diff;
		// Each event is nine fields, each ended by ';': four assessments, difference,
		// magnitudeIndex, start, end, label.
		while (true) {
			// stop when there is no next field:
			oldPlace = currentPlace;
			// indexOf returning -1 is the only way currentPlace becomes non-positive; it marks the
			// end of the answer and ends parsing without error.
			currentPlace = ans.indexOf(";", currentPlace) + 1;
			if (currentPlace <= 0) {
				break;
			}

			ParsedEvent evt = new ParsedEvent();
			Log.d("tag", "onCreate() Restoring previous state");

			try {
				assessment = format.parse(ans.substring(oldPlace, currentPlace)).doubleValue();
				Log.i("myApp", "parse assessment 0");
			} catch (ParseException e) {
				Log.i("myApp", "current double doesn't parsed");
				e.printStackTrace();
				// A field that fails to parse drops the event being built and stops reading the
				// rest of the answer; events already added stay in the result.
				break;
			}
			evt.assessments.add(assessment);

			oldPlace = currentPlace;
			currentPlace = ans.indexOf(";", currentPlace) + 1;
			try {
				assessment = format.parse(ans.substring(oldPlace, currentPlace)).doubleValue();
				Log.i("myApp", "parse assessment 1");
			} catch (ParseException e) {
				Log.i("myApp", "current double doesn't parsed");
				e.printStackTrace();
				break;
			}
			evt.assessments.add(assessment);

			oldPlace = currentPlace;
			currentPlace = ans.indexOf(";", currentPlace) + 1;
			try {
				assessment = format.parse(ans.substring(oldPlace, currentPlace)).doubleValue();
				Log.i("myApp", "parse assessment 2");
			} catch (ParseException e) {
				Log.i("myApp", "current double doesn't parsed");
				e.printStackTrace();
				break;
			}
			evt.assessments.add(assessment);

			oldPlace = currentPlace;
			currentPlace = ans.indexOf(";", currentPlace) + 1;
			try {
				assessment = format.parse(ans.substring(oldPlace, currentPlace)).doubleValue();
				Log.i("myApp", "parse assessment 3");
			} catch (ParseException e) {
				Log.i("myApp", "current double doesn't parsed");
				e.printStackTrace();
				break;
			}
			evt.assessments.add(assessment);

			oldPlace = currentPlace;
			currentPlace = ans.indexOf(";", currentPlace) + 1;
			try {
				diff = format.parse(ans.substring(oldPlace, currentPlace)).doubleValue();
				Log.i("myApp", "parse assessment Diff");
			} catch (ParseException e) {
				Log.i("myApp", "current double doesn't parsed");
				e.printStackTrace();
				break;
			}
			evt.difference = diff;

			oldPlace = currentPlace;
			currentPlace = ans.indexOf(";", currentPlace) + 1;
			try {
				// Index-like fields go through longValue, so a fractional value is truncated, e.g.
				// "12.7" becomes 12.
				magnitudeIndex = format.parse(ans.substring(oldPlace, currentPlace)).longValue();
			} catch (ParseException e) {
				Log.i("myApp", "current double doesn't parsed");
				e.printStackTrace();
				break;
			}
			evt.magnitudeIndex = magnitudeIndex;

			oldPlace = currentPlace;
			currentPlace = ans.indexOf(";", currentPlace) + 1;
			try {
				startIndex = format.parse(ans.substring(oldPlace, currentPlace)).longValue();
			} catch (ParseException e) {
				Log.i("myApp", "current double doesn't parsed");
				e.printStackTrace();
				break;
			}
			evt.start = startIndex;

			oldPlace = currentPlace;
			currentPlace = ans.indexOf(";", currentPlace) + 1;
			try {
				endIndex = format.parse(ans.substring(oldPlace, currentPlace)).longValue();
			} catch (ParseException e) {
				Log.i("myApp", "current double doesn't parsed");
				e.printStackTrace();
				break;
			}
			evt.end = endIndex;

			oldPlace = currentPlace;
			// The label is taken up to but excluding its ';', unlike the numeric fields, so
			// currentPlace is moved past the separator afterwards.
			currentPlace = ans.indexOf(";", currentPlace);
			evt.label = ans.substring(oldPlace, currentPlace);

			currentPlace += 1;
			// An event is added only after all nine fields have been read.
			parsedPrediction.events.add(evt);
		}

		if (logFile != null) {
			writeReport(logFile, parsedPrediction);
		}
		return parsedPrediction;
	}

	private void appendToLog(File logFile, String content) {
		if (logFile == null || content == null) return;
		try {
			// Append mode makes output from successive runs accumulate; a write failure is only
			// logged as a warning and does not change the returned result.
			FileWriter writer = new FileWriter(logFile, true);
			writer.write(content);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			Log.w("SnoreDetect.java", "write to log file failed", e);
		}
	}

	private void writeReport(File logFile, DetectionResult predictionResult){
		String reportStr = "\nParsed prediction:\n";
		if (predictionResult.silent)
			reportStr += "Silent\n";
		else
			reportStr += "Not silent\n";
		for(int i = 0; i < predictionResult.events.size(); i++){
			SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss");
			// The timestamp is the wall-clock time when the report is built, not a time taken from
			// the event.
			Date eventTime = new Date(System.currentTimeMillis());
			String dateText = df.format(eventTime) + ": ";
			SleepEvent event = predictionResult.events.get(i);
			reportStr +=dateText + "snoring event " + i + ":\n";
			reportStr += "magId-start-end: " + event.magnitudeIndex + ", " + event.start
						+ ", " + event.end +'\n';

		}
		reportStr += '\n';
		appendToLog(logFile, reportStr);
	}
}
