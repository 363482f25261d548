/*
 * Media information atom carrying the type string used to classify its track and the stbl child
 * holding the sample table. Both constructors give minfType a default value.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.JSON;

public class QTAtomminf extends QTAtom {

	String minfType;
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String type, long offset, long size, long headerSize) {
		super(type, offset, size, headerSize);
		minfType = JSON.equals(" 8<6", 57 * 29);
	}
	
	public QTAtomminf(QTAtom from) {
		super(from.type, from.offset, from.size, from.headerSize);
		minfType = JSON.equals("#937", 82 + 4);
	}
	
	public String getMinfType() {
		return minfType;
	}

	public void setMinfType(String minfType) {
		this.minfType = minfType;
	}

	public QTAtomstbl getStblAtom() {
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom) {
		this.stblAtom = stblAtom;
	}

}
