package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);
	public void setRecordData(boolean recordData);
	public void setVersionFile(boolean versionFile);
	public boolean isVersionFile();
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	public String getBaseFilePath();
	public String getFilePath();
	public String getCurrentFile();
	public String getStreamName();
	public DateTime getStartTime();
	public int getSegmentNumber();
	public void startRecording(IMediaStream stream, String fileName, boolean append);
	public void startRecordingSegmentBySize(IMediaStream stream, String fileName, Map<String, Object> params, long segmentSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String fileName, Map<String, Object> params, long segmentDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileName, Map<String, Object> params, String segmentSchedule);
	public void splitRecordingNow();
	public void stopRecording();
}
