/*
 * Immutable time span stored both as fractional seconds and as whole milliseconds and built only
 * through static factories. Static helpers treat a null, zero or negative span as unset.
 */
package com.ixreno.advertising;

public final class Duration extends Quantity<Duration> {
	public static final Duration
		MINUS_ONE = ofSeconds(-1),
		INFINITE = ofSeconds(Double.POSITIVE_INFINITY),
		ZERO = ofSeconds(0),
		ONE_SECOND = ofSeconds(1),
		FIVE_SECONDS = ofSeconds(5),
		TEN_SECONDS = ofSeconds(10)
	;

	/**
	 * A null duration reads as -1 seconds, the value of MINUS_ONE.
	 */
	public static double toSeconds(Duration duration) {
		if (duration == null) return MINUS_ONE.getSeconds();
		return duration.getSeconds();
	}

	/**
	 * The long cast truncates toward zero, so 0.0015 s gives 1 ms, and INFINITE's millis become
	 * Long.MAX_VALUE.
	 */
	public static Duration ofSeconds(double seconds) {
		return new Duration(seconds, (long) (1000 * seconds));
	}

	public static Duration ofMinutes(int minutes) {
		return ofSeconds(minutes * 60);
	}

	public static Duration ofMillis(long millis) {
		return new Duration(millis / 1000d, millis);
	}

	public static Duration between(long startMillis, long endMillis) {
		return ofMillis(endMillis - startMillis);
	}

	/**
	 * Takes a boxed Double so that null is accepted and counts as non-positive; primitive callers
	 * are autoboxed.
	 */
	public static boolean isNonPositive(Double seconds) {
		return seconds == null || seconds <= 0;
	}

	public static boolean isPositive(double seconds) {
		return !isNonPositive(seconds);
	}

	public static boolean isSet(Duration duration) {
		return !isUnset(duration);
	}

	/**
	 * Null, zero and negative spans are all unset, so ZERO and MINUS_ONE are unset while INFINITE
	 * counts as set.
	 */
	public static boolean isUnset(Duration duration) {
		if (duration == null) return true;

		return isNonPositive(duration.seconds);
	}

	private final double seconds;
	private final long millis;

	public double getSeconds() {
		return seconds;
	}

	public long getMillis() {
		return millis;
	}

    @Override
    protected double getAmount() {
        return seconds;
    }

    private Duration(double seconds, long millis) {
		this.seconds = seconds;
		this.millis = millis;
	}

	@Override public String toString() {
		return NumberFormatting.format(getSeconds()) + "secs/" + getMillis() + "millis";
	}
}
