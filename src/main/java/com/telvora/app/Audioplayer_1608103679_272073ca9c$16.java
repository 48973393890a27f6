package com.telvora.app;

	/**
	 * Download listener bound to one AudioItem; results go to the outer activity.
	 */
	final class Audioplayer_1608103679_272073ca9c$16 implements DownloadCallbacks.Listener
	{
		final Audioplayer_1608103679_272073ca9c outer$0;
		final AudioItem val$item;

		Audioplayer_1608103679_272073ca9c$16(Audioplayer_1608103679_272073ca9c outer, AudioItem item)
		{
			this.outer$0 = outer;
			this.val$item = item;
		}

		@Override
		public final void onResult(DownloadResult result)
		{
			Audioplayer_1608103679_272073ca9c.access$2900(outer$0, this.val$item, result);
		}

		@Override
		public final void onStatus(String message, int code)
		{
			// Only status codes -3 and -1 update statusMessage; other codes are ignored.
			if ((code == -3) || (code == -1))
			{
				outer$0.statusMessage = message;
			}
		}
	}
