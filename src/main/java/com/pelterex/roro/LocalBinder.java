/*
 * Wraps a service object so that a client bound in the same process can call it directly.
 */
package com.pelterex.roro;

import android.os.Binder;

/**
 * Hands a service to a client bound in the same process.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service) { this.service = service; }

    public T getService() { return service; }
}
