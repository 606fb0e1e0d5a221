/*
 * Passes a fetched track-info result to the podcast screen for its item and keeps the text of a
 * missing or bad page error in lastBadHtml.
 */
package teldedor.hausaradio;

final class Podcast9915$15 implements TrackInfoTask.Listener
{

    @Override
    public final void onFetched(FetchResult result)
    {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String text, int code)
    {
        // Other error codes are ignored.
        if (code == BadHtmlTask.ERROR_NO_PAGE || code == BadHtmlTask.ERROR_BAD_PAGE)
            podcast.lastBadHtml = text;
    }

    final Podcast9915 podcast;
    final AudioItem item;

    Podcast9915$15(Podcast9915 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
