package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;

import java.util.Arrays;

import org.junit.Test;

public class DvrPlayerAdapterCupertinoTest
{
	// below EXT-X-VERSION 3 the playlist gives each chunk's duration in whole seconds
	@Test
	public void playlistHasWholeSecondDurationsWhenFloatingPointIsOff()
	{
		HTTPStreamerApplicationContextCupertinoStreamer ctx = new HTTPStreamerApplicationContextCupertinoStreamer()
		{
			{
				appInstance = answer(IApplicationInstance.class, "getDvrProperties", new WMSProperties());
			}
		};
		ctx.setExtXVersion(2);
		String playlist = new String(new DvrPlayerAdapterCupertino().getAbsolutePlaylist(ctx, null, false,
				Arrays.asList((DvrManifestEntry)new DvrManifestChunkEntry(1, 0, 0, 9600, 0, 0, null)), new DvrPlaylistRequest(), null));
		assertFalse(playlist, playlist.contains("9.6"));
	}
}
