package teldedor.hausaradio;

/**
 * Callback for a track-info fetch that passes a result on to Podcast9913.showTrackInfo.
 */
final class Podcast9913$15
  implements TrackInfoTask.Listener
{
  final Podcast9913 podcast;
  final AudioItem item;

  Podcast9913$15(Podcast9913 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onFetched(FetchResult result)
  {
    this.podcast.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String text, int code)
  {
    // Only error codes -3 and -1 store the message in lastBadHtml; any other code leaves it
    // unchanged.
    if ((code == BadHtmlTask.ERROR_NO_PAGE) || (code == BadHtmlTask.ERROR_BAD_PAGE))
      this.podcast.lastBadHtml = text;
  }
}
