package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveStreamRecorderWorker extends Thread
{
	private LiveStreamRecorderBase recorder = null;
	private volatile boolean quit = false;
	private volatile boolean running = true;

	public LiveStreamRecorderWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	public void run()
	{
		try
		{
			while (!quit)
			{
				recorder.work();
				Thread.sleep(100);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error(e.toString());
		}
		finally
		{
			try
			{
				recorder.workStop();
			}
			finally
			{
				running = false;
			}
		}
	}

	public void quit()
	{
		quit = true;
	}

	public boolean running()
	{
		return running;
	}
}
