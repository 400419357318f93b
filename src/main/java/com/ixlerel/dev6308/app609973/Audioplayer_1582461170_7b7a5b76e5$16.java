package com.ixlerel.dev6308.app609973;

/**
 * Load callback for one audio item, passing a successful result to the outer activity.
 */
final class Audioplayer_1582461170_7b7a5b76e5$16 implements AudioItemLoader.LoadListener {

	final Audioplayer_1582461170_7b7a5b76e5 outer;
	final AudioItem audioItem;

	Audioplayer_1582461170_7b7a5b76e5$16(
			final Audioplayer_1582461170_7b7a5b76e5 outer,
			final AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	/** @see AudioItemLoader.LoadListener#onLoaded(LoadResult) */
	@Override
	public final void onLoaded(final LoadResult result) {
		Audioplayer_1582461170_7b7a5b76e5.access$3300(outer, audioItem, result);
	}

	/** @see AudioItemLoader.LoadListener#onError(String, int) */
	@Override
	public final void onError(final String logMessage, final int errorCode) {
		// Only error codes -3 and -1 keep the message; all other errors are ignored here.
		if (errorCode == -3 || errorCode == -1) {
			outer.loadErrorMessage = logMessage;
		}
	}
}
