package teldedor.hausaradio;

/**
 * Hands a fetch result for one item to its owner.
 */
final class BadHtmlFetchCallback implements BadHtmlTask.FetchCallback
{
    final Audio28581 owner;
    final AudioItem  item;

    BadHtmlFetchCallback(Audio28581 owner, AudioItem item)
    {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onFetchResult(FetchResult badHtml)
    {
        Audio28581.access$3300(owner, item, badHtml);
    }

    @Override
    public final void onFetchError(String badHtml, int errorCode)
    {
        // Only error codes -3 and -1 keep the string; other codes are dropped.
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = badHtml;
    }
}
