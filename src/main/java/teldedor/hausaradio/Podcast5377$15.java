package teldedor.hausaradio;

/**
 * Callback for a track-info fetch that passes a result on to Podcast5377.showTrackInfo.
 */
final class Podcast5377$15
  implements Fetcher.FetchCallback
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
    Podcast5377.showTrackInfo(this.podcast, this.item, paramFetchResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the message in fetchErrorMessage; any other code leaves it
    // unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.podcast.fetchErrorMessage = paramString;
  }
}
