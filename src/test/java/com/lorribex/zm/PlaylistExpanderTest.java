/*
 * Checks that PlaylistExpander.build returns null when its four track arrays differ in length or
 * when the expander was cancelled, and builds one track per index when they match.
 */
package com.lorribex.zm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PlaylistExpanderTest {
    private static final String[] TWO = { "1", "2" };

    @Test
    public void buildRefusesArraysOfDifferentLengths() {
        PlaylistExpander expander = new PlaylistExpander("id", "name");

        // The third array has one entry while the others have two, so build gives null; the second
        // line's four arrays of two build two tracks.
        assertNull(expander.withTracks(TWO, TWO, new String[] { "only one" }, TWO).build());
        assertEquals(2, new PlaylistExpander("id", "name").withTracks(TWO, TWO, TWO, TWO).build().getTracks().size());
    }

    @Test
    public void aCancelledExpanderBuildsNothing() {
        PlaylistExpander expander = new PlaylistExpander("id", "name")
                .withTracks(Arrays.asList(new Playlist.Track("a", "b", "c", "d")))
                .withTracks(TWO, TWO, TWO, TWO);

        // Tracks were added both as a list and as arrays, so a cancel after adding still makes
        // build return null.
        expander.cancel();

        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }
}
