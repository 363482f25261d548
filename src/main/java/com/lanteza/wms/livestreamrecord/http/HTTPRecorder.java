package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;

public class HTTPRecorder
{
	public class StartRecordParameters
	{
		public String action = null;
		public IApplicationInstance appInstance = null;
		public String fullStreamName = null;
		public String outputPath = null;
		public String outputFile = null;
		public String fileTemplate = null;
		public boolean append = false;
		public boolean versionFile = true;
		public boolean startOnKeyFrame = true;
		public boolean recordData = false;
		public int format = HTTPLiveStreamRecord.FORMAT_UNKNOWN;
		public long segmentSize = 0;
		public long segmentDuration = 0;
		public String segmentSchedule = null;
	}

	public StartRecordParameters recordParams = new StartRecordParameters();
	private ILiveStreamRecord streamRecorder = null;

	public ILiveStreamRecord getStreamRecorder()
	{
		return streamRecorder;
	}

	public void setStreamRecorder(ILiveStreamRecord streamRecorder)
	{
		this.streamRecorder = streamRecorder;
	}
}
