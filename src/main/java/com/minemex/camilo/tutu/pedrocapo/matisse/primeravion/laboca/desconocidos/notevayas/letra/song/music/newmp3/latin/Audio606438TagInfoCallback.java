package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

final class Audio606438TagInfoCallback implements TrackInfoCallback {
	
	final Audio606438 outer;
	final AudioItem track;
	
	Audio606438TagInfoCallback(Audio606438 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		// The progress dialog is removed before the info dialog is shown. A null trackInfo blanks
		// artist, album and year, so values from the previous track are not shown.
		outer.removeDialog(Audio606438.GET_TRACK_INFO_DIALOG);
		outer.dismissTrackInfoLookup();
	 	outer.trackInfoTitle = track.title;
	 	if (trackInfo != null) {
	 		outer.trackInfoArtist = trackInfo.artist;
	 		outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
	 	} else {
	  		outer.trackInfoArtist = "";
	  		outer.trackInfoAlbum = "";
	  		outer.trackInfoYear = "";
	 	}
	 	outer.trackInfoShoutcast = "";
	 	outer.trackInfoDescription = track.description;
	 	outer.updateTagFields();
		outer.showingTrackInfo = true;
		outer.prepareTagDialog();
		outer.showDialog(Audio606438.TRACK_INFO_DIALOG);
	}
}
