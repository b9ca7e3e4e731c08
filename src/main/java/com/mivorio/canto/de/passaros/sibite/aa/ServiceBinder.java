package com.mivorio.canto.de.passaros.sibite.aa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a bound service returns from onBind. It holds only a weak reference, so a client
 * that keeps the binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
