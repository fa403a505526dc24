package com.brinomex.zike;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound client the service it is bound to.
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
