package com.melvetra.ringtonesmobilelegend;

/**
 * The kind of player the audio service uses.
 */
public enum PlayerType {
    STREAM
}
