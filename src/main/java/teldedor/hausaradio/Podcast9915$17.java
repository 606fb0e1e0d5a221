package teldedor.hausaradio;

final class Podcast9915$17
    implements Runnable
{

    @Override
    public final void run()
    {
        // Same display as Podcast9915$16 without track info: only title and description are filled
        // in. prepareTrackInfoDialog runs before showingTrackInfo becomes true.
        podcast.removeDialog(3);
        Podcast9915.stopTrackInfoFetch(podcast);
        Podcast9915.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast9915.updateTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast9915 podcast;
    final AudioItem item;

    Podcast9915$17(Podcast9915 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
