/*
 * Keeps a cache of downloaded audio files keyed by source URI and runs the slow work as separate
 * started services: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, and
 * FileDownloader fetches audio. Three nested receivers, registered in onCreate and unregistered in
 * onDestroy, take those services' result broadcasts and re-send them under AudioCache actions.
 * currentFile, pendingFile, loadingFile and savingFile are shared with the receivers. Switching
 * cache files follows a fixed order: setCacheFile saves the current file first, and the saver
 * receiver then loads the pending one. Every AudioCache interface call is forwarded to the cache
 * field.
 */
package net.privorio.sayra.sawas;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by delegating to the cache field. Requests arrive either from bound
 * clients through the binder or as start intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCache {
    
    /**
     * Name of the cache file whose contents are in cache. It is set only when the loader reports
     * LOADED for the file being loaded. While it is empty, setCacheFile loads the requested file
     * directly instead of saving first.
     */
    String currentFile = "";
    
    /**
     * File to load once the save of currentFile ends. It is cleared when its load starts, when it
     * becomes current, or when the same file is requested again.
     */
    String pendingFile = "";
    
    /**
     * Replaced by the map parcelled back from AudioCacheLoader on LOADED and set to null in
     * onDestroy. The delegating methods below guard against that null.
     */
    AudioCache cache = new AudioCacheMap();
    
    private AudioCacheSaverReceiver saverReceiver;
    
    private AudioCacheLoaderReceiver loaderReceiver;
    
    private FileDownloaderReceiver downloaderReceiver;
    
    AudioCacheListener listener;
    
    /**
     * Name of the file the running loader or saver job works on, or empty when idle. It is used to
     * drop a second request for the same file and to ignore result broadcasts about other files.
     */
    String loadingFile, savingFile;
    
    /**
     * Set true when a loader or saver job starts. Cleared when a matching result arrives or when
     * the receivers are set up or torn down.
     */
    boolean loading, saving;
    
    private final Handler handler = new Handler();
    
    /**
     * From API 33 (TIRAMISU) this registers with RECEIVER_NOT_EXPORTED, so only broadcasts sent
     * from within the app reach the receiver. Older versions use the two-argument overload, which
     * lacks the flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Starts AudioCacheLoader for filename, and its result comes back through
     * AudioCacheLoaderReceiver. Nothing happens for a null or empty name, a null cache, or a file
     * already being loaded, so repeated requests start only one loader. Clearing a matching
     * pendingFile stops a later saver result from loading the same file again.
     */
    final void loadCache(String filename){
        
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)){
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("net.privorio.sayra.sawas.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(i);
            if(filename.equals(pendingFile)){
                pendingFile = "";
            }
        }
    }
    
    /**
     * Each broadcast method sends an implicit broadcast with an AudioCache action and the default
     * category, carrying the file name, URI or path as extras for listeners outside this class.
     */
    final void broadcastLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction("net.privorio.sayra.sawas.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.privorio.sayra.sawas.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction("net.privorio.sayra.sawas.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.privorio.sayra.sawas.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    
    /**
     * Starts AudioCacheSaver with the whole map parcelled into the intent. The cast requires cache
     * to be an AudioCacheMap. A second request for the file already being saved, or a null or
     * empty name, is ignored.
     */
    private void saveCache(String filename){
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)){
            Intent i = new Intent(this, AudioCacheSaver.class);
            i.putExtra("net.privorio.sayra.sawas.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            i.putExtra("net.privorio.sayra.sawas.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(i);
        }
    }
    
    final void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction("net.privorio.sayra.sawas.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.privorio.sayra.sawas.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    
    /**
     * Error without a file name or message: the FILE extra is empty. Loader and saver failures,
     * and downloads that fail without a message, are reported this way.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("net.privorio.sayra.sawas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.privorio.sayra.sawas.extra.FILE", "");
        sendBroadcast(intent);
    }
    
    /**
     * The status travels as its enum name, so a receiver can turn it back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheStatus status){
        Intent intent = new Intent();
        intent.setAction("net.privorio.sayra.sawas.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.privorio.sayra.sawas.extra.STATUS", status.name());
        intent.putExtra("net.privorio.sayra.sawas.extra.FILE", uri);
        sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(String uri, String path, boolean autoPlay){
        Intent intent = new Intent();
        intent.setAction("net.privorio.sayra.sawas.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.privorio.sayra.sawas.extra.FROM_URI", uri);
        intent.putExtra("net.privorio.sayra.sawas.extra.TO_PATH", path);
        intent.putExtra("net.privorio.sayra.sawas.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }
    
    final void broadcastDownloading(String uri, String path){
        Intent intent = new Intent();
        intent.setAction("net.privorio.sayra.sawas.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.privorio.sayra.sawas.extra.FROM_URI", uri);
        intent.putExtra("net.privorio.sayra.sawas.extra.TO_PATH", path);
        sendBroadcast(intent);
    }
    
    /**
     * Error tied to one file with a readable message. Download failures that carry a message use
     * this.
     */
    final void broadcastErrorMessage(String file, String message){
        Intent intent = new Intent();
        intent.setAction("net.privorio.sayra.sawas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.privorio.sayra.sawas.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.privorio.sayra.sawas.extra.FILE", file);
        sendBroadcast(intent);
    }
    
    /**
     * Error tied to one file but carrying no message.
     */
    final void broadcastErrorFile(String file){
        Intent intent = new Intent();
        intent.setAction("net.privorio.sayra.sawas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.privorio.sayra.sawas.extra.FILE", file);
        sendBroadcast(intent);
    }
    
    /**
     * Reports a removed download with both the source URI and the deleted local path.
     */
    final void broadcastDeleted(String uri, String path){
        Intent intent = new Intent();
        intent.setAction("net.privorio.sayra.sawas.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.privorio.sayra.sawas.extra.FROM_URI", uri);
        intent.putExtra("net.privorio.sayra.sawas.extra.TO_PATH", path);
        sendBroadcast(intent);
    }
    
    /**
     * Each AudioCache method below forwards to cache. When cache is null, which happens after
     * onDestroy, getters return CacheItem.empty(), false, "", or CacheStatus.NONE, and setters do
     * nothing.
     */
    @Override
    public final CacheItem getItem(String key){
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }
    
    @Override
    public final boolean hasItem(String key){
        return cache != null ? cache.hasItem(key) : false;
    }
    
    @Override
    public final void setProgress(String key, int progress){
        if(cache != null){
            cache.setProgress(key, progress);
        }
    }
    
    @Override
    public final void updateItem(String key, int progress, CacheStatus status){
        if(cache != null){
            cache.updateItem(key, progress, status);
        }
    }
    
    @Override
    public final void setPath(String key, String value){
        if(cache != null){
            cache.setPath(key, value);
        }
    }
    
    @Override
    public final String getCacheDirectory(){
        return cache != null ? cache.getCacheDirectory() : "";
    }
    
    @Override
    public final boolean isCached(String key){
        return cache != null ? cache.isCached(key) : false;
    }
    
    @Override
    public final String getPath(String key){
        return cache != null ? cache.getPath(key) : "";
    }
    
    @Override
    public final CacheStatus getStatus(String key){
        return cache != null ? cache.getStatus(key) : CacheStatus.NONE;
    }
    
    @Override
    public final String getTag(String key){
        return cache != null ? cache.getTag(key) : "";
    }
    
    @Override
    public final void setStatus(String key, CacheStatus value){
        if(cache != null){
            cache.setStatus(key, value);
        }
    }
    
    @Override
    public final void setComplete(String key, boolean value){
        if(cache != null){
            cache.setComplete(key, value);
        }
    }
    
    @Override
    public final String generatePath(String fromURI){
        return cache != null ? cache.generatePath(fromURI) : "";
    }
    
    /**
     * The listener is kept on the service and not passed to cache. The cache gets its own listener
     * in onCreate and on load.
     */
    @Override
    public final void setListener(AudioCacheListener listener){
        this.listener = listener;
    }
    
    /**
     * Three cases. If no file is current, the requested file is loaded at once. If a different
     * file is current, it becomes pending and the current one is saved first. If it is the same
     * file, any pending switch is dropped. Example: currentFile "a.dat", call with "b.dat":
     * pendingFile becomes "b.dat" and "a.dat" is saved. When the saver reports on "a.dat",
     * loadCache("b.dat") runs, and LOADED makes "b.dat" current.
     */
    public final void setCacheFile(String file){
        if(file != null && file.length() > 0){
            if(currentFile != null && currentFile.length() != 0){
                if(!file.equals(currentFile)){
                    pendingFile = file;
                    saveCache(currentFile);
                } else {
                    pendingFile = "";
                }
            } else {
                loadCache(file);
            }
        }
    }
    
    /**
     * Returns true in two cases. Either the file is already cached and still on disk, in which
     * case it is marked READY and ALREADY_IN_CACHE is sent with no download, or a download job was
     * started. Returns false for a null cache, an empty URI, or no connectivity. An entry whose
     * file is gone from disk falls through to a fresh download. forceDownload skips the cache
     * check entirely.
     */
    public final boolean download(String fromURI, boolean forceDownload, boolean autoPlay){
        if(cache != null && fromURI != null && fromURI.length() > 0){
            if(!forceDownload && cache.isCached(fromURI)){
                String path = cache.getPath(fromURI);
                if(new File(path).exists()){
                    cache.setStatus(fromURI, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("net.privorio.sayra.sawas.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.privorio.sayra.sawas.extra.FROM_URI", fromURI);
                    intent.putExtra("net.privorio.sayra.sawas.extra.TO_PATH", path);
                    intent.putExtra("net.privorio.sayra.sawas.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if(Connectivity.isAvailable()){
                cache.setStatus(fromURI, CacheStatus.QUEUED);
                // Creates the cache directory so the downloader can write into it. When the
                // directory already exists, mkdirs just returns false.
                new File(cache.getCacheDirectory()).mkdirs();
                String path = cache.generatePath(fromURI);
                // The generated path is stored before TO_PATH is read back, so the extra matches
                // what the cache records for this URI.
                cache.setPath(fromURI, path);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("net.privorio.sayra.sawas.extra.FROM_URI", fromURI);
                i.putExtra("net.privorio.sayra.sawas.extra.TO_PATH", cache.getPath(fromURI));
                // The downloader is asked for audio types and told to refuse text/html responses
                // and not to overwrite an existing file.
                i.putExtra("net.privorio.sayra.sawas.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("net.privorio.sayra.sawas.extra.AUTOPLAY", autoPlay);
                i.putExtra("net.privorio.sayra.sawas.extra.OVERWRITE", false);
                ArrayList<String> deniedMimeTypes = new ArrayList<>();
                deniedMimeTypes.add("text/html");
                i.putStringArrayListExtra("net.privorio.sayra.sawas.extra.UNACCEPTABLE_MIME_TYPES", deniedMimeTypes);
                startService(i);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns false when offline, when the URI is not cached, or for empty input. Otherwise it
     * returns true, even if the stored path is empty and nothing is done. An existing file is
     * removed by CacheDeleteTask, whose DeleteAction gets the service, URI and path. If the file
     * is already gone, the entry is marked incomplete and READY directly.
     */
    public final boolean deleteItem(String fromURI){
        if(cache != null && fromURI != null && fromURI.length() > 0){
            if(!Connectivity.isAvailable() || !cache.isCached(fromURI)){
                return false;
            }
            
            String path = cache.getPath(fromURI);
            if(path != null && path.length() > 0){
                if(new File(path).exists()){
                    CacheDeleteTask task = new CacheDeleteTask(new DeleteAction(this, fromURI, path));
                    task.execute(path);
                } else {
                    cache.setComplete(fromURI, false);
                    cache.setStatus(fromURI, CacheStatus.READY);
                } 
            }
            return true;
        }
        return false;
    }
    
    /**
     * Only a DOWNLOADING item gets a cancel request; other statuses are left alone. The outcome
     * arrives as FileDownloader's CANCELLED broadcast, which FileDownloaderReceiver turns into the
     * CANCELLED status.
     */
    public final void cancelDownload(String fromURI){
        if(cache != null && fromURI != null && fromURI.length() > 0){
            CacheStatus status = cache.getStatus(fromURI);
            if(status == CacheStatus.QUEUED){
                // queued downloads are left as they are
            } else if(status == CacheStatus.DOWNLOADING){
                // Explicit intent carrying both the cancel action and the FileDownloader
                // component, so it reaches the running downloader's onStartCommand.
                Intent i = new Intent("net.privorio.sayra.sawas.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                i.putExtra("net.privorio.sayra.sawas.extra.FROM_URI", fromURI);
                startService(i);
            }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
    
    @Override
    public void onCreate() {
        // Connectivity needs a context before download or deleteItem call
        // Connectivity.isAvailable.
        Connectivity.context = getApplicationContext();
        // A null cache or the shared EMPTY instance is swapped for a fresh map before the listener
        // is attached.
        if(cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceListener(this));
        
        // Each receiver is created and registered only if it is not already set. Its busy flag and
        // file name are reset at the same time, so leftover state cannot block the first load or
        // save.
        if(downloaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.privorio.sayra.sawas.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.privorio.sayra.sawas.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.privorio.sayra.sawas.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.privorio.sayra.sawas.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if(downloaderReceiver != null){
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        
        if(saverReceiver == null){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.privorio.sayra.sawas.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.privorio.sayra.sawas.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.privorio.sayra.sawas.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if(saverReceiver != null){
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFile = "";
            }
        }
        
        if(loaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.privorio.sayra.sawas.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.privorio.sayra.sawas.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.privorio.sayra.sawas.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null){
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
        
    }
    
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from jobs still running are no longer
        // handled. Clearing savingFile here matters: it keeps the dedupe check in saveCache from
        // blocking the final save below.
        if(downloaderReceiver != null){
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver != null){
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // The final save must run before cache is nulled, because saveCache does nothing when
        // cache is null. An empty currentFile skips it.
        saveCache(currentFile);
        if(cache != null){
            cache.setListener(null);
        }
        cache = null;
    }
    
    /**
     * START and SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE fall back to a default
     * file name when FILENAME is missing or empty. START_NOT_STICKY means the system does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        String action = intent.getAction();
        if(action.equals("net.privorio.sayra.sawas.AudioCache.action.START")){
            // nothing to do
        } else if(action.equals("net.privorio.sayra.sawas.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
            saveCache(filename == null || filename.length() == 0 ? "net.privorio.sayra.sawas_cache.dat" : filename);
        } else if(action.equals("net.privorio.sayra.sawas.AudioCache.action.LOAD_CACHE")){
            String filename = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
            loadCache(filename == null || filename.length() == 0 ? "net.privorio.sayra.sawas_cache.dat" : filename);
        } else if(action.equals("net.privorio.sayra.sawas.AudioCache.action.SET_ITEM")){
            // nothing to do
        } else if(action.equals("net.privorio.sayra.sawas.AudioCache.action.DOWNLOAD")){
            String fromURI = intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("net.privorio.sayra.sawas.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.privorio.sayra.sawas.extra.AUTOPLAY", false);
            download(fromURI, forceDownload, autoPlay);
        } else if(action.equals("net.privorio.sayra.sawas.AudioCache.action.DELETE")){
            String fromURI = intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI");
            deleteItem(fromURI);
        }
        return START_NOT_STICKY;
    }
    
    /**
     * Accepts loader results only for loadingFile; results for any other file are ignored. On
     * LOADED it swaps in the parcelled map and makes the file current. The CANCELLED and ERROR
     * branches only re-broadcast and go idle, so the previous map stays in use.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.privorio.sayra.sawas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                if (filename.equals(service.loadingFile)) {
                    service.currentFile = filename;
                    // The whole map is replaced by the loaded one, so entries changed since the
                    // last save of the previous file exist only in that saved copy.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("net.privorio.sayra.sawas.extra.AUDIO_CACHE");
                    if (filename.equals(service.pendingFile)) {
                        service.pendingFile = "";
                    }
                    // The new map gets a listener here, because the one set in onCreate was
                    // attached to the map just replaced.
                    service.cache.setListener(new LoaderListener(this));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFile = "";
                    return;
                }
            }
            if ("net.privorio.sayra.sawas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                if (filename.equals(service.loadingFile)) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFile = "";
                    return;
                }
            }
            if ("net.privorio.sayra.sawas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                if (filename.equals(service.loadingFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }
    

    /**
     * After a save of savingFile ends as SAVED, CANCELLED or ERROR, any pending file is loaded. A
     * file switch therefore goes ahead even when saving the old file failed.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.privorio.sayra.sawas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                if (filename.equals(service.savingFile)) {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        // loadCache already clears pendingFile when it matches, and clearing it
                        // again also covers a load that loadCache skipped, for example because
                        // that file was already loading.
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                        return;
                    }
                }
            }
            if ("net.privorio.sayra.sawas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                if (filename.equals(service.savingFile)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                        return;
                    }
                }
            }
            if ("net.privorio.sayra.sawas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                if (filename.equals(service.savingFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }
    }
    

    /**
     * Acts only on URIs the cache already has an item for. Other broadcasts, and those with an
     * empty URI, are ignored. DOWNLOADING, DOWNLOADED and ERROR are re-broadcast under AudioCache
     * actions; CANCELLED only updates the status.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.privorio.sayra.sawas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                    String path = intent.getStringExtra("net.privorio.sayra.sawas.extra.TO_PATH");
                    service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(uri, path);
                }
            }
            if ("net.privorio.sayra.sawas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                    String path = intent.getStringExtra("net.privorio.sayra.sawas.extra.TO_PATH");
                    // The complete flag set here is the one deleteItem resets to false when the
                    // file has disappeared.
                    service.cache.setComplete(uri, true);
                    service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                    service.broadcastDownloaded(uri, path, intent.getBooleanExtra("net.privorio.sayra.sawas.extra.AUTOPLAY", false));
                }
            } else if ("net.privorio.sayra.sawas.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                    service.cache.setStatus(uri, CacheStatus.CANCELLED);
                }
            } else if ("net.privorio.sayra.sawas.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                    service.cache.setStatus(uri, CacheStatus.ERROR);
                    String message = intent.getStringExtra("net.privorio.sayra.sawas.extra.ERROR_MESSAGE");
                    // A non-empty message gives an ERROR broadcast naming the URI. Without one,
                    // the generic error carries no file.
                    if (message != null && message.length() > 0) {
                        service.broadcastErrorMessage(uri, message);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
    
}
