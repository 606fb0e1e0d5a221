/*
 * Runnable that closes dialog 3, stops the track-info fetch and opens dialog 2 showing only the
 * item's title and description. The artist, album, year and shoutcast fields are left blank.
 */
package teldedor.hausaradio;

final class Audio32495$18 implements Runnable
{
  final Audio32495 audio;
  final AudioItem item;

  Audio32495$18(Audio32495 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio32495.stopTrackInfoFetch(this.audio);
    Audio32495.prepareTrackInfoDialog(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio32495.updateTrackInfo(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
