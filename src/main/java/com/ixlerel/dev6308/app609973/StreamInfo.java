package com.ixlerel.dev6308.app609973;

/** A live stream's Shoutcast status. The shared empty() instance means "no stream data". */
class StreamInfo {
    /**
     * This instance is shared by every empty() call, so setting its fields would change it for all
     * of them.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    /**
     * The numeric fields stay 0 until parse fills them.
     */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    StreamInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
