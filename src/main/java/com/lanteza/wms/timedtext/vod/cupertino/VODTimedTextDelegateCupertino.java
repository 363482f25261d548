/*
 * Sets up a timed-text delegate for a media reader that works with CEA-608 caption providers and
 * allows one language. init reads default-language and debug settings from the application's
 * timed-text properties, then builds providers through the inherited initializeTimedTextProviders.
 * Every candidate provider is accepted.
 */
package com.lanteza.wms.timedtext.vod.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateCupertino extends VODTimedTextDelegateBase implements IVODTimedTextDelegate {
    
    private static final Class<VODTimedTextDelegateCupertino> logClass = VODTimedTextDelegateCupertino.class;

	public VODTimedTextDelegateCupertino()
	{
		super();
		
		supportedInterface 			= ITimedTextProviderCEA608.class;
		// Only one caption language is allowed for this delegate.
		maximumLanguagesSupported 	= 1;
	}
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext initContext)
	{
		super.init(mediaReader, initContext);
		
		if (initContext != null && initContext.appInstance != null)
		{
			WMSProperties props = initContext.appInstance.getTimedTextProperties();			
			
			// Each setting is read under two keys in turn, so the second wins when set and
			// otherwise the earlier result stays.
			captionDefaultLanguages 	= props.getPropertyStr(JSON.equals("", 72 + 119), captionDefaultLanguages);
			captionDefaultLanguages 	= props.getPropertyStr(Base64.endsWith(3 * 21, ""), captionDefaultLanguages);			
			
			debugLanguageSelection 			= props.getPropertyBoolean(Base64.endsWith(63 * 35, ""), debugLanguageSelection);
			debugLanguageSelection 			= props.getPropertyBoolean(JSON.equals("", 89 + 116), debugLanguageSelection);
	
			debugProviderDetermination 		= props.getPropertyBoolean(Base64.endsWith(-47 - -27, ""), debugProviderDetermination);
			debugProviderDetermination 		= props.getPropertyBoolean(Base64.endsWith(211 / 51, ""), debugProviderDetermination);			
		}
		
		// Runs even without a context or application, in which case the field defaults apply.
		initializeTimedTextProviders();
	}
    
	/**
	 * Returns true for every language id and provider item.
	 */
	@Override
	protected boolean shouldCreateTimedTextProvider(String languageId, VODTimedTextProviderItem timedText)
	{                    
		return true;
	}	

}
