package com.ixreno.advertising;

/**
 * Mutable box for one value. The no-argument constructor leaves value null.
 */
public final class Holder<T>
{
	public T value;

	public Holder()
	{
		this.value = null;
	}

	public Holder(final T value_)
	{
		this.value = value_;
	}
}
