package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

final class Audio606438$17 implements TrackInfoCallback {
	
	final Audio606438 outer;
	final AudioItem track;
	
	Audio606438$17(Audio606438 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
		// year, so values from the previous track are not shown.
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}
}
