/*
 * Tests ShoutcastInfoTask.parse on the statistics page: the body text is split on commas into six
 * integers, and everything after the sixth comma is the song title, commas included. Any page
 * lacking the html body, with too few fields or with a non-numeric field yields the shared
 * DownloadResult.empty() instance, which assertSame checks by identity.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The Shoutcast v1 statistics page: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
public class ShoutcastInfoTaskTest {
    @Test
    public void parsesTheStatisticsAndASongTitleWithCommas() {
        DownloadResult result = ShoutcastInfoTask.parse(
                "<html><body>3,1,7,32,5,128,Salsa, Merengue, Bachata</body></html>");
        assertEquals(Arrays.asList(3, 1, 7, 32, 5, 128, "Salsa, Merengue, Bachata"),
                Arrays.asList(result.currentListeners, result.serverStatus, result.peakListeners,
                        result.maxListeners, result.uniqueListeners, result.bitrate,
                        result.getSongTitle()));
    }

    @Test
    public void aMalformedPageIsEmpty() {
        for (String page : new String[] {"", "3,1,7,32,5,128,Song", "<html><body>3,1,7</body></html>",
                "<html><body>x,1,7,32,5,128,Song</body></html>"}) {
            assertSame(page, DownloadResult.empty(), ShoutcastInfoTask.parse(page));
        }
    }
}
