/*
 * Single-use builder whose state moves from PENDING to RUNNING, then to DONE or FAILED. A cancel
 * sets CANCELLED, and finish never overwrites that. The with* calls only store references; all
 * checks and copying happen in build.
 */
package com.lorribex.zm;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an expanded playlist: the tracks it starts from, then one track per entry of the four
 * string arrays, under the given id, name and metadata. The managers cancel it from the main
 * thread while build runs on their worker thread.
 */
public class PlaylistExpander {
    private final String id;
    private final String name;
    private String title;
    private String description;
    private String category;
    private List<Playlist.Track> tracks = new ArrayList<Playlist.Track>();
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] trackTypes = new String[0];

    /**
     * volatile, so a cancel from the main thread is seen at the worker's next check.
     */
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlaylistExpander withTracks(List<Playlist.Track> tracks) {
        this.tracks = tracks;
        return this;
    }

    public PlaylistExpander withTitle(String title) {
        this.title = title;
        return this;
    }

    public PlaylistExpander withDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander withCategory(String category) {
        this.category = category;
        return this;
    }

    /**
     * The entries at one index of the four arrays make one track; build adds them in order.
     */
    public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        return this;
    }

    /**
     * @return the new playlist, or null when cancelled or when the four arrays differ in length
     */
    public Playlist build() {
        if(isCancelled()) {
            return null;
        }
        state = TaskState.RUNNING;

        // All four arrays must match files in length. Two files with one title ends FAILED and
        // returns null before any track is built.
        if(titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
            finish(TaskState.FAILED);
            return null;
        }

        // A fresh list, so neither the given tracks list nor the arrays are changed.
        List<Playlist.Track> expanded = new ArrayList<Playlist.Track>();

        if(tracks != null) {
            expanded.addAll(tracks);
        }

        // Cancel is checked before each track. The check after the loop also catches a cancel that
        // came during the last one.
        for(int i = 0; i < files.length && !isCancelled(); i++) {
            expanded.add(new Playlist.Track(files[i], titles[i], descriptions[i], trackTypes[i]));
        }

        // After a null result, isCancelled tells a cancel from a length mismatch; there is no
        // failed query.
        if(isCancelled()) {
            return null;
        }
        finish(TaskState.DONE);

        return new Playlist(id, name, title, description, category, expanded);
    }

    private void finish(TaskState end) {
        // Keeps a cancel that arrived while build ran from being overwritten by DONE or FAILED.
        if(!isCancelled()) {
            state = end;
        }
    }

    public void cancel() {
        state = TaskState.CANCELLED;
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
}
