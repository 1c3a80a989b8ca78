package net.privorio.sayra.sawas;

/**
 * What follows a CacheDeleteTask: the entry is marked incomplete and READY with a DELETED
 * broadcast, or an error broadcast says the file could not be deleted.
 */
public class DeleteAction {
    final AudioCacheService service;
    final String uri, path;

    public DeleteAction(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void done(boolean deleted) {
        if (deleted) {
            service.setComplete(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastErrorMessage(uri, "Unable to delete " + path);
        }
    }
}
