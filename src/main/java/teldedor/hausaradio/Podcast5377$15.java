package teldedor.hausaradio;

/**
 * Callback for a track-info fetch that passes a result on to Podcast5377.showTrackInfo.
 */
final class Podcast5377$15
  implements TrackInfoTask.Listener
{
  final Podcast5377 podcast;
  final AudioItem item;

  Podcast5377$15(Podcast5377 paramPodcast5377, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast5377;
    this.item = paramAudioItem;
  }

  @Override
  public final void onFetched(FetchResult paramFetchResult)
  {
    this.podcast.showTrackInfo(this.item, paramFetchResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the message in lastBadHtml; any other code leaves it
    // unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.podcast.lastBadHtml = paramString;
  }
}
