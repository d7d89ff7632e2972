package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * Told by AudioFocusHandler when the audio focus comes back or goes; canDuck means playing on at
 * a low volume is allowed.
 */
interface AudioFocusListener {
    void onFocusGained();

    /**
     * AudioService lowers the volume when canDuck is true and pauses otherwise.
     */
    void onFocusLost(boolean canDuck);
}
