package com.cynevo.tilawahmuammarza;

import android.os.Binder;

/**
 * Hands a bound client the object that the service made it with.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
