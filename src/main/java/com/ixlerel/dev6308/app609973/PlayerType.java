package com.ixlerel.dev6308.app609973;

/**
 * How the screens play podcast tracks; STREAM (ordinal 0) is the PLAYER_TYPE 0 their intents carry.
 */
public enum PlayerType {
    /**
     * Only value, so a stored ordinal other than 0 has no constant.
     */
    STREAM
}
