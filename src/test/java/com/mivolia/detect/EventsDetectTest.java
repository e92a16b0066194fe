/*
 * Feeds synthetic five-second signals through EventsDetect.detectEvents and checks the parsed
 * DetectionResult: the silent flag, the number of events, their snoring or grinding labels and
 * their index bounds. A second test overrides the native call with a fixed answer string to pin
 * down how the parser treats a field that is not a number.
 */
package com.mivolia.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsDetectTest {

	/**
	 * Sample rate in Hz; N is five seconds of it, 110250 samples.
	 */
	private static final int FS = 22050;
	private static final int N = FS * 5;

	// J28: the native detector's answer for silent, snore-like and grind-like chunks, parsed.
	@Test
	public void detectsSilenceSnoringAndGrinding() {
		EventsDetect detect = new EventsDetect();
		float[] quiet = new float[N];
		float[] snore = new float[N];
		float[] grind = new float[N];
		// A fixed seed makes the three signals the same on every run.
		Random random = new Random(1);
		for (int i = 0; i < N; i++) {
			quiet[i] = (float) (random.nextGaussian() * 0.001);
			// 1 s snores of a 110 Hz tone every 2.5 s
			double t = (i % (FS * 5 / 2)) / (double) FS;
			snore[i] = t < 1 ? (float) (0.4 * Math.sin(Math.PI * t) * Math.sin(2 * Math.PI * 110 * i / FS)) : quiet[i];
			// 30 ms noise bursts every 150 ms
			grind[i] = i % (FS * 15 / 100) < FS * 3 / 100 ? (float) (random.nextGaussian() * 0.3) : quiet[i];
		}

		DetectionResult silent = detect.detectEvents(quiet, FS, null, null);
		assertTrue(silent.silent);
		assertEquals(0, silent.events.size());

		DetectionResult snoring = detect.detectEvents(snore, FS, null, null);
		assertFalse(snoring.silent);
		assertEquals(2, snoring.events.size());
		assertTrue(snoring.hasSnoring());
		assertFalse(snoring.hasGrinding());
		assertInside(snoring);

		DetectionResult grinding = detect.detectEvents(grind, FS, null, null);
		assertFalse(grinding.silent);
		assertTrue(grinding.events.size() >= 30);
		assertTrue(grinding.hasGrinding());
		assertFalse(grinding.hasSnoring());
		assertInside(grinding);
	}

	private static void assertInside(DetectionResult result) {
		for (SleepEvent e : result.events) {
			// Each event must satisfy start <= peak index <= end, stay inside the N-sample chunk,
			// and carry exactly four assessments.
			assertTrue(0 <= e.start && e.start <= e.magnitudeIndex && e.magnitudeIndex <= e.end && e.end < N);
			assertEquals(4, e.assessments.size());
		}
	}

	// A field that does not parse drops its event and stops parsing; earlier events stay.
	@Test
	public void unparsableFieldDropsEventAndKeepsEarlier() {
		// The override replaces the native detector, so the signal passed in is ignored and the
		// parser sees only this string.
		EventsDetect detect = new EventsDetect() {
			@Override
			public String detectSnoringInSignalJNI(float[] signal, long fs, String config) {
				// After the leading field, each event is nine semicolon-separated fields ending in
				// its label, as the asserts below read them. The second event's third field is
				// "x".
				return "0;0.1;0.2;0.6;0.1;0.4;700;500;900;SNORING;"
						+ "0.1;0.7;x;0.1;0.6;1500;1200;1800;GRINDING;"
						+ "0.1;0.7;0.1;0.1;0.6;2500;2200;2800;GRINDING;";
			}
		};
		DetectionResult result = detect.detectEvents(new float[0], FS, null, null);
		assertFalse(result.silent);
		// Only the first event survives; the third is well formed but is lost because parsing
		// stopped at the second.
		assertEquals(1, result.events.size());
		SleepEvent e = result.events.get(0);
		assertEquals("SNORING", e.label);
		assertEquals(0.4, e.difference, 1e-9);
		assertEquals(700L, (long) e.magnitudeIndex);
		assertEquals(500L, (long) e.start);
		assertEquals(900L, (long) e.end);
		assertFalse(result.hasGrinding());
	}
}
