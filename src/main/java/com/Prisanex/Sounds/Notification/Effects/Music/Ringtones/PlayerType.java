package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the player gets its audio: STREAM plays it from its source as it arrives.
 */
public enum PlayerType {
    /**
     * STREAM is the only value, so every player streams.
     */
    STREAM
}
