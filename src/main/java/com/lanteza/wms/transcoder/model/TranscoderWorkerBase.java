package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.vhost.ThreadPool;

/**
 * A transcoder stage (decoder, scaler, encoder, sort adder) that runs on the vhost's handler thread pool
 * whenever work waits for it. Each run handles at most maxCycleCount items, then gives its thread back and
 * queues itself again if more work waits.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0L;
	protected ThreadPool threadPool = null;

	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0L;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
		this.threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * work is waiting for this worker (called while holding lock)
	 */
	protected abstract boolean isWorkWaiting();

	public void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	/**
	 * stops the worker; returns true while it is still running (so the caller can wait for it)
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			active = false;
			return isRunning;
		}
	}

	/**
	 * returns the number of this frame and counts it
	 */
	public long incFrameCount()
	{
		synchronized(lock)
		{
			return frameCount++;
		}
	}

	/**
	 * the encoder has encoded frames and has not been stopped
	 */
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			return active && frameCount > 0;
		}
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}
}
