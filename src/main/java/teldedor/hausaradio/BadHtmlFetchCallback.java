/*
 * Forwards a fetched result to the owner's track-info display; on error, only codes -3 and -1
 * store the error string in owner.lastBadHtml.
 */
package teldedor.hausaradio;

final class BadHtmlFetchCallback implements TrackInfoTask.Listener
{
    final Audio28581 owner;
    final AudioItem  item;

    BadHtmlFetchCallback(Audio28581 owner, AudioItem item)
    {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onFetched(FetchResult badHtml)
    {
        owner.showTrackInfo(item, badHtml);
    }

    @Override
    public final void onError(String badHtml, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = badHtml;
    }
}
