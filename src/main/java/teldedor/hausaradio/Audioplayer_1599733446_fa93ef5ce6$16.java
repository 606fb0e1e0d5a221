/*
 * Callback for a BadHtmlTask fetch tied to one AudioItem. A result is passed with the item to the
 * outer class's access$3300, while an error only updates the outer fetchError field.
 */
package teldedor.hausaradio;

final class Audioplayer_1599733446_fa93ef5ce6$16 implements BadHtmlTask.FetchCallback {
	final Audioplayer_1599733446_fa93ef5ce6 outer;
	final AudioItem item;

	Audioplayer_1599733446_fa93ef5ce6$16(final Audioplayer_1599733446_fa93ef5ce6 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onResult(final FetchResult result) {
		Audioplayer_1599733446_fa93ef5ce6.access$3300(outer, item, result);
		return;
	}

	@Override
	public void onError(final String totalError, final int httpResponse) {
		// only the error codes -3 and -1 are remembered
		if (httpResponse == BadHtmlTask.ERROR_NO_PAGE || httpResponse == BadHtmlTask.ERROR_BAD_PAGE) {
			// The new text replaces any earlier error; all other codes leave fetchError unchanged.
			outer.fetchError = totalError;
		}
		return;
	}

}
