package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin;

// callback that passes a download result for a track on to the activity
final class Audio606438StreamInfoCallback implements DownloadHelper.DownloadCallback {
	
	final Audio606438 outer;
	final AudioItem track;
	
	Audio606438StreamInfoCallback(Audio606438 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		
		outer.onDownloadResult(track, downloadResult);
	}

	@Override
	public final void onError(String url, int statusCode) {
		
		// Only ERROR_PARSE and ERROR_DOWNLOAD record the url as lastBadHtml. Any other error code
		// is ignored.
		if (statusCode == DownloadHelper.ERROR_PARSE || statusCode == DownloadHelper.ERROR_DOWNLOAD) {
			outer.lastBadHtml = url;
		}
	}
}
