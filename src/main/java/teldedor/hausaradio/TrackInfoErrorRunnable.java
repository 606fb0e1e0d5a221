/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package teldedor.hausaradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio28581 owner;

    TrackInfoErrorRunnable(Audio28581 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
