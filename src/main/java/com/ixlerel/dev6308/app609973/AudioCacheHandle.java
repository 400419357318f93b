package com.ixlerel.dev6308.app609973;

/**
 * A handle on the cache service; the screens only hold and clear it.
 */
public interface AudioCacheHandle {
}
