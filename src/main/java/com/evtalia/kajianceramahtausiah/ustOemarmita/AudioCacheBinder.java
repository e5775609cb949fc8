package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class AudioCacheBinder<S> extends Binder {
    private final S service;

    public AudioCacheBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
