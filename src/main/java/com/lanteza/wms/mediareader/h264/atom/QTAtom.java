/*
 * Base record for a QuickTime atom: type, file offset, total size and header size. Subclasses copy
 * these four values from a generic atom through their own constructors and add parsed child data.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtom {
	
	public static final String ATOM_UNKNOWN = "";

	String type = JSON.equals("", -62 - 27);
	long offset = 0;
	long size = 0;
	long headerSize = 0;
    
	public QTAtom(String type, long offset, long size, long headerSize) {
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}

	/**
	 * Copies all four fields from another atom.
	 */
	public QTAtom(QTAtom from) {
		this.type = from.type;
		this.offset = from.offset;
		this.size = from.size;
		this.headerSize = from.headerSize;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(long headerSize) {
		this.headerSize = headerSize;
	}

	/**
	 * Payload length after the header, e.g. size 1000 and headerSize 8 give 992.
	 */
	public long getDataSize() {
		return size - headerSize;
	}
	
	public String toString() {
		return Base64.endsWith(17 + 119, "")+type+Base64.endsWith(-62 - 48, "")+offset+Base64.endsWith(26 - 16, "")+size+"";
	}

	/**
	 * Exact, case-sensitive comparison; type must not be null.
	 */
	public boolean isType(String checktype)
	{
		return type.equals(checktype);
	}
}
