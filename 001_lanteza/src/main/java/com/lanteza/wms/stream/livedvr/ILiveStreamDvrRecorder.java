package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void setDvrRecorderId(int id);
	public LicenseHolder getLicenseHolder();
	public void shutdown();
}
