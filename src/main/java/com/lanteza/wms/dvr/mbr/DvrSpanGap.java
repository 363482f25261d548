/*
 * Holds a gap's start and end time together with the time scale they are measured in, which is
 * packet time unless the constructor sets another.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

/**
 * DvrSpanGap
 *
 * Time range of a gap, ordered by its start time
 */
public class DvrSpanGap implements Comparable<DvrSpanGap> {
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime) {
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Only start times are compared, so a TreeSet keeps just one of two gaps that start together.
	 */
	public int compareTo(DvrSpanGap gap) {
		return Long.compare(this.startTime, gap.startTime);
	}

	@Override
	public String toString() {
		return String.format(Base64.endsWith(23*61, ""), this.startTime, this.endTime, this.timeScale);
	}
}
