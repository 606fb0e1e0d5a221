/*
 * Fills the outer object's track-info fields for one AudioItem when track info arrives, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item. Artist,
 * album and year come from the TrackInfo, or become empty strings when it is null.
 */
package teldedor.hausaradio;

final class Audioplayer_1599733446_fa93ef5ce6$17 implements TrackInfoCallback {
	final Audioplayer_1599733446_fa93ef5ce6 outer;
	final AudioItem item;

	Audioplayer_1599733446_fa93ef5ce6$17(final Audioplayer_1599733446_fa93ef5ce6 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo nextInfo) {
		outer.removeDialog(3);
		Audioplayer_1599733446_fa93ef5ce6.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with only the title and description filled.
		if (nextInfo != null) {
			outer.trackInfoArtist = nextInfo.artist;
			outer.trackInfoAlbum = nextInfo.album;
			outer.trackInfoYear = nextInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1599733446_fa93ef5ce6.access$5100(outer);
		// The flag is set before access$5500 runs and before dialog 2 is shown.
		outer.trackInfoShown = true;
		Audioplayer_1599733446_fa93ef5ce6.access$5500(outer);
		outer.showDialog(2);
		return;
	}

}
