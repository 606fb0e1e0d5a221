/*
 * Shows fetched track info in dialog 2. It closes dialog 3 and stops the fetch. The title and
 * description come from the item, and artist, album and year from the result. It blanks the
 * shoutcast field, then updates, prepares and shows the dialog.
 */
package teldedor.hausaradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio28581 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio28581 owner, AudioItem item)
    {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo newInfo)
    {
        owner.removeDialog(3);
        Audio28581.stopTrackInfoFetch(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (newInfo != null)
        {
            owner.trackInfoArtist = newInfo.artist;
            owner.trackInfoAlbum = newInfo.album;
            owner.trackInfoYear  = newInfo.year;
        }
        else
        {
            owner.trackInfoArtist = 
            owner.trackInfoAlbum  =
            owner.trackInfoYear   = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio28581.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio28581.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
