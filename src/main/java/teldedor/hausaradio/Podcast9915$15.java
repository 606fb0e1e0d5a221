package teldedor.hausaradio;

final class Podcast9915$15 implements TrackInfoTask.Listener
{

    @Override
    public final void onFetched(FetchResult fetchresult)
    {
        podcast.showTrackInfo(item, fetchresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
        if (i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    final Podcast9915 podcast;
    final AudioItem item;

    Podcast9915$15(Podcast9915 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }
}
