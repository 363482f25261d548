package com.lanteza.wms.mediareader.h264.atom;

public interface IQTMediaCursor
{
	public long getTotalTrackSize();

	public int getCTTSMillis();

	public long getTimeMillis();

	public long getTimeScaled(int scaleBy);

	public long timeMillisToTimecode(long timeMillis);

	public long timecodeToTimeMillis(long toSampleTime);

	public long timecodeToTimeSL(long toSampleTime);

	public int getKeyFrameCount();

	public long getKeyFrameSample(int keyframeIndex);

	public long findKeySample(long sample, int direction);

	public long sampleToTimecode(long sample);

	public long timecodeToSample(long timecode);

	public long getFileLoc();

	public long getSample();

	public long getSampleCount();

	public long getSampleDesc();

	public long getTimescale();

	public boolean isKeyFrame();

	public long getSize();

	public void setCursorType(int cursorType);

	public boolean isSampleValid(long sampleNumber);

	public boolean moveToSample(long sampleNumber);

	public void close();

	public boolean movePrevSample();

	public boolean moveNextSample();
}
