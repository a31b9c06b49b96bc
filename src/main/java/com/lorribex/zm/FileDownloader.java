/*
 * Streams the response of a URL into a file and reports each outcome by a broadcast keyed by the
 * source URI. Checks run in this order before any byte is written: an existing target without
 * OVERWRITE, a non-2xx HTTP status, then a refused content type. A CANCEL intent takes two paths.
 * onStartCommand flags the URI at once, so a running loop stops, and its queued copy later clears
 * a flag that no loop consumed.
 */
package com.lorribex.zm;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time on the worker thread, and reports with
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR broadcasts. A failed or cancelled download leaves
 * no partial file.
 */
public class FileDownloader extends IntentService {
    /**
     * Source URIs whose download CANCEL has asked to stop. onStartCommand adds them on the main
     * thread at once, and the running download checks after each read.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. This is how a cancel reaches a
        // download that is already blocked in read on the worker thread.
        if(intent != null && "com.example.zm.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.example.zm.extra.FROM_URI"));
        }

        // The CANCEL intent is still queued; onHandleIntent drops a cancel no download used.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String fromUri = intent.getStringExtra("com.example.zm.extra.FROM_URI");

        if("com.example.zm.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Clears a flag left by a cancel that came while no download of this URI was reading,
            // so that flag cannot stop a later download of the same URI.
            cancelled.remove(fromUri);

            return;
        }

        String toPath = intent.getStringExtra("com.example.zm.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.zm.extra.ACCEPT_HEADER");
        boolean autoPlay = intent.getBooleanExtra("com.example.zm.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.example.zm.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.example.zm.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(toPath);

        // Checked before connecting. With OVERWRITE set, the FileOutputStream below replaces the
        // old file.
        if(!overwrite && file.exists()) {
            broadcastError(fromUri, "File already exists: " + toPath);

            return;
        }

        OutputStream output = null;

        try {
            URLConnection connection = new URL(fromUri).openConnection();

            if(acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            if(connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;

                // Integer division keeps only the class: 200 / 100 is 2, while 404 / 100 is 4,
                // which ends here before any file is opened.
                if(http.getResponseCode() / 100 != 2) {
                    broadcastError(fromUri, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());

                    return;
                }
            }

            // A null type, from a response that names none, is never refused. For example,
            // text/html; charset=utf-8 is compared as text/html, so the list must hold lower-case
            // types without parameters.
            String contentType = connection.getContentType();

            // Parameters such as "; charset=utf-8" are left out of the comparison.
            if(contentType != null && unacceptableTypes != null
                    && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(fromUri, "Unacceptable content type: " + contentType);

                return;
            }

            // Sent only after every check has passed, so a receiver sees DOWNLOADING only for a
            // download that goes on to read its body.
            Intent downloading = new Intent("com.example.zm.FileDownloader.broadcast.DOWNLOADING");

            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra("com.example.zm.extra.FROM_URI", fromUri);
            downloading.putExtra("com.example.zm.extra.TO_PATH", toPath);

            sendBroadcast(downloading);

            InputStream input = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int count;

            try {
                // Opening the stream creates or truncates the target. From here on output is
                // non-null, which the catch uses to know there is a file to remove.
                output = new FileOutputStream(file);

                // The cancel check runs after each successful read and consumes the flag. At end
                // of stream the check is skipped, so count is -1 only for a full download. A flag
                // that arrives after the last read stays in the set until the queued CANCEL intent
                // clears it.
                while((count = input.read(buffer)) != -1 && !cancelled.remove(fromUri)) {
                    output.write(buffer, 0, count);
                }
            }
            finally {
                input.close();
            }

            // Closed outside the inner finally, so a close error reaches the catch below, which
            // closes again and deletes the file.
            output.close();

            // count holds the last read's byte count, not -1, exactly when the loop stopped for a
            // cancel; the partial file is then removed.
            if(count != -1) {
                file.delete();

                Intent cancelledIntent = new Intent("com.example.zm.FileDownloader.broadcast.CANCELLED");

                cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cancelledIntent.putExtra("com.example.zm.extra.FROM_URI", fromUri);

                sendBroadcast(cancelledIntent);

                return;
            }

            Intent downloaded = new Intent("com.example.zm.FileDownloader.broadcast.DOWNLOADED");

            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            downloaded.putExtra("com.example.zm.extra.FROM_URI", fromUri);
            downloaded.putExtra("com.example.zm.extra.TO_PATH", toPath);
            // AUTOPLAY is echoed from the request so the receiver can act on it.
            downloaded.putExtra("com.example.zm.extra.AUTOPLAY", autoPlay);

            sendBroadcast(downloaded);
        }
        catch(IOException ex) {
            ex.printStackTrace();

            if(output != null) {
                try {
                    output.close();
                }
                catch(IOException closeEx) {
                    closeEx.printStackTrace();
                }

                // Deleted only when this run opened the file, so a failure before that point
                // leaves an existing target untouched.
                file.delete();
            }

            broadcastError(fromUri, ex.toString());
        }
    }

    /**
     * Every error broadcast carries the source URI and a text. For exceptions the text is
     * toString, which includes the exception's class name.
     */
    private void broadcastError(String fromUri, String message) {
        Intent i = new Intent("com.example.zm.FileDownloader.broadcast.ERROR");

        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.zm.extra.FROM_URI", fromUri);
        i.putExtra("com.example.zm.extra.ERROR_MESSAGE", message);

        sendBroadcast(i);
    }
}
