package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

import android.widget.Toast;

final class Audio606438TrackInfoFailure implements Runnable {
	
	final Audio606438 outer;
	
	Audio606438TrackInfoFailure(Audio606438 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		
		// The progress dialog is removed, and a long toast is shown instead of the track info.
		outer.removeDialog(Audio606438.GET_TRACK_INFO_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
