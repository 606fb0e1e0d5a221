/*
 * Callback that turns a TrackInfo for one AudioItem into the activity's track-info fields, then
 * opens dialog 2 after removing dialog 3 and stopping the fetch. The title and description always
 * come from the item, whatever the lookup returned.
 */
package teldedor.hausaradio;

final class Podcast9914$16 implements TrackInfoCallback
{
  final Podcast9914 podcast;
  final AudioItem item;

  Podcast9914$16(Podcast9914 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    podcast.removeDialog(3);
    Podcast9914.stopTrackInfoFetch(podcast);
    podcast.trackInfoTitle = item.title;
    // A null TrackInfo blanks artist, album and year instead of leaving values from an earlier
    // track.
    if (trackInfo != null)
    {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast="";
    podcast.trackInfoDescription = item.description;
    Podcast9914.updateTrackInfo(podcast);
    podcast.showingTrackInfo = true;
    Podcast9914.prepareTrackInfoDialog(podcast);
    podcast.showDialog(2);
  }
}
