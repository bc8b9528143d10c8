package com.ValviRio.SaifNabil;

import android.os.Binder;

/**
 * The Binder that a bound service returns from onBind, handing its callers the service itself.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
