/*
 * Shows the track info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast blank.
 */
package teldedor.hausaradio;

final class Podcast9913$17
  implements Runnable
{
  final Podcast9913 podcast;
  final AudioItem item;

  Podcast9913$17(Podcast9913 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast9913.stopTrackInfoFetch(this.podcast);
    // Unlike the callback path, prepareTrackInfoDialog runs here before the fields are filled.
    Podcast9913.prepareTrackInfoDialog(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast9913.updateTrackInfo(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
