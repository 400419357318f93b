package com.ixlerel.dev6308.app609973;

/**
 * Forwards track load results to the activity and keeps the stream URI of an error status, so
 * that stream's status page is not fetched again.
 */
final class Audioplayer_1582461159_bb323215d1_StreamInfoListener implements TrackLoader.LoadListener {
   final Audioplayer_1582461159_bb323215d1 audioplayer;
   final AudioItem item;

   Audioplayer_1582461159_bb323215d1_StreamInfoListener(final Audioplayer_1582461159_bb323215d1 activity, final AudioItem audioItem) {
      this.audioplayer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onLoaded(final StreamInfo result) {
      // A loaded result goes straight to showTrackInfo with the item this listener was made for.
      audioplayer.showTrackInfo(item, result);
   }

   @Override
   public final void onStatus(final String text, final int type) {
      switch (type) {
         // Types -3 and -1 both store the text as lastBadHtml; all other types are ignored.
         case -3:
         case -1:
            // Only the latest such text is kept; each later -3 or -1 status overwrites it.
            audioplayer.lastBadHtml = text;
         default:
      }
   }
}
