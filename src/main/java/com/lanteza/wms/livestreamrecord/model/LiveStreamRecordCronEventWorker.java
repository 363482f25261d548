package com.lanteza.wms.livestreamrecord.model;

public class LiveStreamRecordCronEventWorker implements Runnable
{
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordCronEventWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	public void run()
	{
		recorder.splitRecordingNow();
	}
}
