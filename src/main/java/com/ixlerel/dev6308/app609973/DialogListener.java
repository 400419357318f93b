package com.ixlerel.dev6308.app609973;

/** Receives a track's tags for the info dialog. */
interface DialogListener {
    /**
     * Info may be null; TagInfoListener then leaves the tag fields blank.
     */
    void onTrackInfo(TrackInfo info);
}
