/*
 * Listener for one track-info request, tied to a Podcast9914 and the AudioItem it was made for: a
 * fetched result goes to showTrackInfo, and a missing-page or bad-page error records the failing
 * URL.
 */
package teldedor.hausaradio;

final class Podcast9914$15 implements TrackInfoTask.Listener
{
  final Podcast9914 podcast;
  final AudioItem item;

  Podcast9914$15(Podcast9914 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    item = audioItem;
  }

  @Override
  public final void onFetched(final FetchResult fetchResult)
  {
    podcast.showTrackInfo(item, fetchResult);
  }

  @Override
  public final void onError(final String url, final int errorType)
  {
    // Other error types are ignored; only these two page errors update lastBadHtml.
    if (errorType == BadHtmlTask.ERROR_NO_PAGE || errorType == BadHtmlTask.ERROR_BAD_PAGE)
    {
      podcast.lastBadHtml = url;
    }
  }
}
