package com.melvetra.ringtonesmobilelegend;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to its clients through a weak reference.
 *
 * @param <S> The type of the service.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}
