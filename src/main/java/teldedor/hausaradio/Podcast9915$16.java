/*
 * Shows track details for one audio item: it closes dialog 3, stops the fetch, fills the podcast's
 * track-info fields, refreshes them and opens dialog 2.
 */
package teldedor.hausaradio;

final class Podcast9915$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast9915.stopTrackInfoFetch(podcast);
        podcast.trackInfoTitle = item.title;
        // With null track info, artist, album and year are blanked, but title and description
        // still come from the item.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast9915.updateTrackInfo(podcast);
        // Set before prepareTrackInfoDialog runs here, unlike in Podcast9915$17, which calls it
        // first.
        podcast.showingTrackInfo = true;
        Podcast9915.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }

    final Podcast9915 podcast;
    final AudioItem item;

    Podcast9915$16(Podcast9915 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
