/*
 * A ServiceBinder for a service of type S, passing the service up unchanged.
 */
package com.ixlerel.dev6308.app609973;

public class LocalBinder<S> extends ServiceBinder<S> {

    public LocalBinder(S service) {
        super(service);
    }
}
