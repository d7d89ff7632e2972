package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself; the reference is weak so that a client
 * that outlives the service does not keep it alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
