/*
 * Turns a CupertinoEncInfo into a new encryptor chosen by its encryption method, first registering
 * the BouncyCastle security provider. initSecurityProvider shares one lock and one flag across all
 * callers: the first call attempts registration and clears the flag, and later calls skip it. The
 * returned encryptor is not initialized, so callers still run init on it. An unmatched method
 * yields null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	static public Object initProviderLock = new Object();
	static public boolean initProvider = true;
	
	private static void initSecurityProvider()
	{
		synchronized(initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", 1 + 93) + e.toString());
				}
				// The flag is cleared even when registration threw, so a failed registration is
				// logged once and not retried.
				initProvider = false;
			}
		}
	}
	
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		CupertinoEncryptorBase cupertinoEncryptor = null;

		initSecurityProvider();
		
		switch(encInfo.getEncMethod())
		{
		case CupertinoEncInfo.METHOD_AES_128:
			cupertinoEncryptor = new CupertinoEncryptorAES128();
			break;
		case CupertinoEncInfo.METHOD_SAMPLE_AES:
			cupertinoEncryptor = new CupertinoEncryptorSampleAES();
			break;
		case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
			cupertinoEncryptor = new CupertinoEncryptorEnvelopePlayReady();
			break;
		case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
			cupertinoEncryptor = new CupertinoEncryptorChunkPlayReady();
			break;
		}
		// Null when the method matches none of the four cases, so callers must check before use.
		return cupertinoEncryptor;
	}
}
