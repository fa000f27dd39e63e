package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: the shared playback service (issue 4 fills it in).
 */
public class AudioService extends Service {
    public enum AUDIO_STREAM_STATES { Preparing, Playing, Paused, Stopped }

    public int retryCount;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<>(this);
    }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public AUDIO_STREAM_STATES getState() { return AUDIO_STREAM_STATES.Stopped; }
    public String getNowPlayingText() { return ""; }
    public int getDuration() { return -1; }
    public int getPosition() { return -1; }
    public boolean hasTrack() { return false; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public void seekTo(int position) { }
    public AudioItem getCurrentItem() { return null; }
    public void setShouldResume(boolean shouldResume) { }
    public String getPlayAction() { return getPackageName() + ".audio.action.PLAY"; }
    public String getPauseAction() { return getPackageName() + ".audio.action.PAUSE"; }
    public String getStopAction() { return getPackageName() + ".audio.action.STOP"; }
    public String getPreviousAction() { return getPackageName() + ".audio.action.PREVIOUS"; }
    public String getNextAction() { return getPackageName() + ".audio.action.NEXT"; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
