/*
 * Its own fields never change after construction. The tracks list is kept as passed, so whoever
 * built it can still change its contents.
 */
package com.lorribex.zm;

import java.io.Serializable;
import java.util.List;

/**
 * A playlist: its identity, its metadata and its tracks. PlaylistFile writes it to disk by Java
 * serialization, and PlaylistExpander builds a new one from an old one.
 */
public class Playlist implements Serializable {
    /**
     * Fixed, so files written before a compatible change to the class still read back. A mismatch
     * makes PlaylistFile.load end FAILED.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String title;
    private final String description;
    private final String category;
    /**
     * Serialized with the playlist, so it must be a serializable List such as ArrayList, or save
     * fails with an IOException.
     */
    private final List<Track> tracks;

    public Playlist(String id, String name, String title, String description, String category, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.category = category;
        this.tracks = tracks;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    /**
     * One entry of a playlist, as the managers read it from their four string arrays.
     */
    public static class Track implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Package-private final fields with no getters, read directly by code in this package.
         */
        final String file;
        final String title;
        final String description;
        final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }
}
