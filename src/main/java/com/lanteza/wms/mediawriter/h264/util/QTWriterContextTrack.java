package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;

	// sample types 3 and 4 are data tracks
	public static final int SAMPLETYPE_H264 = 0;
	public static final int SAMPLETYPE_AAC = 1;
	public static final int SAMPLETYPE_MP3 = 2;
	public static final int SAMPLETYPE_SPEEX = 5;

	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	private long timescale = 1000;
	private int width = -1;
	private int height = -1;
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	private QTWriterTmpItem trakAtomTmpItem = null;

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackCTTS ctts = null;

	// contents of the file that is appended to
	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;

	// samples written in this session
	private long sampleCount = 0;
	private long firstTimecode = -1;
	private long lastTimecode = -1;
	private long lastDuration = 0;
	private long pendingDurations = 0;

	// current chunk
	private long chunkCount = 0;
	private long chunkSampleCount = 0;
	private long chunkEndOffset = -1;
	private long chunkDescriptionId = 0;
	private long stscSamplesPerChunk = -1;
	private long stscDescriptionId = -1;

	// bit rates for the esds atom
	private long maxSampleSize = 0;
	private long totalBytes = 0;
	private long maxBitRate = 0;
	private long rateWindowStart = -1;
	private long rateWindowBytes = 0;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		stts = new QTWriterContextTrackSTTS(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stco = new QTWriterContextTrackSTCO(this);
		stss = new QTWriterContextTrackSTSS(this);
		ctts = new QTWriterContextTrackCTTS(this);
	}

	public void addPacket(RandomAccessFile outputStream, byte[] data, int offset, int len, boolean isKeyFrame, long timecode)
	{
		addPacket(outputStream, data, offset, len, isKeyFrame, timecode, 0);
	}

	public void addPacket(RandomAccessFile outputStream, byte[] data, int offset, int len, boolean isKeyFrame, long timecode, long compositionOffset)
	{
		if (len <= 0)
			return;

		try
		{
			long fileOffset = outputStream.getFilePointer();
			outputStream.write(data, offset, len);

			// the duration of a sample is known once the next one arrives
			if (lastTimecode >= 0)
			{
				lastDuration = Math.max(0, timecode - lastTimecode);
				stts.addDuration(lastDuration);
			}
			else
				firstTimecode = timecode;
			lastTimecode = Math.max(timecode, lastTimecode);
			pendingDurations = 1;

			long descriptionId = getSampleDescriptionId();
			if (fileOffset != chunkEndOffset || descriptionId != chunkDescriptionId)
			{
				closeChunk();
				chunkCount++;
				chunkDescriptionId = descriptionId;
				stco.addOffset(fileOffset);
			}
			chunkSampleCount++;
			chunkEndOffset = fileOffset + len;

			sampleCount++;
			stsz.addSize(len);
			ctts.addOffset(compositionOffset);
			if (isKeyFrame && isVideo())
				stss.addSyncSample(appendSampleCount + sampleCount);

			maxSampleSize = Math.max(maxSampleSize, len);
			totalBytes += len;
			if (rateWindowStart < 0)
				rateWindowStart = timecode;
			if (timecode - rateWindowStart >= timescale)
			{
				maxBitRate = Math.max(maxBitRate, rateWindowBytes * 8);
				rateWindowStart = timecode;
				rateWindowBytes = 0;
			}
			rateWindowBytes += len;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error("QTWriterContextTrack.addPacket[" + context.getOutPath() + "]: " + e.toString());
		}
	}

	private final void closeChunk()
	{
		if (chunkSampleCount <= 0)
			return;
		if (chunkSampleCount != stscSamplesPerChunk || chunkDescriptionId != stscDescriptionId)
		{
			stsc.addChunk(appendChunkCount + chunkCount, chunkSampleCount, chunkDescriptionId);
			stscSamplesPerChunk = chunkSampleCount;
			stscDescriptionId = chunkDescriptionId;
		}
		chunkSampleCount = 0;
		chunkEndOffset = -1;
	}

	public void flush()
	{
		closeChunk();
		if (pendingDurations > 0)
		{
			stts.addDuration(lastDuration);
			stts.flush();
			pendingDurations = 0;
		}
		ctts.flush();
		maxBitRate = Math.max(maxBitRate, rateWindowBytes * 8);
	}

	public byte[] getOnTimeCoordInfoPacket(double time)
	{
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem("onTimeCoordInfo"));
		AMFDataObj timeCoordInfo = new AMFDataObj();
		timeCoordInfo.put("time", new AMFDataItem(time));
		dataList.add(timeCoordInfo);
		return dataList.serialize();
	}

	public long millisToTimecode(long millis)
	{
		return millis * timescale / 1000;
	}

	public long getDuration()
	{
		long duration = 0;
		if (context.isAppend() && appendSampleCount > 0)
		{
			duration = appendDuration;
			if (context.getTimescale() > 0)
				duration = Math.max(duration, context.getAppendDuration() * timescale / context.getTimescale());
		}
		if (sampleCount > 0)
			duration += lastTimecode - firstTimecode + lastDuration;
		return duration;
	}

	public long getDuration(long toTimescale)
	{
		return timescale > 0 ? getDuration() * toTimescale / timescale : 0;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + stsz.getItemCount();
	}

	public long getAudESDSBufferSize()
	{
		return maxSampleSize;
	}

	public long getAudESDSMaxRate()
	{
		return Math.max(maxBitRate, getAudESDSAvgRate());
	}

	public long getAudESDSAvgRate()
	{
		long duration = sampleCount > 0 ? lastTimecode - firstTimecode + lastDuration : 0;
		return duration > 0 ? totalBytes * 8 * timescale / duration : 0;
	}

	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	// sample description entries of all codec configs
	public int getCodecConfigCount()
	{
		int count = 0;
		for (QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig != null)
				count += codecConfig.getItemCount();
		}
		return count;
	}

	// first sample description entry of the latest codec config
	private final long getSampleDescriptionId()
	{
		int count = getCodecConfigCount();
		if (codecConfigs.size() > 0 && codecConfigs.get(codecConfigs.size() - 1) != null)
			count -= codecConfigs.get(codecConfigs.size() - 1).getItemCount() - 1;
		return Math.max(1, count);
	}

	public boolean isVideo()
	{
		return trackType == TRACK_VIDEO;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public int getWidth()
	{
		int ret = width;
		for (QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if (ret <= 0 && codecConfig != null && codecConfig.getVideoWidth() > 0)
				ret = codecConfig.getVideoWidth();
		}
		return ret;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		int ret = height;
		for (QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
		{
			if (ret <= 0 && codecConfig != null && codecConfig.getVideoHeight() > 0)
				ret = codecConfig.getVideoHeight();
		}
		return ret;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}
}
