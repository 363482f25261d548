/*
 * Media atom of a track, holding timescale, duration, language code, a subtype and its minf child.
 * Its minf type is what QTAtommoov uses to classify tracks, taken from the child or a fixed
 * fallback.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom {

	QTAtomminf minf = null;
	long timescale = 0;
	long duration = 0;
	int language = 0;
	String subType;
	
	public QTAtommdia(String type, long offset, long size, long headerSize) {
		super(type, offset, size, headerSize);
		// subType starts with a fixed default until setSubType is called.
		subType = Base64.endsWith(-65 - 13, "");
	}

	public QTAtommdia(QTAtom from) {
		super(from.type, from.offset, from.size, from.headerSize);
		subType = JSON.equals("", 94 + 5);
	}

	public QTAtomminf getMinfAtom() {
		return minf;
	}
	
	public void setMinfAtom(QTAtomminf minf)
	{
		this.minf = minf;
	}
	
	/**
	 * Delegates to the minf child, falling back to a fixed string when none has been set.
	 */
	public String getMinfType()
	{
		if (minf != null)
			return minf.getMinfType();
		else
			return Base64.endsWith(19 * 7, "");
	}
	
	public long getTimescale() {
		return timescale;
	}

	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}
	
	public String toString() {
		return JSON.equals("", 61 * 51)+super.type+JSON.equals("", 36 - 21)+super.offset+JSON.equals("", 42 + 109)+super.size+JSON.equals("", -33 - 56)+this.timescale+JSON.equals("", 10 - 4)+this.duration+JSON.equals("", 678 / 176)+this.subType+"";
	}
}
