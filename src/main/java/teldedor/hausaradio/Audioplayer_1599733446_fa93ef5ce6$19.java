package teldedor.hausaradio;

import android.widget.Toast;

final class Audioplayer_1599733446_fa93ef5ce6$19 implements Runnable {
	final Audioplayer_1599733446_fa93ef5ce6 outer;

	Audioplayer_1599733446_fa93ef5ce6$19(final Audioplayer_1599733446_fa93ef5ce6 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first so it does not stay on screen after the failure.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}

}
