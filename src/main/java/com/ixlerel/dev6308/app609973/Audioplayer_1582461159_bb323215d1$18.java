package com.ixlerel.dev6308.app609973;

/**
 * Fallback that shows the info dialog with title and description only, leaving every tag field
 * blank.
 */
final class Audioplayer_1582461159_bb323215d1$18 implements Runnable {
	
	final Audioplayer_1582461159_bb323215d1 audioplayer;
	final AudioItem item;
	
	Audioplayer_1582461159_bb323215d1$18(final Audioplayer_1582461159_bb323215d1 activity,
			final AudioItem audioItem)
	{
		this.audioplayer = activity;
		this.item = audioItem;
	}
	
	
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		audioplayer.hideProgress();
		// Runs before the fields are set, unlike the tag path, where it runs after trackInfoReady.
		audioplayer.prepareDialog();
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoDescription = item.description;
		audioplayer.resetTrackInfoScroll();
		audioplayer.trackInfoReady = true;
		audioplayer.showDialog(2);
	}
}
