/*
 * Wraps one serialized Playlist file with a task state that the managers poll. load records the
 * file's modification time and reads one object. It keeps that object only if it is a Playlist and
 * no cancel has come. save writes the held playlist over any older file. Errors the managers must
 * see are rethrown once the state is set to FAILED.
 */
package com.lorribex.zm;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

/**
 * A playlist in the app's private files, written by Java serialization. One instance either loads
 * a playlist or saves the one it was given.
 */
public class PlaylistFile {
    /**
     * Last-modified time of the file that load read. The managers compare it with the clock to
     * tell a fresh playlist from a stale one.
     */
    long timestamp;

    /**
     * The managers set CANCELLED from the main thread while the work runs on their worker thread.
     * A load that sees it keeps nothing, and no later state replaces it.
     */
    volatile TaskState state = TaskState.PENDING;

    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * A missing file throws FileNotFoundException and a read error IOException. A file that holds
     * no playlist ends FAILED without throwing.
     */
    public void load(Context context, String fileName) throws IOException {
        if(isCancelled()) {
            return;
        }
        state = TaskState.RUNNING;

        try {
            InputStream input = context.openFileInput(fileName);

            try {
                // Read after a successful open, so the file exists; lastModified gives
                // milliseconds since the epoch.
                timestamp = context.getFileStreamPath(fileName).lastModified();

                // The ObjectInputStream constructor reads the stream header, so an empty file
                // fails here with EOFException.
                Object read = new ObjectInputStream(input).readObject();

                if(read instanceof Playlist && !isCancelled()) {
                    playlist = (Playlist) read;
                }
                // Another object type reads without error but ends FAILED, and playlist keeps its
                // earlier value, which is null for the no-argument instance.
                finish(read instanceof Playlist ? TaskState.DONE : TaskState.FAILED);
            }
            finally {
                input.close();
            }
        }
        catch(ObjectStreamException | EOFException | ClassNotFoundException ex) {
            // An empty or truncated file, or one written in another format.
            finish(TaskState.FAILED);
        }
        catch(IOException ex) {
            // The specific catch above must stay first, because EOFException and
            // ObjectStreamException are IOException subclasses. A class mismatch throws
            // InvalidClassException, an ObjectStreamException, and ends quietly. A missing file
            // lands here, ends FAILED and is still thrown to the caller.
            finish(TaskState.FAILED);
            throw ex;
        }
    }

    /**
     * @return the playlist that load read, or the one this instance was made to save
     */
    public Playlist readPlaylist(Context context) {
        // The context is not used. Before any load, the no-argument instance returns null.
        return playlist;
    }

    public void save(Context context, String fileName) throws IOException {
        state = TaskState.RUNNING;

        try {
            // Private mode truncates an existing file. A write failure such as
            // NotSerializableException is an IOException, so it ends FAILED below.
            ObjectOutputStream output = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));

            try {
                output.writeObject(playlist);
            }
            finally {
                output.close();
            }
            finish(TaskState.DONE);
        }
        catch(IOException ex) {
            finish(TaskState.FAILED);
            throw ex;
        }
    }

    private void finish(TaskState end) {
        if(!isCancelled()) {
            state = end;
        }
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }
}
