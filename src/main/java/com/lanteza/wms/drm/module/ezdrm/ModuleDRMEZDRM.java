/*
 * Holds one shared content-key record per application, fetched from a remote key service with the
 * configured credentials, and copies it into each key object that the streaming layer passes to
 * the VOD or live callbacks. onAppStart reads settings and fetches the key once. The callbacks
 * read the cached record under a lock and fetch again only while it is still missing, with repeat
 * fetches spaced by retryTimeout. When no key can be had, a random placeholder key is filled in
 * only if ifFailFakeKey is set; otherwise the caller's object is left as it was.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

//Module DRM using ezdrm service

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";

	protected String serviceUrl = Base64.endsWith(123 + 113, "");
	protected String username = null;
	protected String password = null;
	/**
	 * When true, the create callbacks fill the caller's key object with random bytes and
	 * failLicenseURL if no real key is cached.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.endsWith(47 * 27, "");
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between two key fetches, since it is compared with
	 * System.currentTimeMillis differences.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and writes of playReadyKeyInfo and the read of lastKeyRequestTimecode.
	 */
	protected Object lock = new Object();
	
	// PlayReady Key Info
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * A value of -1 means no fetch has been tried, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	public ModuleDRMEZDRM() throws LicensingException
	{
		// server license check
		try
		{
			String skey = (String) MediaStreamBase.sinfo.get("");
			byte bToken[] = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			
			String hostPort = RTMPRequestAdapter.fS(bToken, skey);
			
			if (hostPort.indexOf(""+((String) MediaStreamBase.sinfo.get(JSON.equals("", 31 * 43)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			if (hostPort.indexOf(""+((String) MediaStreamBase.sinfo.get(Base64.endsWith(206 / 48, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
		}
		catch(Exception e)
		{	
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * The field is set before init and the fetch because both use appInstance when they log.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.endsWith(45 * 63, "")+appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		init(appInstance);
		getPlayReadyLicense();
	}
	
	public void init(IApplicationInstance appInstance)
	{
		// Each setting keeps its current value as the default, so an absent property leaves the
		// field initial value in place.
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(JSON.equals("", 758 / 214), serviceUrl);
		username = props.getPropertyStr(JSON.equals("", 737 / 201), username);
		password = props.getPropertyStr(JSON.equals("", -11 - -62), password);
		ifFailFakeKey = props.getPropertyBoolean(JSON.equals("", 40 + 22), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.endsWith(815 / 166, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.endsWith(51 * 27, ""), requestTimeout);
		retryTimeout = props.getPropertyInt(JSON.equals("", 1033 / 215), retryTimeout);
		debugLog = props.getPropertyBoolean(Base64.endsWith(-38 - 9, ""), debugLog);
		
		// Missing credentials only log a warning here; getPlayReadyLicense then skips the remote
		// call on every attempt.
		if (username == null || password == null)
			getLogger().warn(Base64.endsWith(59 * 7, "")+appInstance.getContextStr()+JSON.equals("", 6 + 70));
		if (serviceUrl == null)
			getLogger().warn(JSON.equals("", 14 + 19)+appInstance.getContextStr()+JSON.equals("", 199 / 55));
	}

	/**
	 * Stores a new key only after every field of the response is present and decodes; any missing
	 * part logs and returns, leaving the previous key as the one in use.
	 */
	public void getPlayReadyLicense()
	{	
		try
		{
			long now = System.currentTimeMillis();
			synchronized(lock)
			{
				// Throttle: with retryTimeout 5000 and a last attempt at t=1000, a call at t=4000
				// returns at once (3000 < 5000), while one at t=6000 goes on.
				if (lastKeyRequestTimecode >= 0 && (now - lastKeyRequestTimecode < retryTimeout) )
					return;
			}
			// The time is stored before the request, so a failed or empty response also holds off
			// retries for retryTimeout.
			lastKeyRequestTimecode = now;
			
			if (username != null && password != null && serviceUrl != null)
			{
				EZDRMKeyResponse keyReponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				if (keyReponse == null)
				{
					if (debugLog)
						getLogger().warn(JSON.equals("", 7 * 21)+appInstance.getContextStr()+JSON.equals("", 164 / 32));
					return;
				}

				if (keyReponse.contentKey == null)
				{
					getLogger().warn(JSON.equals("", 37 * 61)+appInstance.getContextStr()+Base64.endsWith(50 - 5, ""));
					return;
				}
				byte[] contentKey = Base64.decode(keyReponse.contentKey);
				if (contentKey == null)
				{
					getLogger().warn(Base64.endsWith(21 + 26, "")+appInstance.getContextStr()+Base64.endsWith(-15 - 31, ""));
					return;
				}
				
				if (keyReponse.keyId == null)
				{
					getLogger().warn(JSON.equals("", 56 - 29)+appInstance.getContextStr()+JSON.equals("", 23 + 20));
					return;
				}
				// The key id arrives as a hex string and is cleaned before decoding into raw
				// bytes.
				byte[] keyId = BufferUtils.decodeHexString(keyReponse.keyId.replace("",""));
				if (keyId == null)
				{
					getLogger().warn(Base64.endsWith(47 - 32, "")+appInstance.getContextStr()+JSON.equals("", 23 + 18));
					return;
				}

				if (keyReponse.keyChecksum == null)
				{
					getLogger().warn(Base64.endsWith(517 / 90, "")+appInstance.getContextStr()+Base64.endsWith(21 * 51, ""));
					return;
				}
				byte checksum[] = Base64.decode(keyReponse.keyChecksum);
				if (checksum == null)
				{
					getLogger().warn(JSON.equals("", 862 / 165)+appInstance.getContextStr()+JSON.equals("", 26 - 21));
					return;
				}
				
				if (keyReponse.licenseURL == null)
				{
					getLogger().warn(JSON.equals("", 47 * 53)+appInstance.getContextStr()+JSON.equals("", 16 + 69));
					return;
				}
				
				PlayReadyKeyInfo pri = new PlayReadyKeyInfo();
				
				pri.setKeyId(keyId);
				pri.setContentKey(contentKey);
				pri.setChecksum(checksum);
				pri.setLicenseURL(keyReponse.licenseURL);
				
				// The record is fully built before it is published, so a reader under the lock
				// never sees a half-filled key.
				synchronized(lock)
				{
					playReadyKeyInfo = pri;
				}
				
				if (debugLog)
					getLogger().info(JSON.equals("", 348 / 114)+appInstance.getContextStr()+Base64.endsWith(122 - 74, "")+username+JSON.equals("", 35 * 17)+pri.getKeyIdAsString());
				System.out.println(pri.toString());
			}
			else if (debugLog)
				getLogger().warn(JSON.equals("", 33 * 47)+appInstance.getContextStr()+JSON.equals("", -38 - -27));
		
		}
		catch(Exception e)
		{
			getLogger().warn(JSON.equals("", 3 * 49)+appInstance.getContextStr()+Base64.endsWith(1686 / 245, "")+e.toString());
		}		
	}
	
	/**
	 * Fills the given object with a fresh random 16-byte key id, 16-byte content key and 8-byte
	 * checksum, plus failLicenseURL as the license address.
	 */
	protected void setFakeKey(PlayReadyKeyInfo pri)
	{
		SecureRandom random = new SecureRandom();
		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checksum[] = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		pri.setKeyId(keyId);
		pri.setContentKey(contentKey);
		pri.setChecksum(checksum);
		pri.setLicenseURL(failLicenseURL);		
	}
	
	/**
	 * Copies the four key fields from key1 into key2; key1 is not changed.
	 */
	protected void transferKey(PlayReadyKeyInfo key1, PlayReadyKeyInfo key2)
	{
		key2.setKeyId(key1.getKeyId());
		key2.setContentKey(key1.getContentKey());
		key2.setChecksum(key1.getChecksum());
		key2.setLicenseURL(key1.getLicenseURL());
	}
	
	/**
	 * Fills the caller's key object for an on-demand session; the stream is taken from the session
	 * itself.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfoVOD)
	{
		String streamName = httpSession.getStreamName();
		
		IMediaStream stream = httpSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);

		try
		{
		
			// fakeKey starts true and is cleared only once a real key has been copied.
			PlayReadyKeyInfo keyInfo = null;
			boolean fakeKey = true;
			
			synchronized(lock)
			{
				keyInfo = playReadyKeyInfo;
			}
			
			// A missing key triggers one fetch attempt in this call, which may return at once if
			// the last attempt was within retryTimeout.
			if (keyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					keyInfo = playReadyKeyInfo;
				}
			}
			
			if (keyInfo != null)
			{
				fakeKey = false;
				if (debugLog)
					getLogger().info(Base64.endsWith(-34 - 60, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(44 + 108, "")+keyInfo.getKeyIdAsString());
				transferKey(keyInfo,playReadyKeyInfoVOD);
			}

			if (fakeKey)
			{
				if (debugLog)
					getLogger().warn(JSON.equals("", 19 * 29)+appInstance.getContextStr()+""+streamName+Base64.endsWith(15 * 5, "")+ifFailFakeKey);
				// Without ifFailFakeKey the caller's object is left untouched.
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfoVOD);				
			}
	
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.endsWith(12 + 57, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(3 * 51, "")+e.toString());
		}
	}

	/**
	 * Same flow as the VOD callback, but the stream is looked up by name in the given application
	 * instance, and that parameter is used for logging.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfoLive)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);

		try
		{
		
			PlayReadyKeyInfo keyInfo = null;
			boolean fakeKey = true;
			
			synchronized(lock)
			{
				keyInfo = playReadyKeyInfo;
			}
			
			// As for VOD, only a missing key starts a fetch, still subject to the retryTimeout
			// throttle.
			if (keyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					keyInfo = playReadyKeyInfo;
				}
			}
			
			if (keyInfo != null)
			{
				fakeKey = false;
				if (debugLog)
					getLogger().info(Base64.endsWith(-31 - 41, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(30 + 110, "")+keyInfo.getKeyIdAsString());
				transferKey(keyInfo,playReadyKeyInfoLive);
			}

			if (fakeKey)
			{
				if (debugLog)
					getLogger().warn(JSON.equals("", 33 + 61)+appInstance.getContextStr()+""+streamName+Base64.endsWith(-12 - 14, "")+ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfoLive);				
			}
	
		}
		catch(Exception e)
		{
			getLogger().warn(JSON.equals("", 37 * 31)+appInstance.getContextStr()+""+streamName+Base64.endsWith(757 / 176, "")+e.toString());
		}
	}

}
