/*
 * Builds AudioCacheService under Robolectric, binds to it through its ServiceBinder, and routes
 * the intents that the app passes to startService into onStartCommand of the service each intent
 * names. One receiver, registered in the constructor, records the app's AudioCache broadcasts in
 * arrival order and counts down the replies of helper services. start counts those requests up, so
 * outstanding holds the requests that have not yet replied. Callers pump everything with runUntil
 * or settle, and subclasses watch traffic through onBroadcast.
 */
package net.privorio.sayra.sawas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of Android that Robolectric leaves out: it creates AudioCacheService and binds to it,
 * hands each startService intent to the service it names, and records the app's broadcasts.
 */
class Host {
    /**
     * The receiver and received both compare full actions made of this prefix plus a suffix such
     * as "DELETED".
     */
    static final String BROADCAST = "net.privorio.sayra.sawas.AudioCache.broadcast.";

    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    /**
     * This is the same object as controller.get(), so bound calls and started commands reach one
     * instance.
     */
    final AudioCacheService service = ((ServiceBinder) controller.get().onBind(new Intent())).getService();
    final List<Intent> broadcasts = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; each helper service is created on its first intent and reused, so its
     * state lasts across commands.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Example: two downloads are started, so outstanding is 2; one DOWNLOADED reply drops it to 1.
     */
    private int startId, outstanding;

    Host() {
        IntentFilter filter = new IntentFilter();
        for (String action : "LOADED SAVED CANCELLED ERROR STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED".split(" ")) {
            filter.addAction(BROADCAST + action);
        }
        // These are helper replies, and each one cancels one counted start.
        for (String action : "AudioCacheLoader.broadcast.LOADED AudioCacheLoader.broadcast.ERROR AudioCacheSaver.broadcast.SAVED AudioCacheSaver.broadcast.ERROR FileDownloader.broadcast.DOWNLOADED FileDownloader.broadcast.CANCELLED FileDownloader.broadcast.ERROR".split(" ")) {
            filter.addAction("net.privorio.sayra.sawas." + action);
        }
        // An intent whose category is missing from the filter is rejected, so broadcasts carrying
        // the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().startsWith(BROADCAST)) {
                    broadcasts.add(intent);
                } else {
                    outstanding--;
                }
                // Called after the bookkeeping, so an override sees the updated list and counter.
                onBroadcast(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Hears the AudioCache broadcasts and the replies of the services that it started. */
    void onBroadcast(Intent intent) {
    }

    /** Runs the app, main thread and background work, until done holds; false after 10 s. */
    boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // This takes the intent off the queue; continue pumps the looper again before done is
            // checked.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
                continue;
            }
            if (done.getAsBoolean()) {
                return true;
            }
            // Wall-clock deadline; the sleep below lets background threads progress.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until every load, save and download that was started has replied. */
    boolean settle() {
        // False means 10 s passed with replies still owed.
        return runUntil(() -> outstanding == 0);
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service target = name.equals(AudioCacheService.class.getName()) ? controller.get() : services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // AudioCacheService commands and downloader CANCEL intents are not counted, since nothing
        // decrements for them.
        if (target != controller.get() && !"net.privorio.sayra.sawas.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            outstanding++;
        }
        // Android hands a service a copy of the intent that crossed a Parcel.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets the copy unmarshal extras of the app's own classes.
        copy.setExtrasClassLoader(Host.class.getClassLoader());
        // startId goes 1, 2, 3, and so on across every service.
        target.onStartCommand(copy, 0, ++startId);
    }

    /**
     * An exact match in broadcast order; the list is empty if none arrived.
     */
    List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                list.add(intent);
            }
        }
        return list;
    }
}
