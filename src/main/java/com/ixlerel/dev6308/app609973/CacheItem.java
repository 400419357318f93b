package com.ixlerel.dev6308.app609973;

/**
 * One entry of the audio cache: its state, whether its file is stored, the local file and a
 * size the screens reset. AudioCacheMap hands out copies, so later changes do not reach it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean available;
    /**
     * Empty rather than null, so callers can read it without a null check.
     */
    public String localFile = "";
    public int size;

    /**
     * A fresh item on each call: state NONE, not available, no local file, size 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
