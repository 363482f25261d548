package com.lanteza.wms.media.mp4.fragment;

import java.util.Stack;

// offsets of the atoms that are still open while a fragment is written
public class MP4FragmentWriterContext
{
	private Stack<Integer> startLocs = new Stack<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.push(new Integer(startLoc));
	}

	public int popStartLoc()
	{
		return startLocs.pop().intValue();
	}
}
