/*
 * Single-use AsyncTask: the boolean from File.delete travels from the background thread to
 * onPostExecute.
 */
package com.lorribex.zm;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given off the main thread, then reports to its
 * CachedFilePlayer on the main thread.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    private final CachedFilePlayer player;

    public FileCheckTask(CachedFilePlayer player) {
        this.player = player;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false for a missing file or for one it
        // cannot remove.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        player.onFileChecked(deleted);
    }
}
