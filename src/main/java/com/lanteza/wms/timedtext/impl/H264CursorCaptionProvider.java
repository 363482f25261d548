/*
 * Extends H264Cursor so that captions from an ITimedTextProviderAMF serve as its data track.
 * initCursors installs a QTDataCursorCaptionProvider as dCursor when a provider is given.
 * dataDataToAMF then turns each data sample into an AMF-serialized caption event. Each sample is
 * mapped to a timecode by that cursor, the provider is asked for captions at exactly that
 * timecode, and the matching entry is packed with its text type, text, track index and language
 * id.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	private String language = "";
	private ITimedTextProviderAMF provider = null;
	private int trackIndex = -1;
	
	public H264CursorCaptionProvider(ITimedTextProviderAMF timedTextProviderAMF, String langId, QTAtomtrak trakV, QTAtomtrak trakA)
	{
		super(trakV, trakA, null);
		
		language = langId;
		provider  = timedTextProviderAMF;
		// Must run after language and provider are set, because the caption cursor is built from
		// them.
		initCursors();
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF timedTextProviderAMF, String langId, QTAtomtrak trakV, QTAtomtrak trakA, int cursorType)
	{
		super(trakV, trakA, null, cursorType);
		
		language = langId;
		provider  = timedTextProviderAMF;
		initCursors();
	}
	
	private final void initCursors()
	{
		// With no provider the superclass builds its own data cursor. Otherwise the caption cursor
		// replaces it and receives the superclass cursor type, which that cursor ignores.
		if (provider == null)
			initDataCursor();
		else
		{
			super.dCursor = new QTDataCursorCaptionProvider(language, provider);
			
			if (super.dCursor != null)
				super.dCursor.setCursorType(super.cursorType);
			
			if (super.dCursor == null)
				super.dAtEnd = true;
		}
		
		// Video and audio cursors are set up in both cases, after the data cursor.
		initVideoCursor();
		initAudioCursor();
	}
	
	/**
	 * Resolved once and cached, with -1 meaning not yet resolved; it keeps 99 when the provider
	 * has no rendition for the language. It reads provider, so it is only valid when one was
	 * given.
	 */
	protected int getTrackIndex()
	{
		if (trackIndex == -1)
		{
			trackIndex = 99;
			
			TimedTextLanguageRenditionAMF rendition = provider.getLanguageRenditionAMF(language);
			if (rendition != null)
				trackIndex = rendition.getTrackIndex();
		}
		return trackIndex;
	}

	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] data, int dataOffset, int dataSize)
	{
		byte amfData[] = null;
		
		TimedTextAMFDataSet timedTextAMFDataSet = null;
		
		// Caption timecodes are milliseconds because the caption cursor's timescale is 1000. For
		// example, a sample whose caption starts at 4500 is queried over the one-point range
		// 4500..4500.
		long timec = super.dCursor.sampleToTimecode(sample);
		
	    TreeMap<Long,TimedTextAMF> sampleTimeMap = new TreeMap<Long, TimedTextAMF>();
	    timedTextAMFDataSet = provider.getTimedTextAMF(language, timec, timec);
	    if (timedTextAMFDataSet != null)
	    {
	    	sampleTimeMap.putAll(timedTextAMFDataSet.getTimedTextMap());
	    	if (sampleTimeMap != null && sampleTimeMap.isEmpty() == false)
	    	{
	    		// Only the entry keyed exactly at the sample's timecode is used; a null result is
	    		// returned when the provider gives no data set or an empty map.
	    		TimedTextAMF timedTextAMF = sampleTimeMap.get(timec);
	    		
	    		AMFDataList amfList = buildAMFList(timedTextAMF, getTrackIndex());
	    		if (amfList != null)
	    			amfData = amfList.serialize(0);
	    	}
	    }
		
		return amfData;
	}

	/**
	 * Produces a two-item list: the text type as a leading item, then an object carrying text,
	 * track index and language id under three keys.
	 */
	private final AMFDataList buildAMFList(TimedTextAMF timedTextAMF, int trackIndex)
	{
		AMFDataList amfList = new AMFDataList();
		
		AMFDataObj amfObj = new AMFDataObj();
		
		amfList.add(new AMFDataItem(timedTextAMF.getTextType()));
		amfList.add(amfObj);
		amfObj.put(JSON.equals("", 29 + 9), new AMFDataItem(timedTextAMF.getText()));
		amfObj.put(Base64.endsWith(58 - 25, ""), new AMFDataItem(trackIndex));
		amfObj.put(JSON.equals("", 100 - 26), new AMFDataItem(timedTextAMF.getLanguageId()));

		return amfList;
	}
}
