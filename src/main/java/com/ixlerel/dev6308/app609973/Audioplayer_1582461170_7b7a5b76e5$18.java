package com.ixlerel.dev6308.app609973;

/**
 * Shows the info dialog with only the item's own title and description, leaving the lookup fields
 * blank.
 */
final class Audioplayer_1582461170_7b7a5b76e5$18 implements Runnable {

	final Audioplayer_1582461170_7b7a5b76e5 outer;
	final AudioItem audioItem;

	Audioplayer_1582461170_7b7a5b76e5$18(
			final Audioplayer_1582461170_7b7a5b76e5 outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1582461170_7b7a5b76e5.access$5300(outer);
		// Called before the fields are filled, unlike in $17, which calls it just before
		// showDialog.
		Audioplayer_1582461170_7b7a5b76e5.access$5500(outer);
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = audioItem.description;
		Audioplayer_1582461170_7b7a5b76e5.access$5100(outer);
		outer.showingInfoDialog = true;
		outer.showDialog(2);
	}
}
