package com.ixlerel.dev6308.app609973;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The type parameter lets clients take the service from serviceRef without a cast.
 */
public class ServiceBinder<S> extends Binder {
    // Weak, so a bound client does not keep a destroyed service alive; get() may return null.
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
