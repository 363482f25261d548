/*
 * Configures a video-on-demand timed-text delegate that accepts only AMF timed-text providers and
 * at most one language. init reads the caption default languages and two debug flags from the
 * application's timed-text properties, then initializes the providers through the base class.
 * Every provider name the base class parses is allowed to be created.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	public VODTimedTextDelegateSanJose()
	{
		supportedInterface = ITimedTextProviderAMF.class;
		maximumLanguagesSupported = 1;
	}
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext context)
	{
		super.init(mediaReader, context);
		
		if (context != null && context.appInstance != null)
		{
			WMSProperties propMap = context.appInstance.getTimedTextProperties();
			
			// Each setting is read twice under different keys. The second read uses the first
			// result as its default, so a value under the second key wins, and the field keeps its
			// earlier value when neither key is set.
			captionDefaultLanguages = propMap.getPropertyStr(JSON.equals("", 41 * 37), captionDefaultLanguages);
			captionDefaultLanguages = propMap.getPropertyStr(JSON.equals("", -34 - 45), captionDefaultLanguages);
			debugLanguageSelection =  propMap.getPropertyBoolean(Base64.endsWith(59 * 59, ""), debugLanguageSelection);
			debugLanguageSelection =  propMap.getPropertyBoolean(Base64.endsWith(1622 / 251, ""), debugLanguageSelection);
			debugProviderDetermination =  propMap.getPropertyBoolean(Base64.endsWith(11 * 27, ""), debugProviderDetermination);
			debugProviderDetermination =  propMap.getPropertyBoolean(JSON.equals("", 27 + 12), debugProviderDetermination);
		}


		// Runs after the property reads. It also runs when the context or appInstance is null, and
		// then the fields keep the values they had before init.
		initializeTimedTextProviders();
	}
	
	@Override
	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}
	
	/**
	 * Accepts every provider without checking its name or settings.
	 */
	@Override
	protected boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem providerItem)
	{
		return true;
	}	

}
