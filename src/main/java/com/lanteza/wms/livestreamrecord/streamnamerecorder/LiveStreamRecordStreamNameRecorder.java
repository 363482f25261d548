package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Records streams by name: each registered (application instance, stream name) is handed to the
 * action listener when a stream of that name publishes, switches to a new stream or unpublishes.
 */
public class LiveStreamRecordStreamNameRecorder
{
	class StreamNameEntry
	{
		Object opaque = null;
		IMediaStream stream = null;
	}

	class AppInstanceListener implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		IApplicationInstance appInstance = null;
		Map<String, StreamNameEntry> names = new HashMap<String, StreamNameEntry>();

		AppInstanceListener(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public void onMediaStreamCreate(IMediaStream stream)
		{
			stream.addClientListener(this);
		}

		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			startRecord(this, stream, streamName);
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			stopRecord(this, stream, streamName);
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		public void onPause(IMediaStream stream, boolean isPause, long location)
		{
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}
	}

	private ILiveStreamRecordStreamNameRecorderActionNotify actionListener = null;
	private Map<IApplicationInstance, AppInstanceListener> appInstances = new HashMap<IApplicationInstance, AppInstanceListener>();

	public void init(IVHost vhost, ILiveStreamRecordStreamNameRecorderActionNotify actionListener)
	{
		this.actionListener = actionListener;
	}

	public void registerStreamName(IApplicationInstance appInstance, String streamName, Object opaque)
	{
		AppInstanceListener listener;
		synchronized(appInstances)
		{
			listener = appInstances.get(appInstance);
			if (listener == null)
			{
				listener = new AppInstanceListener(appInstance);
				appInstances.put(appInstance, listener);
				appInstance.getStreams().addMediaStreamListener(listener);
				for (IMediaStream stream : appInstance.getStreams().getStreams())
					stream.addClientListener(listener);
			}
		}

		StreamNameEntry prevEntry;
		synchronized(listener)
		{
			StreamNameEntry entry = new StreamNameEntry();
			entry.opaque = opaque;
			prevEntry = listener.names.put(streamName, entry);
		}
		if (prevEntry != null && prevEntry.stream != null)
			actionListener.onStopRecord(appInstance, prevEntry.stream, streamName, prevEntry.opaque);

		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null && !stream.isPlay())
			startRecord(listener, stream, streamName);
	}

	public void unregisterStreamName(IApplicationInstance appInstance, String streamName)
	{
		AppInstanceListener listener;
		synchronized(appInstances)
		{
			listener = appInstances.get(appInstance);
		}
		if (listener == null)
			return;

		StreamNameEntry entry;
		synchronized(listener)
		{
			entry = listener.names.remove(streamName);
		}
		if (entry != null && entry.stream != null)
			actionListener.onStopRecord(appInstance, entry.stream, streamName, entry.opaque);
	}

	public Object getStreamOpaque(IApplicationInstance appInstance, String streamName)
	{
		AppInstanceListener listener;
		synchronized(appInstances)
		{
			listener = appInstances.get(appInstance);
		}
		if (listener == null)
			return null;

		synchronized(listener)
		{
			StreamNameEntry entry = listener.names.get(streamName);
			return entry == null ? null : entry.opaque;
		}
	}

	public Map<String, Object> getStreamOpaques(IApplicationInstance appInstance)
	{
		Map<String, Object> ret = new HashMap<String, Object>();
		AppInstanceListener listener;
		synchronized(appInstances)
		{
			listener = appInstances.get(appInstance);
		}
		if (listener != null)
		{
			synchronized(listener)
			{
				for (Map.Entry<String, StreamNameEntry> entry : listener.names.entrySet())
					ret.put(entry.getKey(), entry.getValue().opaque);
			}
		}
		return ret;
	}

	private void startRecord(AppInstanceListener listener, IMediaStream stream, String streamName)
	{
		StreamNameEntry entry;
		IMediaStream prevStream;
		synchronized(listener)
		{
			entry = listener.names.get(streamName);
			if (entry == null || entry.stream == stream)
				return;
			prevStream = entry.stream;
			entry.stream = stream;
		}
		if (prevStream == null)
			actionListener.onStartRecord(listener.appInstance, stream, streamName, entry.opaque);
		else
			actionListener.onSwitchRecord(listener.appInstance, prevStream, stream, streamName, entry.opaque);
	}

	private void stopRecord(AppInstanceListener listener, IMediaStream stream, String streamName)
	{
		StreamNameEntry entry;
		synchronized(listener)
		{
			entry = listener.names.get(streamName);
			if (entry == null || entry.stream != stream)
				return;
			entry.stream = null;
		}
		actionListener.onStopRecord(listener.appInstance, stream, streamName, entry.opaque);
	}
}
