package com.ixlerel.dev6308.app609973;

/** A track's tags; "" when a tag is missing. */
class TrackInfo {
    /**
     * Fields start null; they hold "" for a missing tag only once filled.
     */
    String artist;
    String album;
    String year;
}
