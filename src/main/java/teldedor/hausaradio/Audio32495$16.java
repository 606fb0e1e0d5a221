/*
 * Relays a track-info fetch for one AudioItem back to its Audio32495: results go to showTrackInfo,
 * and for no-page or bad-page errors the HTML is kept in lastBadHtml.
 */
package teldedor.hausaradio;

final class Audio32495$16
  implements TrackInfoTask.Listener
{
  final Audio32495 audio;
  final AudioItem item;

  Audio32495$16(Audio32495 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onFetched(FetchResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Error codes other than these two are dropped.
    if ((code == BadHtmlTask.ERROR_NO_PAGE) || (code == BadHtmlTask.ERROR_BAD_PAGE))
      this.audio.lastBadHtml = html;
  }
}
