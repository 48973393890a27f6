/*
 * Wraps a service instance in a Binder, so a client can cast what onBind returned and get the same
 * service object back through getService.
 */
package com.telvora.app;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a service returns from onBind, so that a client bound in the same process can call
 * the service directly.
 */
public class ServiceBinder<S extends Service> extends Binder {

    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return this.service;
    }
}
