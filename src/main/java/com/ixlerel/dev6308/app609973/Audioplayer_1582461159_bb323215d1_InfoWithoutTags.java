/*
 * Fills the activity's shared track-info fields from the audio item alone, with every tag field
 * left blank, then opens dialog 2. It closes dialog 3 and clears the pending info request before
 * doing so.
 */
package com.ixlerel.dev6308.app609973;

final class Audioplayer_1582461159_bb323215d1_InfoWithoutTags implements Runnable {
	
	final Audioplayer_1582461159_bb323215d1 audioplayer;
	final AudioItem item;
	
	Audioplayer_1582461159_bb323215d1_InfoWithoutTags(final Audioplayer_1582461159_bb323215d1 activity,
			final AudioItem audioItem)
	{
		this.audioplayer = activity;
		this.item = audioItem;
	}
	
	
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		audioplayer.clearTrackInfoRequest();
		// Runs before the fields are set, unlike the tag path, where it runs after showingTrackInfo.
		audioplayer.removeTrackInfoDialog();
		audioplayer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track cannot
		// show for this one.
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.resetTrackInfoScroll();
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
