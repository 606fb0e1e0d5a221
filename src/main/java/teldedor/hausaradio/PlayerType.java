package teldedor.hausaradio;

/**
 * How a podcast episode is played: streamed, or downloaded into the cache first. The names are
 * the entry values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
