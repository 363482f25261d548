package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * <b>TimedTextMediaReaderContext</b>
 *
 * Model the context associated with a active play stream transport
 */
public class TimedTextMediaReaderContext
{
	/**
	 * Active MediaReader object associated with a new 
	 * play stream transport
	 */
	public IMediaReader mediaReader;
	
	public String randomAccessReaderClass;
	
	/**
	 * Application instance associated with the play
	 * stream transport
	 */
	public IApplicationInstance appInstance;
	
	/**
	 * The relative or full base path associated
	 * with a play stream transport. All media and
	 * text caption files are located relative to this
	 * path.
	 */
	public String basePath;
	
	/**
	 * If provided with the query parameters,
	 * this is the media name associated with the
	 * current play stream transport
	 */
	public String mediaName;
	
	/**
	 * If provided with the query parameters,
	 * this is the media extension associated with the
	 * current play stream transport
	 */
	public String mediaExtension;
	
	/**
	 * If provided with the query parameters,
	 * this is the media stream object of the
	 * active play stream transport
	 */
	public IMediaStream stream;
	
	/**
	 * If provided with the query parameters,
	 * the TimedText provider can associate this
	 * TimedTextRequest object with current request
	 */
	public TimedTextRequest captionRequest;
	
	/**
	 * Construct the context object.
	 * 
	 * @param mediaName is a String of the stream name parsed from the play request
	 * @param mediaExtension is a String of the extension associated with mediaName parsed from play request
	 * @param stream is a supporting IMediaStream object to help determine associated captions
	 * @param captionRequest is a supporting TimedTextRequest of the associated caption query parameters
	 */
	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}
}
