/*
 * Worker-thread job that turns the parcelled index back into text, replacing any earlier file of
 * that name. It reports success or failure with one broadcast that carries the file name.
 */
package com.lorribex.zm;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE index to the app-private file FILENAME and broadcasts SAVED, or ERROR.
 * The file holds one line per item: source URI, local path, cached, status and progress, split by
 * tabs. AudioCacheLoader reads it back.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.example.zm.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.example.zm.extra.AUDIO_CACHE");

        Intent i = new Intent("com.example.zm.AudioCacheSaver.broadcast.SAVED");

        try {
            // MODE_PRIVATE replaces the file's content. Closing the BufferedWriter in finally
            // flushes it, and a failure while flushing also ends in ERROR.
            Writer output = new BufferedWriter(new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE), StandardCharsets.UTF_8));

            try {
                for(Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    CacheItem item = entry.getValue();

                    // Fields are written as they stand, so the loader can split a line back into
                    // five fields only if no URI or path holds a tab or line break.
                    output.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t" + item.status.name() + "\t" + item.progress + "\n");
                }
            }
            finally {
                output.close();
            }
        }
        catch(IOException ex) {
            ex.printStackTrace();

            i.setAction("com.example.zm.AudioCacheSaver.broadcast.ERROR");
        }

        // Added after the try, so SAVED and ERROR alike carry the category and the file name.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.zm.extra.FILENAME", filename);

        sendBroadcast(i);
    }
}
