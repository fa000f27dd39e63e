package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

final class Audio606438TitleOnlyInfo implements Runnable {
	
	final Audio606438 outer;
	final AudioItem track;
	
	Audio606438TitleOnlyInfo(Audio606438 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void run() {
		
		// This fallback shows the track info dialog with only the track's title and description. All other
		// fields are blanked.
		outer.removeDialog(Audio606438.GET_TRACK_INFO_DIALOG);
		outer.dismissTrackInfoLookup();
		outer.trackInfoTitle = track.title;
	 	outer.trackInfoArtist = "";
	 	outer.trackInfoAlbum = "";
	 	outer.trackInfoYear = "";
	 	outer.trackInfoDescription = track.description;
	 	outer.trackInfoShoutcast = "";
	 	outer.updateTagFields();
		outer.showingTrackInfo = true;
		outer.prepareTagDialog();
		outer.showDialog(Audio606438.TRACK_INFO_DIALOG);
	}
}
