/*
 * Runs a command script against the host and prints what happens. For each command it settles
 * pending replies first (except for cancel), issues the command, waits on a condition specific to
 * the verb, settles again (except after download), and prints the status of every URI named so
 * far. Broadcasts are printed by the onBroadcast override, and status changes by the bound
 * listener.
 */
package net.privorio.sayra.sawas;

import android.content.Intent;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host: creates AudioCacheService, binds to it and runs the commands of the
 * system property "start", separated by ";": load [FILE], save [FILE], switch FILE, download URI,
 * cancel URI, delete URI, stop, market. Prints every broadcast of the app and the status of each
 * URI named. Not a test: run it with mvn test -Dtest=Start -Dstart="...".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Insertion order is kept, and a URI named twice prints once.
     */
    final Set<String> uris = new LinkedHashSet<>();

    @Test
    public void run() {
        // Robolectric writes each broadcast's matching receivers to System.err; only the app's own
        // output is shown.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        Host host = new Host() {
            @Override
            void onBroadcast(Intent intent) {
                // Keeps the action after the package, such as
                // "FileDownloader.broadcast.DOWNLOADED".
                StringBuilder line = new StringBuilder("  broadcast " + intent.getAction().substring("net.privorio.sayra.sawas.".length()));
                // Sorted keys give a stable order; each key is cut to its text after the last dot.
                for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        };
        AudioCacheService service = host.service;
        service.setListener((uri, status) -> System.out.println("  bound client heard " + uri + " -> " + status));
        for (String command : System.getProperty("start", "").split(";")) {
            // The limit of 2 keeps spaces in the argument: "save my file" gives verb "save" and
            // arg "my file". An empty command gives an empty verb.
            String[] words = command.trim().split("\\s+", 2);
            String verb = words[0], arg = words.length > 1 ? words[1] : "";
            if (verb.isEmpty()) {
                continue;
            }
            System.out.println("> " + command.trim());
            // Settling first would wait for a running download to reply, which leaves nothing for
            // cancel to hit.
            if (!verb.equals("cancel")) {
                host.settle();
            }
            Intent intent = new Intent(host.app, AudioCacheService.class);
            switch (verb) {
                case "load":
                case "save":
                    // For example, "load" becomes action.LOAD_CACHE.
                    host.app.startService(intent.setAction("net.privorio.sayra.sawas.AudioCache.action." + verb.toUpperCase() + "_CACHE")
                            .putExtra("net.privorio.sayra.sawas.extra.FILENAME", arg));
                    break;
                case "switch":
                    service.setCacheFile(arg);
                    break;
                case "download":
                case "delete":
                    uris.add(arg);
                    host.app.startService(intent.setAction("net.privorio.sayra.sawas.AudioCache.action." + verb.toUpperCase())
                            .putExtra("net.privorio.sayra.sawas.extra.FROM_URI", arg));
                    break;
                case "cancel":
                    service.cancelDownload(arg);
                    break;
                case "stop":
                    // Later commands still reach the same service object.
                    host.controller.destroy();
                    break;
                case "market":
                    new Market64931().runIntent(host.app);
                    Intent started = Shadows.shadowOf(host.app).getNextStartedActivity();
                    System.out.println("  started " + (started != null ? started.getAction() + " " + started.getDataString() : "nothing") + ", toast: " + ShadowToast.getTextOfLatestToast());
                    break;
                default:
                    System.out.println("  unknown command");
            }
            // Counted before waiting, so the delete wait can spot a new broadcast.
            int sent = host.broadcasts.size();
            if (verb.equals("download")) {
                // Waits only until the download leaves QUEUED and skips the settle, so a following
                // cancel can catch it mid-download.
                host.runUntil(() -> service.getStatus(arg) != CacheStatus.QUEUED);
            } else if (verb.equals("delete")) {
                // Stops when the URI is no longer cached or any new broadcast arrives.
                host.runUntil(() -> !service.isCached(arg) || host.broadcasts.size() > sent);
            }
            if (!verb.equals("download")) {
                host.settle();
            }
            for (String uri : uris) {
                System.out.println("  " + uri + ": " + service.getStatus(uri) + (service.isCached(uri) ? ", cached at " + service.getPath(uri) : ""));
            }
        }
        // Delivers replies still owed by the last command before the run ends.
        host.settle();
    }
}
