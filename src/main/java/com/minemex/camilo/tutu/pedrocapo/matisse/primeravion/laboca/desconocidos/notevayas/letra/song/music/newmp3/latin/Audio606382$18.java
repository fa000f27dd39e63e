package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

final class Audio606382$18 implements Runnable {

	private final Audio606382 audio;
	private final AudioItem item;

	Audio606382$18(Audio606382 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.dismissTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.tagComment = "";
		audio.tagFilePath = item.path;
		audio.updateTagFields();
		audio.showingTrackInfo = true;
		audio.prepareTagDialog();
		audio.showDialog(2);
	}
}
