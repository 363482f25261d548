package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.FastPlaySettings;

import org.junit.Test;

public class PlaylistCursorTest
{
	@Test
	public void fastPlayRunsFileTimecodesOntoThePlayTimelineAtItsMultiplier()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setLastVideoTC(14000);
		assertEquals(14000, cursor.getLastTCAdj());		// no fast play: the file's own timecode

		FastPlaySettings fastPlay = new FastPlaySettings();
		fastPlay.setMultiplier(4.0);
		fastPlay.setStartTC(10000);
		cursor.setFastPlaySettings(fastPlay);
		assertEquals(11000, cursor.getLastTCAdj());
		assertEquals(11000, cursor.calcTCAdj(6000));	// rewinding moves the timeline forward too
	}

	@Test
	public void anInterruptBreaksOnlyARunningReaderLoopWhileASeekAlwaysDoes()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());
		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());
		cursor.setSeeking(true);
		assertTrue(cursor.isBreakLoop());
	}

	@Test
	public void aCodecConfigIsSentAgainOnlyWhenItChangesOrTheNodeStartsOver()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		byte[] config = {0x12, 0x10};
		assertFalse(cursor.compareAndSetAudioCodecConfig(config));
		assertTrue(cursor.compareAndSetAudioCodecConfig(config.clone()));
		assertFalse(cursor.compareAndSetAudioCodecConfig(new byte[] {0x11, (byte)0x90}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(config));
		cursor.setSeekTarget(3);
		cursor.reset();
		assertFalse(cursor.compareAndSetVideoCodecConfig(config));
		assertEquals(3, cursor.getSeekTarget());	// the seek settings stay
	}
}
