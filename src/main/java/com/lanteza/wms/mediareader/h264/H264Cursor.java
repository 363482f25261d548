package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

public class H264Cursor
{
	private static final int TYPE_AUDIO = 8;
	private static final int TYPE_VIDEO = 9;
	private static final int TYPE_DATA = 18;

	public QTAtomtrak videoTrackAtom = null;
	public QTAtomtrak audioTrackAtom = null;
	public QTAtomtrak dataTrackAtom = null;

	public IQTMediaCursor vCursor = null;
	public IQTMediaCursor aCursor = null;
	public IQTMediaCursor dCursor = null;

	protected boolean vAtEnd = false;
	protected boolean aAtEnd = false;
	protected boolean dAtEnd = false;

	protected int cursorType = 2;

	// cursor of the sample that comes next in time order
	protected IQTMediaCursor currentCursor = null;
	protected int currentType = 0;

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom)
	{
		this(videoTrackAtom, audioTrackAtom, dataTrackAtom, 2);
	}

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom, int cursorType)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		this.dataTrackAtom = dataTrackAtom;
		this.cursorType = cursorType;

		initDataCursor();
		initVideoCursor();
		initAudioCursor();
	}

	private final IQTMediaCursor createCursor(QTAtomtrak trackAtom)
	{
		if (trackAtom == null)
			return null;
		IQTMediaCursor mediaCursor = new QTMediaCursor(trackAtom);
		mediaCursor.setCursorType(cursorType);
		return mediaCursor;
	}

	protected void initVideoCursor()
	{
		vCursor = createCursor(videoTrackAtom);
		vAtEnd = false;
		updateCurrent();
	}

	protected void initAudioCursor()
	{
		aCursor = createCursor(audioTrackAtom);
		aAtEnd = false;
		updateCurrent();
	}

	protected void initDataCursor()
	{
		dCursor = createCursor(dataTrackAtom);
		dAtEnd = false;
		updateCurrent();
	}

	private final boolean isActive(IQTMediaCursor mediaCursor, boolean atEnd)
	{
		return mediaCursor != null && !atEnd && mediaCursor.isSampleValid(mediaCursor.getSample());
	}

	protected void updateCurrent()
	{
		currentCursor = null;
		currentType = 0;
		long currentTime = Long.MAX_VALUE;

		if (isActive(dCursor, dAtEnd) && dCursor.getTimeMillis() < currentTime)
		{
			currentCursor = dCursor;
			currentType = TYPE_DATA;
			currentTime = dCursor.getTimeMillis();
		}
		if (isActive(vCursor, vAtEnd) && vCursor.getTimeMillis() < currentTime)
		{
			currentCursor = vCursor;
			currentType = TYPE_VIDEO;
			currentTime = vCursor.getTimeMillis();
		}
		if (isActive(aCursor, aAtEnd) && aCursor.getTimeMillis() < currentTime)
		{
			currentCursor = aCursor;
			currentType = TYPE_AUDIO;
		}
	}

	public boolean moveNextSample()
	{
		if (currentCursor == null)
			return false;

		if (!currentCursor.moveNextSample())
		{
			if (currentCursor == vCursor)
				vAtEnd = true;
			else if (currentCursor == aCursor)
				aAtEnd = true;
			else
				dAtEnd = true;
		}
		updateCurrent();
		return !isAtEnd();
	}

	public boolean movePrevSample()
	{
		if (currentCursor == null)
			return false;

		boolean moved = currentCursor.movePrevSample();
		if (!moved)
		{
			if (currentCursor == vCursor)
				vAtEnd = true;
			else if (currentCursor == aCursor)
				aAtEnd = true;
			else
				dAtEnd = true;
		}
		updateCurrent();
		return moved;
	}

	public boolean isAtEnd()
	{
		return currentCursor == null;
	}

	public boolean isAtVideoEnd()
	{
		return !isActive(vCursor, vAtEnd);
	}

	public boolean isAtAudioEnd()
	{
		return !isActive(aCursor, aAtEnd);
	}

	public boolean isAtDataEnd()
	{
		return !isActive(dCursor, dAtEnd);
	}

	public void resetVideoAtEnd()
	{
		vAtEnd = false;
		updateCurrent();
	}

	public void resetAudioAtEnd()
	{
		aAtEnd = false;
		updateCurrent();
	}

	public void resetDataAtEnd()
	{
		dAtEnd = false;
		updateCurrent();
	}

	public void setDataAtEnd()
	{
		dAtEnd = true;
		updateCurrent();
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public long getSample()
	{
		return currentCursor == null ? -1 : currentCursor.getSample();
	}

	public long getTimeMillis()
	{
		return currentCursor == null ? 0 : currentCursor.getTimeMillis();
	}

	public long getTimeScaled(int scaleBy)
	{
		return currentCursor == null ? 0 : currentCursor.getTimeScaled(scaleBy);
	}

	public long getFileLoc()
	{
		return currentCursor == null ? -1 : currentCursor.getFileLoc();
	}

	public long getSize()
	{
		return currentCursor == null ? 0 : currentCursor.getSize();
	}

	public long getSampleDesc()
	{
		return currentCursor == null ? 0 : currentCursor.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		return currentCursor != null && currentCursor.isKeyFrame();
	}

	public int getCTTSMillis()
	{
		return currentCursor == null ? 0 : currentCursor.getCTTSMillis();
	}

	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition position = new H264CursorPosition();
		position.videoSample = vCursor == null ? -1 : vCursor.getSample();
		position.audioSample = aCursor == null ? -1 : aCursor.getSample();
		position.dataSample = dCursor == null ? -1 : dCursor.getSample();
		position.vAtEnd = vAtEnd;
		position.aAtEnd = aAtEnd;
		position.dAtEnd = dAtEnd;
		return position;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		if (vCursor != null && position.videoSample >= 0)
			vCursor.moveToSample(position.videoSample);
		if (aCursor != null && position.audioSample >= 0)
			aCursor.moveToSample(position.audioSample);
		if (dCursor != null && position.dataSample >= 0)
			dCursor.moveToSample(position.dataSample);
		vAtEnd = position.vAtEnd;
		aAtEnd = position.aAtEnd;
		dAtEnd = position.dAtEnd;
		updateCurrent();
	}

	private final long sampleOf(IQTMediaCursor mediaCursor, boolean atEnd)
	{
		if (mediaCursor == null)
			return -1;
		return atEnd ? mediaCursor.getSampleCount() : mediaCursor.getSample();
	}

	public long getVideoSample()
	{
		return sampleOf(vCursor, vAtEnd);
	}

	public long getAudioSample()
	{
		return sampleOf(aCursor, aAtEnd);
	}

	public long getDataSample()
	{
		return sampleOf(dCursor, dAtEnd);
	}

	public void setVideoSample(long sample)
	{
		if (vCursor != null)
			vAtEnd = !vCursor.moveToSample(sample);
		updateCurrent();
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aAtEnd = !aCursor.moveToSample(sample);
		updateCurrent();
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dAtEnd = !dCursor.moveToSample(sample);
		updateCurrent();
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public boolean containsVideo()
	{
		return vCursor != null;
	}

	public boolean containsAudio()
	{
		return aCursor != null;
	}

	public boolean containsData()
	{
		return dCursor != null;
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int keyframeIndex)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(keyframeIndex);
	}

	public long videoFindKeySample(long sample, int direction)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, direction);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeSL(timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeSL(timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? 0 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeMillis(timecode);
	}

	public void close()
	{
		if (vCursor != null)
			vCursor.close();
		if (aCursor != null)
			aCursor.close();
		if (dCursor != null)
			dCursor.close();
		currentCursor = null;
		currentType = 0;
	}
}
