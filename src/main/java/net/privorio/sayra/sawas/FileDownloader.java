/*
 * Runs downloads on the IntentService worker thread while onStartCommand, on the main thread,
 * watches for CANCEL intents; the two threads share currentURI and cancelled through volatile
 * fields. A download checks for an existing file, then fetches over HTTP with status and
 * content-type checks. It streams to disk in 16 KB buffers and answers by broadcast with FROM_URI.
 */
package net.privorio.sayra.sawas;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into TO_PATH off the main thread, one at a time in the order asked, and
 * replies DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A failed download leaves no file.
 * The CANCEL action is seen as soon as it arrives and stops the running download of its URI.
 */
public class FileDownloader extends IntentService {

    private volatile String currentURI;

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel for the URI being fetched takes
        // effect mid-download. A cancel for any other URI is only queued and ignored.
        if ("net.privorio.sayra.sawas.FileDownloader.action.CANCEL".equals(intent.getAction())
                && intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI").equals(currentURI)) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent reply(String action, String uri) {
        Intent intent = new Intent("net.privorio.sayra.sawas.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.privorio.sayra.sawas.extra.FROM_URI", uri);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach the worker queue and are dropped here.
        if ("net.privorio.sayra.sawas.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI");
        String path = intent.getStringExtra("net.privorio.sayra.sawas.extra.TO_PATH");
        File file = new File(path);
        // With OVERWRITE false, an existing file is left untouched and no DOWNLOADING is sent.
        if (file.exists() && !intent.getBooleanExtra("net.privorio.sayra.sawas.extra.OVERWRITE", false)) {
            sendBroadcast(reply("ERROR", uri).putExtra("net.privorio.sayra.sawas.extra.ERROR_MESSAGE", path + " already exists"));
            return;
        }
        // cancelled is reset before currentURI is published. A cancel that matches the new URI
        // therefore cannot be wiped out by this reset.
        cancelled = false;
        currentURI = uri;
        sendBroadcast(reply("DOWNLOADING", uri).putExtra("net.privorio.sayra.sawas.extra.TO_PATH", path));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("net.privorio.sayra.sawas.extra.ACCEPT_HEADER"));
            // Any 2xx status passes: 206 / 100 is 2, while 404 / 100 is 4 and becomes an error.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> denied = intent.getStringArrayListExtra("net.privorio.sayra.sawas.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, so "text/html; charset=utf-8" is checked as
            // "text/html".
            if (type != null && denied != null && denied.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // cancelled is checked before each read, so a cancel stops at the next buffer.
                // Both streams are closed before the file is deleted.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (cancelled) {
                file.delete();
                sendBroadcast(reply("CANCELLED", uri));
            } else {
                sendBroadcast(reply("DOWNLOADED", uri).putExtra("net.privorio.sayra.sawas.extra.TO_PATH", path)
                        .putExtra("net.privorio.sayra.sawas.extra.AUTOPLAY", intent.getBooleanExtra("net.privorio.sayra.sawas.extra.AUTOPLAY", false)));
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, for example a ClassCastException when the URL does
            // not yield an HTTP connection. Every failure removes the partial file, and
            // String.valueOf gives "null" for an exception with no message.
            file.delete();
            sendBroadcast(reply("ERROR", uri).putExtra("net.privorio.sayra.sawas.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            // currentURI is cleared so that a later cancel for this URI no longer matches.
            currentURI = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
