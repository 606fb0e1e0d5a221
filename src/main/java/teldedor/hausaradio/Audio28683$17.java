/*
 * Callback that, once track info for one AudioItem arrives, closes dialog 3, stops the fetch,
 * fills the Audio28683 trackInfo fields and opens dialog 2.
 */
package teldedor.hausaradio;

final class Audio28683$17 implements TrackInfoCallback
{
  final Audio28683 audio;
  final AudioItem item;

  Audio28683$17(Audio28683 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio28683.stopTrackInfoFetch(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blank; the title and
    // description always come from the item, and the shoutcast field is always cleared.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio28683.updateTrackInfo(this.audio);
    this.audio.showingTrackInfo = true;
    Audio28683.prepareTrackInfoDialog(this.audio);
    this.audio.showDialog(2);
  }
}
