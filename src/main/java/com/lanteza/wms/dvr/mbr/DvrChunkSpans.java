package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of continuous chunks of one store (one bitrate) of a multi bitrate stream, and the gaps between them.
 */
public class DvrChunkSpans
{
	public String identifier;
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private long bitrate = 0;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan getFirstSpan()
	{
		return (spans.isEmpty() ? null : spans.get(0));
	}

	public DvrChunkSpan getLastSpan()
	{
		return (spans.isEmpty() ? null : spans.get(spans.size() - 1));
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * @return the spans (DvrChunkSpan) and gaps (DvrSpanGap) in the order of their start times in the time scale
	 */
	public Collection<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> spansAndGaps = new ArrayList<Object>();
		Iterator<DvrSpanGap> gapIterator = gaps.iterator();
		DvrSpanGap gap = (gapIterator.hasNext() ? gapIterator.next() : null);
		for (DvrChunkSpan span : spans)
		{
			long spanStart = span.dvrTime;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				spanStart = span.packetTimecode;
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				spanStart = span.utcTimecode;

			while (gap != null && gap.startTime < spanStart)
			{
				spansAndGaps.add(gap);
				gap = (gapIterator.hasNext() ? gapIterator.next() : null);
			}
			spansAndGaps.add(span);
		}
		while (gap != null)
		{
			spansAndGaps.add(gap);
			gap = (gapIterator.hasNext() ? gapIterator.next() : null);
		}
		return spansAndGaps;
	}
}
