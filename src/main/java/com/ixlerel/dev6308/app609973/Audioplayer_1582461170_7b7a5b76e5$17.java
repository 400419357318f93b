package com.ixlerel.dev6308.app609973;

/**
 * Builds the info dialog from the track lookup result, falling back to blank fields when there is
 * no result.
 */
final class Audioplayer_1582461170_7b7a5b76e5$17 implements DialogListener {

	final Audioplayer_1582461170_7b7a5b76e5 outer;
	final AudioItem audioItem;

	Audioplayer_1582461170_7b7a5b76e5$17(
			final Audioplayer_1582461170_7b7a5b76e5 outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	/** @see DialogListener#onResult(TrackInfo) */
	@Override
	public final void onResult(final TrackInfo result) {
		// The dialog with id 3 is dismissed before dialog 2 is shown with the filled-in info
		// fields.
		outer.removeDialog(3);
		Audioplayer_1582461170_7b7a5b76e5.access$5300(outer);
		outer.infoTitle = audioItem.title;
		if (result != null) {
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoYear = result.year;
		} else {
			// Empty strings rather than null, so the dialog shows blank fields.
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoDescription = audioItem.description;
		Audioplayer_1582461170_7b7a5b76e5.access$5100(outer);
		outer.showingInfoDialog = true;
		Audioplayer_1582461170_7b7a5b76e5.access$5500(outer);
		outer.showDialog(2);
	}
}
