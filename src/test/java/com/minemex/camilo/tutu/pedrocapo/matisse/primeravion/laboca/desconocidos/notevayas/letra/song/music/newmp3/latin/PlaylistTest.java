/*
 * Builds three-track lists with a PlaylistExpander, setting repeat and shuffle modes on the
 * builder, and checks the index next and previous return at the ends of the list. A return of -1
 * means no track follows, and the asserts show the current index then stays where it was.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** Which track comes next at the ends of a list, by repeat and shuffle mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Descriptions are passed as an empty array next to three files, titles and types.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("list", "List");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
                new String[0], new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheEnds() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        off.setCurrentIndex(2);
        assertEquals(-1, off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertEquals(-1, off.previous());
        // From index 0, after previous refused with -1, next goes to 1: the refusal left the index
        // at 0.
        assertEquals(1, off.next(Playlist.AdvanceType.AUTOMATIC));

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(2);
        assertEquals(2, one.next(Playlist.AdvanceType.AUTOMATIC));
        // ONE_TRACK repeats only on an AUTOMATIC advance; a MANUAL next from the last track, index
        // 2, wraps to 0.
        assertEquals(0, one.next(Playlist.AdvanceType.MANUAL));

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        assertEquals(0, all.next(Playlist.AdvanceType.AUTOMATIC));
        // With ALL_TRACKS both ends wrap: next from 2 gives 0 and previous from 0 gives 2.
        assertEquals(2, all.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheEnd() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        off.setCurrentIndex(1);
        Set<Integer> played = new HashSet<>();
        played.add(1);
        // Starting on track 1, two automatic advances must reach the other two tracks, so the set
        // ends with 3 distinct indices; with repeat OFF a third advance returns -1.
        for (int i = 0; i < 2; i++) {
            played.add(off.next(Playlist.AdvanceType.AUTOMATIC));
        }
        assertEquals(3, played.size());
        assertEquals(-1, off.next(Playlist.AdvanceType.AUTOMATIC));

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        all.setCurrentIndex(1);
        all.next(Playlist.AdvanceType.AUTOMATIC);
        all.next(Playlist.AdvanceType.AUTOMATIC);
        // With ALL_TRACKS, after the other two tracks the shuffled order returns to the starting
        // track 1.
        assertEquals(1, all.next(Playlist.AdvanceType.AUTOMATIC));
    }
}
