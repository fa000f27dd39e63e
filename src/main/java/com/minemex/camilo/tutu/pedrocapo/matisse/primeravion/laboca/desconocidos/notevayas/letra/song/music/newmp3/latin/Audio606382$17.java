package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

final class Audio606382$17 implements TrackInfoCallback {

	private final Audio606382 audio;
	private final AudioItem item;

	Audio606382$17(Audio606382 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.dismissTrackInfoLookup();
		audio.tagTitle = item.title;
		if (null != trackInfo) {
			audio.tagArtist = trackInfo.artist;
			audio.tagAlbum = trackInfo.album;
			audio.tagYear = trackInfo.year;
		}
		else {
			audio.tagArtist = "";
			audio.tagAlbum = "";
			audio.tagYear = "";
		}
		audio.tagComment = "";
		audio.tagFilePath = item.path;
		audio.updateTagFields();
		audio.editingTags = true;
		audio.prepareTagDialog();
		audio.showDialog(2);
	}
}
