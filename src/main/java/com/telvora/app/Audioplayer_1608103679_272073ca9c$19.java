package com.telvora.app;

import android.widget.Toast;

	/**
	 * Used when track info cannot be fetched: closes dialog 3 and shows a message.
	 */
	final class Audioplayer_1608103679_272073ca9c$19 implements Runnable
	{
		final Audioplayer_1608103679_272073ca9c this$0;

		Audioplayer_1608103679_272073ca9c$19(Audioplayer_1608103679_272073ca9c outer)
		{
			this.this$0 = outer;
		}

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			// 1 is Toast.LENGTH_LONG.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}
	}
