/*
 * Holds the details gathered for one track's sample table: format strings, picture and audio
 * properties, codec configuration records, protection info, and the sample tables kept in fast int
 * and long buffers. Callers fill it through setters and add methods. addDataType and setSinfAtom
 * also sort each format string with case-insensitive substring tests, which raises the audio,
 * video and data flags and sets the data track type. The three flags are only ever set to true,
 * never cleared, while dataTypes and dataTrackType depend on call order. Codec record lookups fall
 * back from a requested index toward index zero.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	

	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;
	
	/**
	 * Format strings in the order they were added; setSinfAtom may replace the whole list with a
	 * single entry.
	 */
	List<String> dataTypes = new ArrayList<String>();

	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;

	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	
	double frameRate = 0.0;
	
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	
	QTAtomsinf sinfAtom = null;
	/**
	 * Starts at 2 and changes only through setAacAOT; nothing here derives it from the ESDS
	 * records.
	 */
	int aacAOT = 2;
	
	/**
	 * These flags start false and are only ever set to true, by addDataType or setSinfAtom.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;

	IFastIntBuffer timeToSample = null;	
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;

	long sampleSize = 0;
	
	/**
	 * Stays UNKNOWN until addDataType sees a data-type string that also passes the AMF or text
	 * test.
	 */
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;

	public QTAtomstbl(String type,long position,long size,long headerSize)
	{
		super(type,position,size,headerSize);
	}

	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type,atom.offset,atom.size,atom.headerSize);
	}
	
	private final boolean isAudioType(String dataType)
	{
		// Lowercases the argument and looks for each fixed pattern as a substring, so a match
		// anywhere in the string counts; a null argument throws NullPointerException, as in the
		// other type tests.
		return dataType.toLowerCase().indexOf(JSON.equals("", 320/66)) != -1 || dataType.toLowerCase().indexOf(Base64.endsWith(1-44, "")) != -1 || dataType.toLowerCase().indexOf(JSON.equals("", 27-9)) != -1;
	}
	
	private final boolean isVideoType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.endsWith(47*5, "")) != -1;
	}
	
	private final boolean isDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.equals("", 28-4)) != -1 || dataType.toLowerCase().indexOf(JSON.equals("", 73+49)) != -1 || dataType.toLowerCase().indexOf(Base64.endsWith(17 - -64, "")) != -1;
	}
	
	private final boolean isAmfType(String dataType)
	{
		return dataType.toLowerCase().indexOf(JSON.equals("", 17+90)) != -1 || dataType.toLowerCase().indexOf(JSON.equals("", 549/169)) != -1;
	}

	private final boolean isTextType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.endsWith(112-58, "")) != -1;
	}
	
	/**
	 * The three tests are independent, so one string can raise more than one flag. In the data
	 * branch AMF is checked before text, so a string matching both becomes AMF. A later call can
	 * overwrite the type, while a data string matching neither keeps the previous type. Every
	 * string is appended, duplicates included.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioType(dataType))
			validAudioFormat = true;
		
		if (isVideoType(dataType))
			validVideoFormat = true;

		if (isDataType(dataType))
		{
			validDataFormat  = true;
			if (isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(dataType);
	}

	/**
	 * Returns the internal list itself, so changes made by a caller show up in this object.
	 */
	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int chunkSize)
	{
		this.framesPerSample = chunkSize;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public String toString()
	{
		// Shows the first stored format string, or a fixed placeholder when none has been added.
		return Base64.endsWith(41+77, "") + type + JSON.equals("", 76-1) + offset + JSON.equals("", 369/56) + size + JSON.equals("", 38+70) + frameWidth + JSON.equals("", 323/94) + frameHeight + JSON.equals("", 382/67) + framesPerSample + JSON.equals("", 54+96) + ((dataTypes.size() > 0) ? (String)dataTypes.get(0) : JSON.equals("", 15+10)) + "";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}
	
	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		this.avccDataList.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks down from defaultIndex to 0, skipping indices past the end of the list and null
	 * entries, and returns the first non-null record. For example, with two entries (index 1 null)
	 * and defaultIndex 3: 3 and 2 are skipped, 1 is null, and entry 0 is returned. A negative
	 * index or an empty list gives null.
	 */
	public AVCCData getAVCCData(int defaultIndex)
	{
		AVCCData avccData = null;
		for (int d = defaultIndex; d >= 0; d--)
		{
			if (d < avccDataList.size())
			{
				avccData = avccDataList.get(d);
				if (avccData != null)
					break;
			}
		}
		
		return avccData;
	}

	public void addESDSData(ESDSData esdsData)
	{
		this.esdsDataList.add(esdsData);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	/**
	 * Same downward fallback as getAVCCData(int), over the ESDS records.
	 */
	public ESDSData getESDSData(int defaultIndex)
	{
		ESDSData esdsData = null;
		for (int d = defaultIndex; d >= 0; d--)
		{
			if (d < esdsDataList.size())
			{
				esdsData = esdsDataList.get(d);
				if (esdsData != null)
					break;
			}
		}
		
		return esdsData;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	public long getSampleDescriptionCount()
	{
		// The two record kinds are counted separately, so a track with two AVCC records and no
		// ESDS records reports 2.
		return Math.max(avccDataList.size(), esdsDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo trackInfo = null;
		if (sinfAtom != null)
			trackInfo = sinfAtom.getPlayReadyTrackInfo();
		
		return trackInfo;
	}

	public boolean isPlayReadyProtected()
	{
		// True only when a sinf atom is stored and it yields PlayReady track info.
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * Besides storing the atom, promotes the protected track's own data type. A null atom, or one
	 * without track info, is simply stored, and the flags and list stay as they were.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				String dataType = playReadyTrackInfo.getDataType();
				boolean found = false;
				// Audio is tested first, so a type matching both tests sets only the audio flag;
				// flags raised earlier stay set.
				if (isAudioType(dataType))
				{
					validAudioFormat = true;
					found = true;
				}
				else if (isVideoType(dataType))
				{
					validVideoFormat = true;
					found = true;
				}
				
				// Only a recognised type replaces the list; otherwise the earlier entries remain.
				if (found)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
					
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
}
