package com.telvora.app;

	/**
	 * Fallback that opens tag editing with only title and path. The other tags are empty, and
	 * access$4700 runs before the fields are set.
	 */
	final class Audioplayer_1608103679_272073ca9c$18 implements Runnable
	{
		final Audioplayer_1608103679_272073ca9c this$0;
		final AudioItem val$item;

		Audioplayer_1608103679_272073ca9c$18(Audioplayer_1608103679_272073ca9c outer, AudioItem item)
		{
			this.this$0 = outer;
			this.val$item = item;
		}

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			Audioplayer_1608103679_272073ca9c.access$4500(this$0);
			Audioplayer_1608103679_272073ca9c.access$4700(this$0);
			this$0.tagTitle = this.val$item.title;
			this$0.tagArtist = "";
			this$0.tagAlbum = "";
			this$0.tagGenre = "";
			this$0.tagComment = "";
			this$0.tagPath = this.val$item.path;
			Audioplayer_1608103679_272073ca9c.access$4300(this$0);
			this$0.editingTags = true;
			this$0.showDialog(2);
		}
	}
