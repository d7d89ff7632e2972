package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the local service itself, through serviceRef.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
