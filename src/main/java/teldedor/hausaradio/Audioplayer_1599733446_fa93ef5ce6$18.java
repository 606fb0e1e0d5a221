/*
 * Shows the same track-info dialog as the $17 callback, but without fetched info. Only the item's
 * title and description are set, and the other fields are cleared.
 */
package teldedor.hausaradio;

final class Audioplayer_1599733446_fa93ef5ce6$18 implements Runnable {
	final Audioplayer_1599733446_fa93ef5ce6 outer;
	final AudioItem item;

	Audioplayer_1599733446_fa93ef5ce6$18(final Audioplayer_1599733446_fa93ef5ce6 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Audioplayer_1599733446_fa93ef5ce6.access$5300(outer);
		// Unlike $17, access$5500 runs here before the fields are filled and before trackInfoShown
		// is set.
		Audioplayer_1599733446_fa93ef5ce6.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1599733446_fa93ef5ce6.access$5100(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
		return;
	}

}
