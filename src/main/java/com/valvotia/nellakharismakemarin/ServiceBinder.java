package com.valvotia.nellakharismakemarin;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands a local service to the client that binds it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() can return null.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
