/*
 * PHY combinations, each a primary PHY, a secondary PHY and a coding option, with a lookup from a
 * primary/secondary pair back to its constant.
 */
package com.ixreno.advertising;

public enum PhyMode {
	DEFAULT(1, 1, 0)
	,     HIGH_SPEED(2, 2, 0)
	,     LONG_RANGE_2X(4, 4, 1)
	,     LONG_RANGE_4X(4, 4, 2)
	;

	/**
	 * Compares only the two PHYs and ignores the coding option. For (4, 4) the loop returns
	 * LONG_RANGE_2X, which is declared first, and any unmatched pair falls back to DEFAULT.
	 */
	public static PhyMode fromPhys(int primaryPhy, int secondaryPhy) {
		for (PhyMode mode : cachedValues()) {
			if (mode.getPrimaryPhy() == primaryPhy && mode.getSecondaryPhy() == secondaryPhy)
				return mode;
		}
		return PhyMode.DEFAULT;
	}

	private static PhyMode[] valuesCache;
	/**
	 * Keeps one array because every values() call returns a fresh copy.
	 */
	private static PhyMode[] cachedValues() {
		if (valuesCache == null) {
			valuesCache = PhyMode.values();
		}
		return valuesCache;
	}

	private final int primaryPhy;
	private final int secondaryPhy;
	private final int codingOption;

	private PhyMode(int primaryPhy, int secondaryPhy, int codingOption) {
		this.primaryPhy = primaryPhy;
		this.secondaryPhy = secondaryPhy;
		this.codingOption = codingOption;
	}

	public int getPrimaryPhy() {
		return primaryPhy;
	}

	public int getSecondaryPhy() {
		return secondaryPhy;
	}

	public int getCodingOption() {
		return codingOption;
	}
}
