package net.privorio.sayra.sawas;

/**
 * Passes a status change of the service's cache on as the STATUS_CHANGE broadcast and to the
 * listener that a bound client set with AudioCacheService.setListener.
 */
public class ServiceListener implements AudioCacheListener {
    final AudioCacheService service;

    public ServiceListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
        if (service.listener != null) {
            service.listener.onStatusChange(uri, status);
        }
    }
}
