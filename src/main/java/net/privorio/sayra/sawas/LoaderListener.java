package net.privorio.sayra.sawas;

/**
 * The ServiceListener of a map that AudioCacheLoader loaded, reached through the loader receiver.
 */
public class LoaderListener extends ServiceListener {

    public LoaderListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
