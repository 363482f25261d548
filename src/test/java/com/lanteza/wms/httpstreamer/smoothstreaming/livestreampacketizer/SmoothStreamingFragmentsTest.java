package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.List;

import org.junit.Test;

// the lookup and manifest window rules of one track's live fragments (times in 100 ns units)
public class SmoothStreamingFragmentsTest
{
	static final long SECOND = 10000000L;

	// fragments of 2 s from 0 to 18 s, each holding its start second
	static SmoothStreamingFragments fragments()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		for (int i = 0; i < 10; i++)
			fragments.addFragment(i * 2 * SECOND, fragment(i * 2 * SECOND, 2 * SECOND));
		return fragments;
	}

	static SmoothStreamingFragment fragment(long start, long duration)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(start);
		fragment.setStopTimecode(start + duration);
		fragment.setDuration(duration);
		fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[]{(byte)(start / SECOND)}));
		return fragment;
	}

	static int second(PacketFragmentList list)
	{
		return list == null ? -1 : list.toByteArray()[0];
	}

	// a request names a fragment start; a key frame alignment tolerance (ms) or allowClosest accept the nearest one
	@Test
	public void requestFindsTheFragmentThatStartsAtItsTime()
	{
		SmoothStreamingFragments fragments = fragments();
		assertEquals(4, second(fragments.getFragmentBytes(4 * SECOND, false)));
		assertNull(fragments.getFragmentBytes(4 * SECOND + 500000, false));
		assertEquals(4, second(fragments.getFragmentBytes(4 * SECOND + 500000, false, 100)));
		assertEquals(6, second(fragments.getFragmentBytes(6 * SECOND - 900000, false, 100)));
		assertNull(fragments.getFragmentBytes(4 * SECOND + 1500000, false, 100));
		assertEquals("nearest start", 6, second(fragments.getFragmentBytes(5 * SECOND + 1, true)));
		assertEquals(4, second(fragments.getFragmentBytes(5 * SECOND - 1, true)));
		assertEquals("past the last", 18, second(fragments.getFragmentBytes(60 * SECOND, true)));
		assertEquals("before the first", 0, second(fragments.getFragmentBytes(-SECOND, true)));
		assertNull(new SmoothStreamingFragments(9).getFragmentBytes(0, true));
	}

	// the manifest lists the fragments that start in its window, and at least the last minimum count before its end
	@Test
	public void manifestWindowKeepsTheMinimumFragmentCount()
	{
		SmoothStreamingFragments fragments = fragments();
		long[] startStop = fragments.getStartStopTimecodes(4);
		assertArrayEquals("first start, last stop, span of the last 4", new long[]{0, 20 * SECOND, 8 * SECOND}, startStop);

		List<long[]> window = fragments.getTimeInfo(9 * SECOND, 20 * SECOND, 4);
		assertEquals(5, window.size());
		assertArrayEquals(new long[]{10 * SECOND, 12 * SECOND}, window.get(0));
		assertArrayEquals(new long[]{18 * SECOND, 20 * SECOND}, window.get(4));

		window = fragments.getTimeInfo(17 * SECOND, 20 * SECOND, 4);
		assertEquals(4, window.size());
		assertEquals(12 * SECOND, window.get(0)[0]);

		window = fragments.getTimeInfo(0, 7 * SECOND, 2);
		assertEquals("only fragments that start before the end", 4, window.size());
	}

	// a fragment sent again for the same start replaces the old one; the track duration counts it once
	@Test
	public void fragmentForTheSameStartReplacesTheOld()
	{
		SmoothStreamingFragments fragments = fragments();
		fragments.addFragment(18 * SECOND, fragment(18 * SECOND, 3 * SECOND));
		assertEquals(10, fragments.size());
		assertEquals(21 * SECOND, fragments.getDuration());
		assertEquals(21 * SECOND, fragments.getStartStopTimecodes(4)[1]);
	}
}
