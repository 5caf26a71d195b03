package com.garbenor.sholawat_nabi_terbaik;

import android.os.Binder;

/**
 * Hands a bound client the service it is bound to.
 */
public class CacheBinder<T> extends Binder {
    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
