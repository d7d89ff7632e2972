package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * The playback service; for now only the state that a playlist carries. The service itself comes
 * with the playback-service issue.
 */
public class AudioService {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }
}
