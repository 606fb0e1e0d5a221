package teldedor.hausaradio;

/**
 * Shows the item with the same result as a null TrackInfo: title and description from the item,
 * every other field empty.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio28581 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio28581 owner, AudioItem item)
    {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio28581.access$5300(owner);
        Audio28581.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = 
        owner.trackInfoAlbum  =
        owner.trackInfoYear   = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio28581.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
