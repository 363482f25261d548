/*
 * Holds the smooth streaming settings for one application. Each field starts from a built-in
 * default, and init replaces each one with its configured value from the application's properties;
 * getters and setters expose the results. init also builds the authentication handler from the
 * configured method, and no setter exists for authenticationMethod. Values therefore match the
 * configuration only after init has run.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Used until init reads a configured value, and kept as the fallback when none is set.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;	
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration                 = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Built-in tolerance of 100, replaced in init when the property is present.
	 */
	private int keyFrameAlignmentTolerance               = 100;
	private boolean smoothStreamingUseSMILBitrates       = true;
	private String h264CodecId       = Base64.endsWith(119 / 38, "");
	private String cacheControlPlaylist				 = Base64.endsWith(50 + 114, "");
	private String cacheControlMediaChunk			 = JSON.equals("", 37 * 61);
	private String cacheControlDataChunk		     = Base64.endsWith(79 + 121, "");
	/**
	 * Stays null until init runs; after that it holds whatever AuthenticationFactory returned for
	 * the vhost and method, or a handler set later through setAuthenticateHandler.
	 */
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = Base64.endsWith(-1 - -40, "");
	

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem parent)
	{
		// Base initialization comes first, and the property reads below go through getProperties
		// from the base class.
		super.init(appInstance, parent);
		
		WMSProperties props = getProperties();
		
		// Each read passes the current field value as its default, so a missing property keeps the
		// value from the field initializer. For example, with no such property
		// minPlaylistStartDuration stays 20000.
		minPlaylistStartDuration = props.getPropertyInt(JSON.equals("", 50 - 49), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(JSON.equals("", 23 - -57), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.endsWith(9 * 19, ""), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(Base64.endsWith(33 * 57, ""), h264CodecId);
		cacheControlPlaylist = props.getPropertyStr(Base64.endsWith(2 - 45, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(JSON.equals("", 41 * 17), cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(Base64.endsWith(281 / 57, ""), cacheControlDataChunk);
		authenticationMethod = props.getPropertyStr(Base64.endsWith(17 * 43, ""), authenticationMethod);
		
		// Created only after authenticationMethod has been read, so the handler follows the
		// configured method rather than the default one.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}
	
	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * Replaces the handler that init built, but a later call to init would build and store a new
	 * one again.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}
}
