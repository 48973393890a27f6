package com.telvora.app;

	/**
	 * Track-info callback that opens tag editing for one item.
	 */
	final class Audioplayer_1608103679_272073ca9c$17 implements TrackInfoListener
	{
		final AudioItem val$item;
		final Audioplayer_1608103679_272073ca9c outer$0;

		Audioplayer_1608103679_272073ca9c$17(Audioplayer_1608103679_272073ca9c outer, AudioItem item)
		{
			this.outer$0 = outer;
			this.val$item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			outer$0.removeDialog(3);
			Audioplayer_1608103679_272073ca9c.access$4500(outer$0);
			outer$0.tagTitle = this.val$item.title;
			// With no info, artist, album and genre are cleared rather than kept from an earlier
			// item. Title and path always come from the item.
			if (info != null)
			{
				outer$0.tagArtist = info.artist;
				outer$0.tagAlbum = info.album;
				outer$0.tagGenre = info.genre;
			}
			else
			{
				outer$0.tagArtist = "";
				outer$0.tagAlbum = "";
				outer$0.tagGenre = "";
			}
			outer$0.tagComment = "";
			outer$0.tagPath = this.val$item.path;
			Audioplayer_1608103679_272073ca9c.access$4300(outer$0);
			// editingTags is set before dialog 2 is shown.
			outer$0.editingTags = true;
			Audioplayer_1608103679_272073ca9c.access$4700(outer$0);
			outer$0.showDialog(2);
		}
	}
