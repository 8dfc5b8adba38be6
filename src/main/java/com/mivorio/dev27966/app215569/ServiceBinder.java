/*
 * A generic binder for in-process binding; clients call serviceRef.get() and must handle null once
 * the service has been collected.
 */
package com.mivorio.dev27966.app215569;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds only a weak reference to the service, so
 * a client that outlives the service gets null rather than keeping it alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
