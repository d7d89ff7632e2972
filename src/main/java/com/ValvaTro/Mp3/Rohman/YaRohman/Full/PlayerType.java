package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * How the player screens play their tracks; the ordinal is the PLAYER_TYPE extra of the service.
 */
public enum PlayerType {
    /**
     * The ordinal is what gets sent, so reordering or inserting a constant changes what a sent
     * value means.
     */
    STREAM
}
