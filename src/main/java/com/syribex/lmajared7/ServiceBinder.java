/*
 * A Binder carrying the service. Clients read it through service.get(), which returns null once
 * the service object has been collected.
 */
package com.syribex.lmajared7;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that outlives the
 * service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> service;

    public ServiceBinder(T service)
    {
        this.service = new WeakReference<T>(service);
    }
}
