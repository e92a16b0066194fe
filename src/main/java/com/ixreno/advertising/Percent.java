/*
 * Immutable percentage. ofValue clamps its input into 0 to 100, ofPercent stores its integer
 * unchecked, and toString shows the value rounded with a percent sign.
 */
package com.ixreno.advertising;

public final class Percent extends Quantity<Percent> {
	public static final Percent
		ZERO = ofPercent(0),
		FULL = ofPercent(100)
	;

	public static Percent ofValue(double value) {
		return new Percent(clamp(value));
	}

    public static Percent ofPercent(int percent) {
        return new Percent(percent);
    }

	/**
	 * Pins out-of-range input to the nearest bound, e.g. -5 becomes 0 and 140 becomes 100.
	 */
	private static double clamp(double value) {
		value = value < 0 ? 0 : value;
		value = value > 100 ? 100 : value;
		return value;
	}

	private final double value;

	private Percent(double value) {
		this.value = value;
	}

	public int getRounded() {
		return (int) Math.round(value);
	}

    @Override
    protected double getAmount() {
        return value;
    }

    @Override
	public String toString() {
		return getRounded() + "%";
	}
}
