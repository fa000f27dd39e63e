package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

/**
 * Download callback for one item. Progress -3 or -1 stores the URL in lastBadHtml, and other
 * progress values are ignored.
 */
final class Audio606382$16 implements DownloadHelper.DownloadCallback {

	private final Audio606382 audio;
	private final AudioItem item;

	Audio606382$16(Audio606382 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(
			String url, int progress) {
		switch (progress) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		audio.onDownloadResult(item,
				downloadResult);
	}
}
