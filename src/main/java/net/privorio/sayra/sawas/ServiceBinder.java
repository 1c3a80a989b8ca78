package net.privorio.sayra.sawas;

import android.os.Binder;

/**
 * Returned by AudioCacheService.onBind; hands a bound client the service.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
