/*
 * Checks two Playlist rules: whether the track-type and file arrays make a playlist expandable,
 * and how each repeat mode moves the current index on next and previous.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void remoteEntriesMakeAPlaylistExpandable() {
        Application context = RuntimeEnvironment.getApplication();
        // With the real type array, the remote entries among the types make the playlist
        // expandable.
        assertTrue(Playlist.isExpandable(context, R.array.Audio238715_track_types, R.array.Audio238715_track_files));
        // The titles read as track types are no known type, so every entry counts as an asset.
        assertFalse(Playlist.isExpandable(context, R.array.Audio238715_track_titles, R.array.Audio238715_track_files));
    }

    @Test
    public void repeatModesDecideWhereNextAndPreviousGo() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        // Three tracks, a, b and c, with no titles, descriptions or types.
        builder.addTracks(new String[] {"a", "b", "c"}, null, null, null);
        Playlist playlist = builder.build();

        // Trace: at the last index (2), with the default repeat mode, an automatic next stays at
        // 2. ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2.
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK holds index 1 on an automatic advance, but a manual next still moves on to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }
}
