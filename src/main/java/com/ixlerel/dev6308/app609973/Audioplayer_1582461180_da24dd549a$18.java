package com.ixlerel.dev6308.app609973;

final class Audioplayer_1582461180_da24dd549a$18 implements Runnable {
    Audioplayer_1582461180_da24dd549a$18(final Audioplayer_1582461180_da24dd549a this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1582461180_da24dd549a.hideProgress(this.this$0);
        // Here prepareDialog runs before the fields are filled in, unlike in the DialogListener
        // path.
        Audioplayer_1582461180_da24dd549a.prepareDialog(this.this$0);
        this.this$0.title = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.thumbnail = "";
        this.this$0.url = this.val$item.url;
        Audioplayer_1582461180_da24dd549a.refreshTrackInfo(this.this$0);
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }

    final Audioplayer_1582461180_da24dd549a this$0;
    final AudioItem val$item;
}
