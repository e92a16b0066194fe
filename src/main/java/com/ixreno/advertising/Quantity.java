/*
 * Self-typed generic base; each subclass supplies its single amount through getAmount.
 */
package com.ixreno.advertising;

/**
 * Base of the package's measured values (Duration, Percent): each has one amount.
 */
public abstract class Quantity<T extends Quantity<T>> {
    protected abstract double getAmount();
}
