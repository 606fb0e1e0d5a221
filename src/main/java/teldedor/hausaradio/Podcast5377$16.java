/*
 * Receives looked-up track details for one AudioItem and shows them in the podcast's track info
 * dialog (dialog 2). Before that, it closes dialog 3 and stops the running fetch.
 */
package teldedor.hausaradio;

final class Podcast5377$16
  implements TrackInfoCallback
{
  final Podcast5377 podcast;
  final AudioItem item;

  Podcast5377$16(Podcast5377 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.podcast.removeDialog(3);
    Podcast5377.stopTrackInfoFetch(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    // The title and description always come from the item. A null info blanks artist, album and
    // year instead of failing.
    if (info != null)
    {
      this.podcast.trackInfoArtist = info.artist;
      this.podcast.trackInfoAlbum = info.album;
      this.podcast.trackInfoYear = info.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast5377.updateTrackInfo(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast5377.prepareTrackInfoDialog(this.podcast);
    this.podcast.showDialog(2);
  }
}
