/*
 * Receives a track's tags and copies them into the activity's shared track-info fields alongside
 * the item's own title and description. It then marks the info as showing and opens dialog 2. It
 * closes dialog 3 and clears the pending request first, like the no-tag path.
 */
package com.ixlerel.dev6308.app609973;

final class Audioplayer_1582461159_bb323215d1_TagInfoListener implements DialogListener {
	
	final Audioplayer_1582461159_bb323215d1 audioplayer;
	final AudioItem item;
	
	Audioplayer_1582461159_bb323215d1_TagInfoListener(final Audioplayer_1582461159_bb323215d1 activity,
			final AudioItem audioItem)
	{
		this.audioplayer = activity;
		this.item = audioItem;
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		audioplayer.removeDialog(3);
		audioplayer.clearTrackInfoRequest();
		audioplayer.trackInfoTitle = this.item.title;
		// A null info is handled like a track without tags: artist, album and year all become
		// empty strings.
		if (info != null) {
			audioplayer.trackInfoArtist = info.artist;
			audioplayer.trackInfoAlbum = info.album;
			audioplayer.trackInfoYear = info.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}

		// Shoutcast text is cleared even when tags exist, so it cannot carry over from an earlier
		// stream.
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.resetTrackInfoScroll();
		// Set before removeTrackInfoDialog and showDialog so anything they trigger sees the info as ready.
		audioplayer.showingTrackInfo = true;
		audioplayer.removeTrackInfoDialog();
		audioplayer.showDialog(2);
	}
}
