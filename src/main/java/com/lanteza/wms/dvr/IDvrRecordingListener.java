package com.lanteza.wms.dvr;

/**
 * Notified when the recording of a DVR stream changes state.
 */
public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);

	public void recordingPaused(IDvrStreamStore store);

	public void recordingResumed(IDvrStreamStore store);

	public void recordingReset(IDvrStreamStore store);

	public void recordingStopped(IDvrStreamStore store);

	public void timeReset(IDvrStreamStore store, long timecode, long wallclock, TimeMapRecord timeMapRecord);
}
