/*
 * Runs on the IntentService worker thread. It parses tab-separated index lines into CacheItems
 * keyed by source URI, then sends one broadcast. That broadcast carries the requested file name
 * whether the load worked or not, so a receiver can match the result to its request.
 */
package com.lorribex.zm;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the index file FILENAME, as AudioCacheSaver wrote it, into a new AudioCacheMap and
 * broadcasts LOADED with it, or ERROR for a file it cannot read. A file that does not exist yet
 * loads as an empty index, so that it becomes the file the index is saved back to.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.example.zm.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();

        Intent i = new Intent("com.example.zm.AudioCacheLoader.broadcast.LOADED");

        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.zm.extra.FILENAME", filename);
        i.putExtra("com.example.zm.extra.AUDIO_CACHE", cache);

        try {
            // openFileInput looks the name up in the app's private files folder; a name with no
            // file throws FileNotFoundException here.
            BufferedReader input = new BufferedReader(new InputStreamReader(openFileInput(filename), StandardCharsets.UTF_8));

            try {
                String line;

                while((line = input.readLine()) != null) {
                    // Limit -1 keeps trailing empty fields, so four tabs always give five fields.
                    // A line such as not<tab>an index gives two fields, and one such line stops
                    // the whole load.
                    String[] fields = line.split("\t", -1);

                    if(fields.length != 5) {
                        throw new IOException("Not a cache index line: " + line);
                    }

                    CacheItem item = new CacheItem();

                    item.path = fields[1];
                    // parseBoolean never throws: any text but true, in any letter case, reads as
                    // false.
                    item.cached = Boolean.parseBoolean(fields[2]);
                    // A status name the enum lacks, or a progress that is not a number, throws an
                    // IllegalArgumentException or its subclass NumberFormatException, which the
                    // catch below treats as a read error.
                    item.status = CacheStatus.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);

                    cache.items.put(fields[0], item);
                }
            }
            finally {
                input.close();
            }
        }
        catch(FileNotFoundException ex) {
            // Nothing saved under this name yet.
        }
        catch(IOException | IllegalArgumentException ex) {
            // The FileNotFoundException catch above must stay first, since it is an IOException
            // subclass. In that case the LOADED broadcast goes out with the empty map.
            ex.printStackTrace();

            i.setAction("com.example.zm.AudioCacheLoader.broadcast.ERROR");
            // Entries read before the bad line are dropped with the extra, so a failed load never
            // hands out part of an index.
            i.removeExtra("com.example.zm.extra.AUDIO_CACHE");
        }

        sendBroadcast(i);
    }
}
