package api;

import app.core.MediaInfo;

/** Lookup result: the config (may be null) and a numeric score. */
final class Resolution {
	/**
	 * Holds the config passed to the constructor, despite its name.
	 */
	final MediaInfo subtitle;
	final int matchScore;

	Resolution(MediaInfo config, int score) {
		this.subtitle = config;
		this.matchScore = score;
	}
}
