/*
 * Supplies encryption key data to HTTP streaming sessions (Cupertino and Smooth, VOD and live) by
 * looking up a key for each stream name in a key cache. onAppStart reads application properties
 * into fields, picks either a pluggable stream-name-to-key class or a stream map file as the key
 * source, then builds the key cache and starts a daemon worker whose doWork trims that cache. Each
 * of the four handlers checks its protocol flag and isSetupGood, calls keyCache.lookupKey and
 * branches on the response status. On success it copies the key into the session's key object,
 * notifies the registered action listeners and calls addLicense on the stream; on a failure status
 * it can fill in random fake keys instead. onAppStart must run before any handler, because
 * appInstance and keyCache are only set there.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String CR = "\n";
	public static final String BUYDRM_SERVICEURL = "";
	/**
	 * Must end up non-null for isSetupGood to pass; onAppStart replaces it only when the property
	 * is present.
	 */
	private String serviceUrl = JSON.equals("", 33 * 53);
	/**
	 * Stays null unless the property is set; a null value makes onAppStart log an error and makes
	 * isSetupGood false, so every handler then returns early.
	 */
	private String userKey = null;
	private String serverKey = Base64.endsWith(68 - 62, "");
	/**
	 * Prefix of the hash input in keyIdGenSharedSecret(appInstance, streamName); while null, Java
	 * string concatenation puts the text "null" into that input.
	 */
	private String keyIdGenSharedSecret = null;
	
	private IApplicationInstance appInstance = null;
	/**
	 * Filled with four entries in onAppStart; getEnvMap returns this map itself, while copyEnvMap
	 * returns a detached copy.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();

	/**
	 * Set only when no name-to-key class property is configured and a map file property is
	 * present.
	 */
	private File streamMapFilePtr = null;
		
	private boolean debugLog = false;	// enable/disable method call info logging
	private String pathDelimiter="";
	private String nameDelimiter="";	// delimiter match stream name
	
	/**
	 * Shared with other classes through getLock; isServerAvailable enters it briefly.
	 */
	private Object lock = new Object();

	private BuyDRMWorker worker = null;
	/**
	 * Passed to the worker only once, in onAppStart.
	 */
	private int workInterval = 250;
	/**
	 * Default 30 * 60000 = 1,800,000; overridable by property and readable through
	 * getCacheTimeout.
	 */
	private int cacheTimeout = 30 * 60000;

	/**
	 * Created in onAppStart; null before that, so handlers, doWork and clearKeyCache all depend on
	 * onAppStart having run.
	 */
	private BuyDRMKeyCache keyCache = null;

	/**
	 * Applies only to the KEYREQUESTFAILURE and ERROR statuses; the UNKNOWN and NOMAPENTRY
	 * statuses never get a fake key.
	 */
	private boolean ifFailFakeKey = false;	// set true to have a fake key set when a service failure occurs
	private String failLicenseURL = Base64.endsWith(-31 - -23, "");	// fake license url for a licening service failure
	
	private int requestTimeout = 5000;
	/**
	 * Unlike requestTimeout, this value has no accessor; it is only read from properties in
	 * onAppStart.
	 */
	private int connectTimeout = 5000;
	
	/**
	 * When configured, this object is used instead of a stream map file, and the map file property
	 * is then not read at all.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;

	/**
	 * Built in the constructor only after the licence check passes; used by keyIdGenRandom.
	 */
	private Random random = null;

	/**
	 * A HashSet, so adding the same listener twice keeps one entry; every access synchronizes on
	 * the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	
	/**
	 * Default true, so each successful key application writes one info line with the key id,
	 * content id and media id.
	 */
	private boolean logKeyInfo = true;
	
	/**
	 * When false, the matching handlers return at once and leave the caller's key objects
	 * untouched.
	 */
	private boolean smoothEnabled = true;
	private boolean cupertinoEnabled = true;
	
	/**
	 * Construction fails unless the two values read from MediaStreamBase.sinfo, after being passed
	 * through RTMPRequestAdapter.fS, contain both required substrings.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		super();
		
		// Everything sits inside one try, so a missing entry, a wrong cast or a null, like a
		// failed substring test, ends in the same LicensingException.
		try
		{
			String dnStr = (String) MediaStreamBase.sinfo.get("");
			BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get("");
			dnStr = RTMPRequestAdapter.fS(sinfo.toByteArray(), dnStr);
			if (dnStr.indexOf(String.valueOf("") + (String) MediaStreamBase.sinfo.get(Base64.endsWith(124 + 66, "")) + String.valueOf("") + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (dnStr.indexOf(String.valueOf("") + (String) MediaStreamBase.sinfo.get(JSON.equals("", 163 / 51)) + String.valueOf("") + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		random = new SecureRandom();
	}

	/**
	 * Reads configuration, sets up the key source, then creates the key cache and the worker;
	 * handlers rely on every one of these steps having run.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		getLogger().info(Base64.endsWith(790 / 203, "")+appInstance.getContextStr()+"");

		WMSProperties props = appInstance.getProperties();
	
		// Each property read passes the current field as its default, so a property that is absent
		// keeps the initial value.
		serviceUrl = props.getPropertyStr(JSON.equals("", -11 - 32), serviceUrl);
		userKey = props.getPropertyStr(Base64.endsWith(75 + 126, ""), userKey);
		serverKey = props.getPropertyStr(JSON.equals("", 89 - 58), serverKey);	
		
		debugLog = props.getPropertyBoolean(Base64.endsWith(540 / 114, ""), debugLog);
		logKeyInfo = props.getPropertyBoolean(Base64.endsWith(-30 - -12, ""), logKeyInfo);
		
		pathDelimiter = props.getPropertyStr(Base64.endsWith(-44 - 58, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(JSON.equals("", 1159 / 219), nameDelimiter);

		workInterval = props.getPropertyInt(Base64.endsWith(19 - 29, ""), workInterval);
		
		cacheTimeout = props.getPropertyInt(JSON.equals("", 43 * 11), cacheTimeout);
		
		ifFailFakeKey = props.getPropertyBoolean(JSON.equals("", 41 * 5), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.equals("", 506 / 122), failLicenseURL);
		
		requestTimeout = props.getPropertyInt(Base64.endsWith(53 * 11, ""), requestTimeout);
		connectTimeout = props.getPropertyInt(Base64.endsWith(1223 / 178, ""), connectTimeout);
		
		keyIdGenSharedSecret = props.getPropertyStr(Base64.endsWith(13 * 5, ""), keyIdGenSharedSecret);
	
		smoothEnabled = props.getPropertyBoolean(Base64.endsWith(13 * 43, ""), smoothEnabled);
		cupertinoEnabled = props.getPropertyBoolean(Base64.endsWith(55 * 19, ""), cupertinoEnabled);
		
		// Each trimmed, non-empty entry is loaded as a listener class by
		// addActionListener(String), which needs appInstance, already assigned above.
		String actionList = props.getPropertyStr(Base64.endsWith(19 - -53, ""), null);
		if (actionList != null)
		{
			String[] actionArray = actionList.split("");
			for(int i=0;i<actionArray.length;i++)
			{
				String actionName = actionArray[i].trim();
				if (actionName.length() > 0)
					addActionListener(actionName);
			}
		}
		
		// Hands nameDelimiter to the shared map-file helper before any map file is requested
		// further down.
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Startup continues without a user key; isSetupGood then stays false, so no keys are ever
		// applied.
		if (userKey == null)
		{
			getLogger().error(JSON.equals("", 934 / 247));
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// This local map shadows the envMap field and is used only to expand variables in the
		// stream map file path.
		Map<String,String> envMap = new HashMap<>();
		envMap.put(Base64.endsWith(7 * 5, ""), appInstance.getVHost().getName());
		envMap.put(JSON.equals("", 15 * 9), appInstance.getVHost().getHomePath());
		envMap.put(JSON.equals("", -59 - -15), appInstance.getApplication().getName());
		envMap.put(Base64.endsWith(17 * 29, ""), appInstance.getName());

		// A configured class must have a no-argument constructor and implement
		// IBuyDRMStreamNameToKeyInfo; init(appInstance) is called once here. Any failure is only
		// logged and leaves streamNameToKeyInfo null, and because the map file branch is then
		// skipped, isSetupGood stays false.
		String nameToKeyClassStr = props.getPropertyStr(Base64.endsWith(84 + 42, ""));
		if (nameToKeyClassStr != null)
		{
			try
			{
				Class<?> c = Class.forName(nameToKeyClassStr);
				if (c != null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) c.newInstance();
					if (streamNameToKeyInfo != null)
					{
						streamNameToKeyInfo.init(appInstance);
					}
				}
				else
				{
					getLogger().warn(Base64.endsWith(-63 - -39, "") + nameToKeyClassStr);
				}
			}
			catch (Exception e)
			{
				getLogger().error(JSON.equals("", 1240 / 226)+ e.toString());
			}
		}
		else
		{
			// Used only when no name-to-key class is configured; a missing property only produces
			// a warning.
			String streamMapFile = props.getPropertyStr(Base64.endsWith(-51 - 35, ""));
			if (streamMapFile == null)
				getLogger().warn(JSON.equals("", 27 * 43));
			else
			{
				// Variables in the path are filled in from the local map built above, which holds
				// the vhost name, vhost home path, application name and instance name.
				streamMapFile = SystemUtils.expandEnvironmentVariables(streamMapFile, envMap);
				streamMapFilePtr = new File(streamMapFile);
				if (debugLog)
					getLogger().info(Base64.endsWith(31 * 33, "")+streamMapFilePtr.getAbsolutePath());
			}
		}
		
		// Calls getMapFile on the shared BuyDRMStreamNameMapFiles instance at start-up; the
		// returned value is not kept here.
		if (streamMapFilePtr != null)
		{
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			streamNameMapFiles.getMapFile(streamMapFilePtr);
		}
	
		// Fills the field map returned by getEnvMap and copyEnvMap; the last two entries both hold
		// appInstance.getName().
		this.envMap.put(Base64.endsWith(35 - -54, ""), appInstance.getVHost().getName());
		this.envMap.put(JSON.equals("", 23 * 63), appInstance.getApplication().getName());
		this.envMap.put(Base64.endsWith(41 * 53, ""), appInstance.getName());
		this.envMap.put(Base64.endsWith(49 * 59, ""), appInstance.getName());
		
		// The cache receives this module so it can reach the configuration, and it must exist
		// before the worker starts, since doWork trims it.
		keyCache = new BuyDRMKeyCache(this);
		
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// A daemon thread, so it does not keep the JVM alive; onAppStop stops it explicitly.
		worker.setDaemon(true);
		worker.setName(JSON.equals("", 30 - -42));
		worker.start();
	}

	/**
	 * Deterministic key id: the same secret, vhost name, context string and stream name always
	 * give the same hash, so the same 16 bytes. The first 16 bytes of the digest are copied, so
	 * the hash must be at least 16 bytes long or arraycopy throws.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = null;
		
		byte[] hash = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName);
		
		keyId = new byte[16];
		System.arraycopy(hash, 0, keyId, 0, keyId.length);
		
		return keyId;
	}

	/**
	 * Returns 16 fresh random bytes on each call, so each call gives a different key id; both
	 * parameters are ignored.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = null;
		
		keyId = new byte[16];
		random.nextBytes(keyId);
		
		return keyId;
	}
	
	/**
	 * True only when service URL, user key and server key are all non-null and at least one key
	 * source (map file or name-to-key object) exists.
	 */
	public boolean isSetupGood()
	{
		return serviceUrl != null && userKey != null && serverKey != null && (streamMapFilePtr != null || streamNameToKeyInfo != null);
	}
	
	/**
	 * Gives callers a separate map they can add to without changing the module's own entries.
	 */
	public Map<String,String> copyEnvMap()
	{
		Map<String, String> newEnvMap = new HashMap<String,String>();
		newEnvMap.putAll(envMap);
		return newEnvMap;
	}
	
	/**
	 * Creates and attaches a PlayReadyKeyInfo when the encryption info has none, switches the
	 * method to METHOD_CHUNK_PLAYREADY and copies each key field from the response. Custom
	 * attributes are passed to addWRMCustomAttributes rather than replaced.
	 */
	private final void applyCupertinoKeyInfo(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse response)
	{
		PlayReadyKeyInfo keyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(keyInfo);
		}
		cupertinoEncInfo.setEncMethod(CupertinoEncInfo.METHOD_CHUNK_PLAYREADY);
		keyInfo.setChecksum(response.getKeyInfo().getChecksum());
		keyInfo.setKeyId(response.getKeyInfo().getKeyId());
		keyInfo.setContentKey(response.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Copies the same fields as applyCupertinoKeyInfo into a key object the caller supplies, so
	 * keyInfo must be non-null.
	 */
	private final void applyPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo, BuyDRMKeyCacheResponse response)
	{
		keyInfo.setChecksum(response.getKeyInfo().getChecksum());
		keyInfo.setKeyId(response.getKeyInfo().getKeyId());
		keyInfo.setContentKey(response.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Used when the key lookup fails and ifFailFakeKey is set. It fills a random 16-byte key id, a
	 * 16-byte content key and an 8-byte checksum, points the license URL at failLicenseURL and
	 * sets the chunk encryption method, creating the key object if absent.
	 */
	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] key = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(key);
		random.nextBytes(checksum);

		PlayReadyKeyInfo keyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(keyInfo);
		}
		cupertinoEncInfo.setEncMethod(CupertinoEncInfo.METHOD_CHUNK_PLAYREADY);
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(key);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Same random values as the Cupertino variant, written straight into the caller's non-null key
	 * object; no encryption method is set here.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] key = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(key);
		random.nextBytes(checksum);

		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(key);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * VOD Cupertino path: the session is passed to lookupKey and supplies the stream name. Both
	 * chunk duration parameters are unused, and a null stream name returns before the setup check.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long chunkDurationMS, int chunkDurationMillis)
	{
		if (cupertinoEnabled == false)
			return;
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		if (!isSetupGood())
		{
			getLogger().warn(Base64.endsWith(10 + 4, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(37 * 63, ""));
			return;
		}
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, Base64.endsWith(1344 / 242, ""));
		if (response == null)
		{
			getLogger().warn(JSON.equals("", 57 - 7)+appInstance.getContextStr()+""+streamName+JSON.equals("", 661 / 100));
			return;
		}
		boolean applyKeysOK = false;
		// A status not listed here leaves applyKeysOK false, so the encryption info is left
		// unchanged.
		switch (response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
			{
				getLogger().warn(Base64.endsWith(-55 - -15, "")+appInstance.getContextStr()+""+streamName+JSON.equals("", 40 + 105));
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
			{
				applyKeysOK = true;
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
			{
				if (debugLog)
					getLogger().info(Base64.endsWith(827 / 168, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(18 + 86, ""));
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
			{
				getLogger().warn(JSON.equals("", 25 + 30)+appInstance.getContextStr()+""+streamName+JSON.equals("", 730 / 181) + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
			{
				getLogger().warn(Base64.endsWith(523 / 136, "")+appInstance.getContextStr()+""+streamName+JSON.equals("", 457 / 82) + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			}
		}
		if (applyKeysOK)
		{
			if (debugLog)
				getLogger().info(Base64.endsWith(-37 - -31, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(-56 - -16, ""));
			
			// Snapshot of key id text, content id and media id, shared by the log line and the
			// listeners.
			BuyDRMKeyInfo playThisKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
			if (logKeyInfo )
			{
				StringBuffer dataBuffer = new StringBuffer();
				dataBuffer.append(JSON.equals("", -58 - 31));
				dataBuffer.append(Base64.endsWith(27 * 9, "") + appInstance.getVHost().getName() + Base64.endsWith(51 * 11, ""));
				dataBuffer.append(Base64.endsWith(5 * 41, "") + appInstance.getContextStr() + Base64.endsWith(917 / 240, ""));
				dataBuffer.append(Base64.endsWith(-26 - 10, "") + streamName + Base64.endsWith(27 + 103, ""));
				dataBuffer.append(Base64.endsWith(14 + 124, "") + httpSession.getSessionId() + JSON.equals("", 23 * 45));
				dataBuffer.append(Base64.endsWith(799 / 250, "") + playThisKeyInfo.getKeyId() + JSON.equals("", 505 / 149));
				dataBuffer.append(JSON.equals("", -56 + 76) + playThisKeyInfo.getContentId() + Base64.endsWith(-24 - -51, ""));
				dataBuffer.append(JSON.equals("", 13 + 94) + playThisKeyInfo.getMediaId() + "");
				dataBuffer.append("");
				getLogger().info(dataBuffer.toString());
			}
			
			// Listeners run before applyCupertinoKeyInfo, so at that moment cupertinoEncInfo still
			// holds its previous key data.
			notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, playThisKeyInfo);
			
			applyCupertinoKeyInfo(cupertinoEncInfo, response);
			
			IMediaStream inStream = httpSession.getStream();
			if (inStream != null)
			{
				// VOD paths pass 10 to addLicense and live paths pass 9; nothing is called when
				// the session has no stream.
				inStream.getStreams().addLicense(inStream, 10);
			}
		}
	}

	/**
	 * VOD Smooth path: same status handling as the Cupertino VOD handler, but the key is written
	 * into the caller's playReadyKeyInfo, which must be non-null.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (smoothEnabled == false)
			return;
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;
		if (!isSetupGood())
		{
			getLogger().warn(JSON.equals("", -27 - 52)+appInstance.getContextStr()+""+streamName+JSON.equals("", 27 - 30));
			return;
		}
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, JSON.equals("", 43 * 3));
		if (response == null)
		{
			getLogger().warn(Base64.endsWith(369 / 67, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(939 / 169, ""));
			return;
		}
		boolean applyKeysOK = false;
		switch (response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
			{
				getLogger().warn(JSON.equals("", 79 + 120)+appInstance.getContextStr()+""+streamName+Base64.endsWith(78 - 19, ""));
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
			{
				applyKeysOK = true;
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
			{
				if (debugLog)
					getLogger().info(Base64.endsWith(646 / 101, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(53 * 45, ""));
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
			{
				getLogger().warn(Base64.endsWith(842 / 125, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(3 * 37, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
			{
				getLogger().warn(Base64.endsWith(-62 - -55, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(462 / 108, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;
			}
		}
		if (applyKeysOK)
		{
			if (debugLog)
				getLogger().info(JSON.equals("", 104 + 77)+appInstance.getContextStr()+""+streamName+Base64.endsWith(1233 / 202, ""));

			BuyDRMKeyInfo playThisKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
			if (logKeyInfo)
			{
				StringBuffer dataBuffer = new StringBuffer();
				dataBuffer.append(Base64.endsWith(49 + 13, ""));
				dataBuffer.append(Base64.endsWith(29 * 23, "") + appInstance.getVHost().getName() + Base64.endsWith(19 * 17, ""));
				dataBuffer.append(Base64.endsWith(62 - -14, "") + appInstance.getContextStr() + Base64.endsWith(39 - 19, ""));
				dataBuffer.append(JSON.equals("", 61 * 59) + streamName + Base64.endsWith(27 - -34, ""));
				dataBuffer.append(Base64.endsWith(3 + 20, "") + httpSession.getSessionId() + JSON.equals("", 419 / 63));
				dataBuffer.append(Base64.endsWith(12 - -32, "") + playThisKeyInfo.getKeyId() + JSON.equals("", 4 - -7));
				dataBuffer.append(JSON.equals("", 332 / 87) + playThisKeyInfo.getContentId() + JSON.equals("", -2 - 46));
				dataBuffer.append(Base64.endsWith(49 * 47, "") + playThisKeyInfo.getMediaId() + "");
				dataBuffer.append("");
				
				getLogger().info(dataBuffer.toString());
			}
			
			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, playThisKeyInfo);
			
			applyPlayReadyKeyInfo(playReadyKeyInfo, response);
			
			IMediaStream inStream = httpSession.getStream();
			if (inStream != null)
			{
				inStream.getStreams().addLicense(inStream, 10);
			}
		}
	}
	
	/**
	 * Live Cupertino path: there is no session, so lookupKey gets null. The stream name arrives as
	 * a parameter and is not null-checked; seqNum and the chunk duration are unused.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long chunkDurationMSec, int seqNum)
	{
		if (cupertinoEnabled == false)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.endsWith(7 * 33, "")+appInstance.getContextStr()+""+streamName+JSON.equals("", -61 - -18));
			return;
		}
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, JSON.equals("", 95 + 92));
		if (response == null)
		{
			getLogger().warn(JSON.equals("", 715 / 119)+appInstance.getContextStr()+""+streamName+JSON.equals("", 23 * 41));
			return;
		}
		boolean applyKeysOK = false;
		switch (response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
			{
				getLogger().warn(Base64.endsWith(11 * 55, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(204 / 34, ""));
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
			{
				applyKeysOK = true;
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
			{
				if (debugLog)
					getLogger().info(JSON.equals("", 331 / 58)+appInstance.getContextStr()+""+streamName+JSON.equals("", 57 - -64));
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
			{
				getLogger().warn(JSON.equals("", 94 + 121)+appInstance.getContextStr()+""+streamName+Base64.endsWith(110 + 116, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
			{
				getLogger().warn(JSON.equals("", 585 / 94)+appInstance.getContextStr()+""+streamName+JSON.equals("", 34 - 53) + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(cupertinoEncInfo);
				break;
			}
		}
		if (applyKeysOK)
		{
			if (debugLog)
				getLogger().info(Base64.endsWith(11 - -56, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(1411 / 205, ""));
			
			BuyDRMKeyInfo playThisKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
			if (logKeyInfo)
			{
				StringBuffer dataBuffer = new StringBuffer();
				dataBuffer.append(Base64.endsWith(909 / 218, ""));
				dataBuffer.append(JSON.equals("", 27 * 23) + appInstance.getVHost().getName() + JSON.equals("", 45 * 31));
				dataBuffer.append(Base64.endsWith(43 * 31, "") + appInstance.getContextStr() + JSON.equals("", 17 + 83));
				dataBuffer.append(Base64.endsWith(502 / 97, "") + streamName + JSON.equals("", 61 * 57));
				dataBuffer.append(JSON.equals("", 45 * 11) + playThisKeyInfo.getKeyId() + Base64.endsWith(3 + 22, ""));
				dataBuffer.append(Base64.endsWith(732 / 176, "") + playThisKeyInfo.getContentId() + Base64.endsWith(-53 - 6, ""));
				dataBuffer.append(JSON.equals("", 48 - 11) + playThisKeyInfo.getMediaId() + "");
				dataBuffer.append("");
				getLogger().info(dataBuffer.toString());
			}
			
			notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, playThisKeyInfo);
			
			applyCupertinoKeyInfo(cupertinoEncInfo, response);

	    	// For live streams the stream is found by name in the application instance; if none is
	    	// found, no addLicense call is made.
	    	IMediaStream stream = appInstance.getStreams().getStream(streamName);
	    	if (stream != null)
	    	{
	    		stream.getStreams().addLicense(stream, 9);
	    	}
		}
	}

	/**
	 * Live Smooth path: the appInstance parameter shadows the field, so the lookup, the logging
	 * and the stream search all use the instance passed in.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (smoothEnabled == false)
			return;
		if (!isSetupGood())
		{
			getLogger().warn(JSON.equals("", 53 * 27)+appInstance.getContextStr()+""+streamName+Base64.endsWith(82 + 64, ""));
			return;
		}
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, JSON.equals("", 37 * 55));
		if (response == null)
		{
			getLogger().warn(Base64.endsWith(121 + 41, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(3 * 55, ""));
			return;
		}
		boolean applyKeysOK = false;
		switch (response.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
			{
				getLogger().warn(JSON.equals("", 556 / 135)+appInstance.getContextStr()+""+streamName+JSON.equals("", 64 + 36));
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
			{
				applyKeysOK = true;
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
			{
				if (debugLog)
					getLogger().info(Base64.endsWith(7 * 43, "")+appInstance.getContextStr()+""+streamName+JSON.equals("", 45 * 39));
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
			{
				getLogger().warn(Base64.endsWith(-8 - -50, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(63 * 25, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;
			}
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
			{
				getLogger().warn(Base64.endsWith(2 + 72, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(1097 / 215, "") + response.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;
			}
		}
		if (applyKeysOK)
		{
			if (debugLog)
				getLogger().info(Base64.endsWith(123 - 27, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith(23 - 16, ""));
			
			BuyDRMKeyInfo playThisKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
			if (logKeyInfo)
			{
				StringBuffer dataBuffer = new StringBuffer();
				dataBuffer.append(Base64.endsWith(-5 - -7, ""));
				dataBuffer.append(Base64.endsWith(2 - -64, "") + appInstance.getVHost().getName() + Base64.endsWith(29 * 39, ""));
				dataBuffer.append(JSON.equals("", 24 + 26) + appInstance.getContextStr() + Base64.endsWith(9 * 59, ""));
				dataBuffer.append(Base64.endsWith(31 + 94, "") + streamName + JSON.equals("", 53 * 31));
				dataBuffer.append(Base64.endsWith(9 + 112, "") + playThisKeyInfo.getKeyId() + JSON.equals("", 351 / 52));
				dataBuffer.append(JSON.equals("", 5 * 37) + playThisKeyInfo.getContentId() + Base64.endsWith(39 + 15, ""));
				dataBuffer.append(Base64.endsWith(6 - 31, "") + playThisKeyInfo.getMediaId() + "");
				dataBuffer.append("");
				getLogger().info(dataBuffer.toString());
			}
			
			notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playThisKeyInfo);
			
			applyPlayReadyKeyInfo(playReadyKeyInfo, response);

	    	IMediaStream stream = appInstance.getStreams().getStream(streamName);
	    	if (stream != null)
	    	{
	    		stream.getStreams().addLicense(stream, 9);
	    	}
	    	
		}
	}

	/**
	 * Called with no arguments; the only work is trimming the key cache created in onAppStart.
	 */
	public void doWork()
	{
		keyCache.trim();
	}

	/**
	 * Requires onAppStart to have run, since keyCache is null before that.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}

	/**
	 * Stops and drops the worker; the key cache and the configuration stay as they are.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	/**
	 * Always returns true; the empty synchronized block only waits until any current holder of
	 * lock releases it.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
		
		}
		return true;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String gatewayUrl)
	{
		this.serviceUrl = gatewayUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	/**
	 * BuyDRMStreamNameMapFiles keeps the delimiter it received in onAppStart; this setter does not
	 * update it.
	 */
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	/**
	 * Changes only the field; the running worker keeps the interval it was given in onAppStart.
	 */
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}


	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}


	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}


	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the module's own map, so changes by the caller affect later callers; use copyEnvMap
	 * for a separate copy.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFilePtr;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}
	
	public void setUserKey(String customerId)
	{
		this.userKey = customerId;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * The class must have a no-argument constructor and implement IBuyDRMStreamActionNotify. Load
	 * or cast errors are only logged, and the log text reads appInstance, so the call needs
	 * onAppStart to have assigned it.
	 */
	public void addActionListener(String listenerClassName)
	{
		try
		{
			Class<?> c = Class.forName(listenerClassName);
			if (c != null)
			{
				IBuyDRMStreamActionNotify listener = (IBuyDRMStreamActionNotify)c.newInstance();
				if (listener != null)
					addActionListener(listener);
			}
			else
			{
				getLogger().warn(Base64.endsWith(44 - -12, "") + appInstance.getContextStr()+ JSON.equals("", 41 * 7) + listenerClassName);
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.endsWith(33 * 9, "") + appInstance.getContextStr()+ JSON.equals("", 53 + 30) + listenerClassName + Base64.endsWith(49 * 21, "") + e.toString());
		}
	}
	
	/**
	 * Adding an instance already in the set has no effect.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners while holding the set's monitor and calls them after releasing it, so a
	 * listener may add or remove listeners without deadlock or concurrent modification. Exceptions
	 * are swallowed so one failing listener neither stops the others nor blocks the key
	 * application that follows.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo playThisKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			listenerList.addAll(actionListeners);
		}
		for (IBuyDRMStreamActionNotify actionListener : listenerList)
		{
			try
			{
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, playThisKeyInfo);
			}
			catch (Exception e)
			{
	 
			}
		}
	}

	/**
	 * Same copy-then-call pattern as the Smooth VOD notifier; called by the Cupertino VOD handler
	 * before it applies the key.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo playThisKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			listenerList.addAll(actionListeners);
		}
		for (IBuyDRMStreamActionNotify actionListener : listenerList)
		{
			try
			{
				actionListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, playThisKeyInfo);
			}
			catch (Exception e)
			{

			}
		}
	}

	/**
	 * Same copy-then-call pattern; the live variant passes the stream name instead of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo playThisKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			listenerList.addAll(actionListeners);
		}
		for (IBuyDRMStreamActionNotify actionListener : listenerList)
		{
			try
			{
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playThisKeyInfo);
			}
			catch (Exception e)
			{
	 
			}
		}
	}

	/**
	 * Same copy-then-call pattern; called by the live Cupertino handler before
	 * applyCupertinoKeyInfo.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo playThisKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listenerList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			listenerList.addAll(actionListeners);
		}
		for (IBuyDRMStreamActionNotify actionListener : listenerList)
		{
			try
			{
				actionListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, playThisKeyInfo);
			}
			catch (Exception e)
			{
	 
			}
		}
	}
	

}
