package feed.reader.app.enums;

/**
 * How YoutubePlayerActivity handles screen orientation: follow the sensor (optionally starting in
 * landscape), or lock to one orientation.
 */
public enum OrientationMode {
    AUTO,
    /**
     * Follows the sensor like AUTO, but starts in landscape.
     */
    AUTO_START_WITH_LANDSCAPE,
    ONLY_LANDSCAPE,
    ONLY_PORTRAIT
}
