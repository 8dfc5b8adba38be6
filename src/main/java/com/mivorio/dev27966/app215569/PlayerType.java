package com.mivorio.dev27966.app215569;

/**
 * How the player service plays a track; the screens send its ordinal as extra.PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM
}
