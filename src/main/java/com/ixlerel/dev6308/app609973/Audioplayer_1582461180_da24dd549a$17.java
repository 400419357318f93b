package com.ixlerel.dev6308.app609973;

final class Audioplayer_1582461180_da24dd549a$17 implements DialogListener {

    final Audioplayer_1582461180_da24dd549a this$0;
    @Override
    public final void onResult(TrackInfo trackInfo) {
        
        AudioItem item;
        
        // Both paths close dialog 3 before showing dialog 2 with the result.
        this.this$0.removeDialog(3);
        Audioplayer_1582461180_da24dd549a.hideProgress(this.this$0);
        // The title and url always come from the item. Only artist, album and genre come from
        // trackInfo.
        this.this$0.title = (item = this.val$item).title;
        
        if(trackInfo != null) {
	        this.this$0.artist = trackInfo.artist;
	        this.this$0.album = trackInfo.album;
	        this.this$0.genre = trackInfo.genre;
        } else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        
        this.this$0.thumbnail = "";
        this.this$0.url = item.url;
        Audioplayer_1582461180_da24dd549a.refreshTrackInfo(this.this$0);
        this.this$0.trackInfoLoaded = true;
        // prepareDialog runs after trackInfoLoaded is set, and before showDialog.
        Audioplayer_1582461180_da24dd549a.prepareDialog(this.this$0);
        this.this$0.showDialog(2);
    }

	Audioplayer_1582461180_da24dd549a$17(Audioplayer_1582461180_da24dd549a this$0, final AudioItem var2) {
		this.this$0 = this$0;
		this.val$item = var2;
	}

	final AudioItem val$item;
}
