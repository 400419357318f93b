package com.ixlerel.dev6308.app609973;

/**
 * Fills the activity's track info fields from parsed tags and then shows the info dialog.
 */
final class Audioplayer_1582461159_bb323215d1$17 implements DialogListener {
	
	final Audioplayer_1582461159_bb323215d1 audioplayer;
	final AudioItem item;
	
	Audioplayer_1582461159_bb323215d1$17(final Audioplayer_1582461159_bb323215d1 activity,
			final AudioItem audioItem)
	{
		this.audioplayer = activity;
		this.item = audioItem;
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo parse)
	{
		// Closes dialog 3 before dialog 2 is shown with the new fields.
		audioplayer.removeDialog(3);
		audioplayer.hideProgress();
		audioplayer.infoTitle = this.item.title;
		if (parse != null) {
			audioplayer.infoArtist = parse.artist;
			audioplayer.infoAlbum = parse.album;
			audioplayer.infoYear = parse.year;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}

		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		audioplayer.resetTrackInfoScroll();
		// Set before prepareDialog and showDialog so anything they trigger sees the info as ready.
		audioplayer.trackInfoReady = true;
		audioplayer.prepareDialog();
		audioplayer.showDialog(2);
	}
}
