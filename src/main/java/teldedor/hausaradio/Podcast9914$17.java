/*
 * Runnable that removes dialog 3, stops the fetch and opens dialog 2 for an item using only its
 * title and description. Artist, album, year and shoutcast fields are blanked so nothing from an
 * earlier track shows.
 */
package teldedor.hausaradio;

final class Podcast9914$17 implements Runnable
{
  final Podcast9914 podcast;
  final AudioItem item;

  Podcast9914$17(Podcast9914 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Podcast9914.stopTrackInfoFetch(podcast);
    Podcast9914.prepareTrackInfoDialog(podcast);
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    Podcast9914.updateTrackInfo(podcast);
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
