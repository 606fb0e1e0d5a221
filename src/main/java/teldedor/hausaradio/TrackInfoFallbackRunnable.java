/*
 * Shows track-info dialog 2 using only the item's title and description. It closes dialog 3, stops
 * any fetch and prepares the dialog, then blanks the artist, album, year and shoutcast fields and
 * refreshes before showing.
 */
package teldedor.hausaradio;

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
        Audio28581.stopTrackInfoFetch(owner);
        Audio28581.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = 
        owner.trackInfoAlbum  =
        owner.trackInfoYear   = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio28581.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
