/*
 * Turns doubles into display text with no exponent; since BigDecimal.valueOf starts from the
 * double's shortest decimal form, 1e20 prints as 100000000000000000000.
 */
package com.ixreno.advertising;

import java.math.BigDecimal;

public final class NumberFormatting {
    /**
     * Plain decimal without trailing zeros: 1.0 gives "1", 0.25 gives "0.25"; infinities and NaN
     * as Double.toString gives them.
     */
    public static String format(double value) {
        if (Double.isInfinite(value) || Double.isNaN(value)) return Double.toString(value);
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private NumberFormatting() {
    }
}
