package teldedor.hausaradio;

/**
 * Callback for a track-info fetch that passes a result on to Podcast9913.showTrackInfo.
 */
final class Podcast9913$15
  implements TrackInfoTask.Listener
{
  final Podcast9913 podcast;
  final AudioItem item;

  Podcast9913$15(Podcast9913 paramPodcast9913, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast9913;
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
