package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

// reader of a caption file
public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName);

	public void setMediaReaderItem(MediaReaderItem readerItem);

	public void setProperties(WMSProperties properties);

	public boolean exists();

	public void open();

	public void close();

	public boolean isOpen();

	public boolean hasValidContents();

	public TimedTextRepresentation getTimedText();

	public String getPath();

	public String getMediaExtension();
}
