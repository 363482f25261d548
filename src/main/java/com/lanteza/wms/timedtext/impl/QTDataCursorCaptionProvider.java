/*
 * Presents one language rendition's captions as a media track cursor, with caption N treated as
 * sample N. Timing and sizes come from the TimedTextLanguageRenditionAMF fetched once in the
 * constructor. The single cursor holds the current sample, and syncCursor refreshes its timecode
 * and size on each successful move. The timescale is fixed at 1000, so timecodes are milliseconds,
 * while key frames, composition offsets, file location and bitrate get fixed answers.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{
	private String language = ""; 
	private ITimedTextProviderAMF provider = null;
	private TimedTextLanguageRenditionAMF rendition = null;
	private long timescale = 1000;
	/**
	 * Valid samples are 0 to captionCount - 1; it stays 0 when there is no provider or rendition.
	 */
	private long captionCount = 0;
	
    /**
     * The one position shared by every getter; only the move methods change it.
     */
    Cursor cursor = new Cursor();

    class Cursor
    {
        public long sample = 0;
        public long timecode = 0;
        public long fileLoc = 0;
        public boolean isKeyFrame = false;
        public int ctts;
        public long sampleSize;
        public long sampleDesc = 0;

        @Override
		public String toString()
        {
            return Base64.endsWith(82 - 31, "Pagexj#:h&")+sample+JSON.equals("", 47 * 35)+timecode+JSON.equals("", 34 - 10)+fileLoc+Base64.endsWith(848 / 127, "")+isKeyFrame;
        }
    }
    
    public QTDataCursorCaptionProvider(String langId, ITimedTextProviderAMF timedTextProviderAMF)
    {
    	provider = timedTextProviderAMF;
    	language = langId;
    	
		loadRendition();
    	// Positions on the first caption; with zero captions the move fails and the cursor keeps
    	// its zero defaults.
    	moveToSample(0);
    }
    
    private final void loadRendition()
    {
    	if (provider != null)
    	{
    		rendition = provider.getLanguageRenditionAMF(language);
    		if (rendition != null)
    			captionCount = rendition.getNumberCaptions();
    	}
    }
    
	public long getTotalTrackSize()
	{
	    	long tot = 0;
	    	if (rendition != null)
	    	{
	    		// Rereads the count from the rendition rather than the field, and sums the size of
	    		// every caption index.
	    		int captionCount = rendition.getNumberCaptions();
	    		for(int i=0;i<captionCount;i++)
	    			tot+= rendition.sampleToSize(i);
	    	}
	    return tot;
	}

	public int getCTTS()
	{
		return cursor.ctts;
	}

	public int getCTTSMillis()
	{
		// Both ends are rounded before subtracting so durations do not drift; since ctts is always
		// 0 here, the result is 0.
		long currentTime = Math.round(cursor.timecode * 1000.0 / timescale);
		long nextTime    = Math.round((cursor.timecode + cursor.ctts) * 1000.0 / timescale);
		return (int)(nextTime-currentTime);
	}

	public long getTimeMillis()
	{
		return Math.round(cursor.timecode * 1000.0 / timescale);
	}

	public long getTimeSL()
	{
		// Uses 10,000,000 units per second, so timecode 1500 at timescale 1000 gives 15,000,000.
		return cursor.timecode * 10000000L / timescale;
	}

	public long getTimeScaled(int scaleBy)
	{
		return Math.round((double)(cursor.timecode * scaleBy) / (double)timescale);
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return Math.round((double)timeMillis * (double)timescale / 1000.0);
	}

	public long timecodeToTimeMillis(long toSampleTime)
	{
		return Math.round(toSampleTime * 1000.0 / timescale);
	}

	public long timecodeToTimeSL(long toSampleTime)
	{
		return (toSampleTime * 10000000L / timescale);
	}

	public long timecodeToTimeSL()
	{
		// Uses the same scale as getTimeSL but rounds through a double.
		return getTimeScaled(10000000);
	}

	public int getKeyFrameCount()
	{
		return 0;
	}

	public long[] getKeyFrameTimecodes()
	{
		return null;
	}

	public long[] getKeyFrameTimesMillis()
	{
		return null;
	}

	public long getKeyFrameSample(int keyframeIndex)
	{
		return -1;
	}

	public long findKeySample(long sample, int direction)
	{
		return sample;
	}

	public int sampleToCTTS(long sample)
	{
		return 0;
	}

	public long sampleToTimecode(long sample)
	{
		// Negative samples or a missing rendition map to 0 without asking the rendition.
		if (sample < 0)
			return 0;
		else if (rendition == null) 
			return 0;
		else
			return rendition.sampleToTimecode(sample);
	}

	public long sampleToSize(int sample)
	{
		if (sample < 0)
			return 0;
		else if (rendition == null)
			return 0;
		else 
			return rendition.sampleToSize(sample);
	}

	public long timecodeToSample(long timecode)
	{
		// Timecodes at or before zero map to sample 0 without a rendition lookup.
		if (timecode <= 0)
			return 0;
		else if (rendition == null)
			return 0;
		else
			return rendition.timecodeToSample(timecode);
	}

	public long getAudioTime()
	{
		// Scales to 32,000 units per second: timecode 1500 gives 48,000.
		return (cursor.timecode * 8000L * 4L / timescale);
	}

	public long get90HzTime()
	{
		// Timecode 1500 becomes 135,000 ticks at 90 kHz.
		return Math.round(cursor.timecode * 90000.0 / timescale);
	}

	public double getSeekPoint()
	{
		// Returns seconds, so 1500 gives 1.5.
		return (double)cursor.timecode / (double)timescale;
	}

	public long getFileLoc()
	{
		return -1;
	}

	public long getSample()
	{
		return cursor.sample;
	}

	public long getSampleCount()
	{
		return captionCount;
	}

	public long getSampleDesc()
	{
		// Treats sampleDesc as one-based; syncCursor sets it to -1 and the default is 0, so this
		// returns 0 for every caption.
		if (cursor.sampleDesc >= 1)
			return cursor.sampleDesc-1;
		return 0;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}

	public long getSize()
	{
		return cursor.sampleSize;
	}

	/**
	 * Reads only c.sample and writes the shared cursor. The sample is narrowed to int for
	 * sampleToSize, and location, descriptor, key-frame flag and ctts are reset on every call.
	 */
	private final void syncCursor(Cursor c)
	{			
		cursor.timecode = sampleToTimecode(c.sample);
		cursor.fileLoc = 0;
    	cursor.sampleSize = sampleToSize((int)c.sample);
    	cursor.sampleDesc = -1;
		cursor.isKeyFrame = false;
		cursor.ctts = 0;
	}
	
	/**
	 * The cursor type passed by H264CursorCaptionProvider has no effect on caption stepping.
	 */
	public void setCursorType(int cursorType)
	{
		// No-op in this implementation
	}			
	
	public boolean isSampleValid(long sampleNumber)
	{
		if (sampleNumber >= 0 && sampleNumber < captionCount)
			return true;
		
		return false;
	}
	
	public boolean moveToSample(long sampleNumber)
	{
		boolean opSuccess = false;
		
		// An out-of-range number leaves the cursor where it was and returns false.
		if (sampleNumber >= 0 && sampleNumber < captionCount)
		{
			cursor.sample = sampleNumber;
			syncCursor(cursor);
			opSuccess = true;
		}

		return opSuccess;
	}
	
	public void close()
	{
		// After close every move fails because captionCount is 0, and the integer time conversions
		// would divide by the zero timescale.
		timescale = 0;
		captionCount = 0;
	}

	public boolean movePrevSample()
	{
		boolean opSuccess = true;

		if (cursor.sample <= 0)
        {
        	opSuccess = false;
        }
        else
        {
        	cursor.sample -= 1;
        	syncCursor(cursor);
        }
		
		return opSuccess;
	}

	public boolean moveNextSample()
	{
		boolean opSuccess = true;

		// With 0 captions the bound is -1, so even sample 0 cannot advance; with 5 captions
		// stepping stops at sample 4.
		if (cursor.sample >= (captionCount -1))
		{
			opSuccess = false;
		}
		else
		{
			cursor.sample += 1;
			syncCursor(cursor);
		}

		return opSuccess;
	}

	public int getTrackBiterate(long sample)
	{
		return 0;
	}

}
