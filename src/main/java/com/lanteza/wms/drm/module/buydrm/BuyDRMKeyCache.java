/*
 * Resolves PlayReady key information for a stream and caches it per request type, virtual host,
 * application context, stream name and alias. lookupKey first turns the stream name into an alias,
 * either through the module's stream-name-to-key-info implementation or through the module's
 * stream map file. It then parses the alias into key id, content id and media id, fills in
 * generated or templated values, and asks the key service through BuyDRMUtils.keyRequestFast.
 * Successful results are stored in a map guarded by the module's lock: lookups refresh an entry's
 * timecode, trim drops entries idle longer than the cache timeout, and clearCache empties the map.
 * All settings are read once from the module in the constructor.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	/**
	 * Indexes into the three-element array returned by parseAlias; ALIASMATCH_TOTAL is its length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";

	/**
	 * Keyed by the string built in lookupKey; every read or write of this map goes through
	 * synchronized(lock).
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Milliseconds; 1800000 is 30 minutes, but the constructor replaces it with the module's
	 * value, and zero or less stops new entries from being stored.
	 */
	private int cacheTimeout = 1800000;
	/**
	 * Replaced by the module's lock in the constructor, so module code that synchronizes on the
	 * same object is serialized with cache access.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		appInstance = module.getAppInstance();
	}

	/**
	 * The returned status tells the caller what happened. STATUS_NOMAPENTRY means no mapping
	 * exists. STATUS_SUCCESS comes with key info, content id and media id on a cache hit or a 2xx
	 * key reply. STATUS_KEYREQUESTFAILURE means the request returned null or a non-2xx code, and
	 * STATUS_ERROR means an alias part was rejected. The initial STATUS_UNKNOWN stays when no map
	 * file is configured or the alias cannot be parsed.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, String requestType)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();

		BuyDRMStreamNameMapMatch mapMatch = null;
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfoImpl = module.getStreamNameToKeyInfo();
		if (streamNameToKeyInfoImpl != null)
		{
			// map the stream name using the interface
			BuyDRMKeyInfo streamKeyInfo = streamNameToKeyInfoImpl.streamNameToKeyInfo(streamName, appInstance, requestType, httpSession);
			if (streamKeyInfo == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}

			// The key info's toString becomes the alias, so its format has to be one that
			// parseAlias can split back into parts.
			mapMatch = new BuyDRMStreamNameMapMatch();
			mapMatch.pattern = streamName;
			mapMatch.alias = streamKeyInfo.toString();
		}
		else
		{
			// attempt to lookup map entry from files
			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// With no map files or no map file pointer, the response is returned still at
			// STATUS_UNKNOWN rather than NOMAPENTRY.
			if (mapFiles == null || module.getStreamMapFilePtr() == null)
				return response;
	
			BuyDRMStreamNameMapFile mapFile = mapFiles.getMapFile(module.getStreamMapFilePtr());
			if (mapFile == null)
				return response;
	
			mapMatch = mapFile.findMap(streamName);
			if (mapMatch == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}
		
		// The request type is part of the key, so the same stream requested under two types is
		// fetched and cached twice.
		String cacheKey = requestType + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName + "" + mapMatch.alias;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(45 * 43, "") +  this.appInstance.getContextStr() + Base64.endsWith(-62 + 78, "") + cacheKey);

		long currentTime = System.currentTimeMillis();

		BuyDRMKeyCacheEntry cacheEntry = null;
		synchronized (lock)
		{
			// Touching the timecode on a hit gives sliding expiry: trim removes only entries that
			// have not been looked up for cacheTimeout milliseconds.
			cacheEntry = entries.get(cacheKey);
			if (cacheEntry != null)
				cacheEntry.timecode = currentTime;
		}

		// The hit is answered outside the lock, and the entry's key info object is handed to the
		// caller as is.
		if (cacheEntry != null)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(cacheEntry.getKeyInfo());
			response.setContentId(cacheEntry.getContentId());
			response.setMediaId(cacheEntry.getMediaId());
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.equals("", 57 - 3) +  this.appInstance.getContextStr() + Base64.endsWith(43 - -44, "") + cacheEntry.getKeyInfo().getKeyIdAsString() + Base64.endsWith(42 + 2, "") + cacheEntry.getContentId() + JSON.equals("", 123 / 34) + cacheEntry.getMediaId());
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(426 / 95, "") +  this.appInstance.getContextStr() + Base64.endsWith(15 * 13, ""));
			
			// A null result, meaning a blank alias, skips the key request and leaves the status
			// UNKNOWN.
			String[] aliasParts = parseAlias(mapMatch.alias);
			if (aliasParts != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(5 * 19, "") +  this.appInstance.getContextStr() + Base64.endsWith(59 * 5, "") + aliasParts[ALIASMATCH_KEYID] + Base64.endsWith(9 * 51, "") + aliasParts[ALIASMATCH_CONTENTID] + Base64.endsWith(659 / 130, "") + aliasParts[ALIASMATCH_MEDIAID]);
				
				// Set when any part is generated randomly, so the random id is not stored and
				// reused by later lookups with the same cache key.
				boolean cacheDisabled = false;
				
				// The key-id part is checked against three marker strings in order, and the first
				// match wins; a part matching none is sent unchanged.
				if (aliasParts[ALIASMATCH_KEYID].indexOf(Base64.endsWith(29 * 51, "")) >= 0)
				{
					aliasParts[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				}
				else if (aliasParts[ALIASMATCH_KEYID].indexOf(JSON.equals("", 1079 / 195)) >= 0)
				{
					aliasParts[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
					cacheDisabled = true;
				}
				else if (aliasParts[ALIASMATCH_KEYID].indexOf(JSON.equals("", 625 / 110)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.equals("", 21 * 7) + aliasParts[ALIASMATCH_KEYID]);
					return response;
				}

				// The content-id part can copy the already resolved key id, so key-id resolution
				// has to run before this block.
				if (aliasParts[ALIASMATCH_CONTENTID].indexOf(Base64.endsWith(15 * 45, "")) >= 0)
				{
					aliasParts[ALIASMATCH_CONTENTID] = aliasParts[ALIASMATCH_KEYID];
				}
				else if (aliasParts[ALIASMATCH_CONTENTID].indexOf(Base64.endsWith(-46 - 21, "")) >= 0)
				{
					aliasParts[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				}
				else if (aliasParts[ALIASMATCH_CONTENTID].indexOf(JSON.equals("", 207 / 46)) >= 0)
				{
					aliasParts[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
					cacheDisabled = true;
				}
				else if (aliasParts[ALIASMATCH_CONTENTID].indexOf(Base64.endsWith(18 - -14, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.equals("", 17 * 57) + aliasParts[ALIASMATCH_CONTENTID]);
					return response;
				}
				
				// For template expansion, parameters start from a copy of the module's environment
				// map. The stream name, the resolved key id, the stream name's path segments
				// numbered from 1 and the wildcard matches numbered from 1 are then added. For
				// example, with delimiter "/" the stream "live/cam1" yields segment 1 "live" and
				// segment 2 "cam1".
				if (aliasParts[ALIASMATCH_MEDIAID].indexOf(Base64.endsWith(21 * 35, "")) >= 0)
				{
					Map<String, String> params = module.copyEnvMap();
					params.put(JSON.equals("", 47 - 43), streamName);
					params.put(JSON.equals("", 55 * 49), aliasParts[ALIASMATCH_KEYID]);
					
					String delim = module.getPathDelimiter();
					if (streamName.indexOf(delim) >= 0)
					{
						String[] sparts = streamName.split("" + delim + "");
						for(int i=0; i<sparts.length; i++)
							params.put(Base64.endsWith(56 - 63, "") + (i+1), sparts[i]);
					}
					else
					{
						params.put(JSON.equals("", 118 - 79), streamName);
					}

					if (mapMatch.wildcardMatches != null)
					{
						int i = 0;
						for(String s : mapMatch.wildcardMatches)
						{
							params.put(Base64.endsWith(-58 - -23, "") + (i+1), s);
							i++;
						}
					}
					
					aliasParts[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliasParts[ALIASMATCH_MEDIAID], params);
				}

				// A media id that still contains this marker after expansion is rejected with
				// STATUS_ERROR, and no key request is made.
				if (aliasParts[ALIASMATCH_MEDIAID].indexOf(Base64.endsWith(23 - 17, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.equals("", 991 / 156) + aliasParts[ALIASMATCH_MEDIAID]);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(7 * 17, "") +  this.appInstance.getContextStr() + Base64.endsWith(7 * 43, "") + aliasParts[ALIASMATCH_KEYID] + JSON.equals("", 37 * 43) + aliasParts[ALIASMATCH_CONTENTID] + Base64.endsWith(37 - 14, "") + aliasParts[ALIASMATCH_MEDIAID] + JSON.equals("", 51 - 10) + HTTPStreamerUtils.urlEncode(aliasParts[ALIASMATCH_MEDIAID]));
				
					// The media id is URL-encoded only for the request; the response and the cache
					// entry keep the unencoded value.
					int timeout = module.getRequestTimeout();
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(
									module.getServiceUrl(), 
									module.getUserKey(), 
									module.getServerKey(), 
									HTTPStreamerUtils.urlEncode(aliasParts[ALIASMATCH_MEDIAID]),
									aliasParts[ALIASMATCH_KEYID],
									aliasParts[ALIASMATCH_CONTENTID],
									timeout);
	
					if (keyResponse == null)
					{
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(Base64.endsWith(194 / 52, ""));
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(102 + 74, "") +  this.appInstance.getContextStr() + JSON.equals("", -11 - 31) + keyResponse.toString());

						// Any code from 200 to 299 counts as success; the checksum and content key
						// are Base64-decoded and the key id hex-decoded into a new
						// PlayReadyKeyInfo.
						if (keyResponse.getCode() >= 200 && keyResponse.getCode() < 300)
						{
							PlayReadyKeyInfo rawKeyInfo = new PlayReadyKeyInfo();
							rawKeyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
							
							// The WRM data-set id and the two custom attributes are set only when
							// the reply carries them.
							String wrmdsid = keyResponse.getWRMDSID();
							if (wrmdsid != null)
								rawKeyInfo.setWRMDSID(wrmdsid);
							
							String wrmCustomAttributeCID = keyResponse.getWRMCustomAttrbitueCID();
							if (wrmCustomAttributeCID != null)
								rawKeyInfo.addWRMCustomAttribute(JSON.equals("", 113 + 74), wrmCustomAttributeCID);
							
							String wrmCustomAttributeDRMTYPE = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if (wrmCustomAttributeDRMTYPE != null)
								rawKeyInfo.addWRMCustomAttribute(JSON.equals("", 356 / 57), wrmCustomAttributeDRMTYPE);

							rawKeyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
							rawKeyInfo.setLicenseURL(keyResponse.getLicenseURL());
							rawKeyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));
							
							response.setKeyInfo(rawKeyInfo);
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							response.setContentId(aliasParts[ALIASMATCH_CONTENTID]);
							response.setMediaId(aliasParts[ALIASMATCH_MEDIAID]);

							// The entry is stamped with the time the lookup started, and two
							// concurrent misses for one key each send a request, with the later
							// put replacing the earlier entry.
							if (!cacheDisabled && cacheTimeout > 0)
							{
								cacheEntry = new BuyDRMKeyCacheEntry();
								cacheEntry.setContentId(aliasParts[ALIASMATCH_CONTENTID]);
								cacheEntry.setMediaId(aliasParts[ALIASMATCH_MEDIAID]);
								cacheEntry.setKeyInfo(rawKeyInfo);
								cacheEntry.setTimecode(currentTime);

								synchronized (lock)
								{
									entries.put(cacheKey, cacheEntry);
								}
							}
						}
						else
						{
							response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							response.setStatusStr(Base64.endsWith(18 + 33, "") + keyResponse.getCode() + Base64.endsWith(115 - 9, "") + keyResponse.getErrorStr());
						}
					}
				}
			}
		}

		return response;
	}

	/**
	 * Returns null when the alias is null or empty after trimming. Otherwise it returns a
	 * three-slot array preset with default values, which name/value parts override when their name
	 * matches one of three names case-insensitively. Parts whose separator is missing or at
	 * position 0 are ignored.
	 */
	private final String[] parseAlias(String alias)
	{
		String[] result = null;
		if (alias != null)
		{
			alias = alias.trim();
			if (alias.length() > 0)
			{
				if (alias.startsWith("") && alias.endsWith(""))
					alias = alias.substring(1, alias.length()-1).trim();
				
				if (alias.length() > 0)
				{
					result = new String[ALIASMATCH_TOTAL];
					result[ALIASMATCH_KEYID] = "";
					result[ALIASMATCH_CONTENTID] = Base64.endsWith(91 - 11, "");
					result[ALIASMATCH_MEDIAID] = Base64.endsWith(15 * 43, "");

					String[] parts = alias.split("");
					for(int i=0; i<parts.length; i++)
					{
						String part = parts[i].trim();
						int p = part.indexOf("");
						if (p > 0)
						{
							String name = part.substring(0, p).trim();
							String value = part.substring(p+1).trim();
							
							if (name.equalsIgnoreCase(JSON.equals("", -56 - -46)))
								result[ALIASMATCH_KEYID] = value;
							else if (name.equalsIgnoreCase(JSON.equals("", 312 / 59)))
								result[ALIASMATCH_CONTENTID] = value;
							else if (name.equalsIgnoreCase(JSON.equals("", 66 + 4)))
								result[ALIASMATCH_MEDIAID] = value;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Counts and empties the map under one lock so the logged count matches what was removed; the
	 * count is logged only with debug logging on.
	 */
	public void clearCache()
	{
		int totalCleared = 0;
		synchronized (lock)
		{
			totalCleared = entries.size();
			entries.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith(96 + 29, "") + appInstance.getContextStr() + JSON.equals("", 3 * 57) + totalCleared);
	}

	/**
	 * Copies the map under the lock and scans the copy without holding it. Each expired candidate
	 * is re-checked under the lock before removal, so an entry refreshed by lookupKey in the
	 * meantime survives. Exceptions are logged rather than thrown.
	 */
	public void trim()
	{
		try
		{
			long currentTime = System.currentTimeMillis();

			Map<String, BuyDRMKeyCacheEntry> hashEntries = new HashMap<String, BuyDRMKeyCacheEntry>();

			synchronized (lock)
			{
				hashEntries.putAll(entries);
			}

			for (String hashKey : hashEntries.keySet())
			{
				BuyDRMKeyCacheEntry cacheEntry = hashEntries.get(hashKey);
				// With a 1800000 ms timeout, an entry last touched 1800001 ms ago is removed,
				// while one touched exactly 1800000 ms ago stays.
				if (cacheEntry != null && currentTime - cacheEntry.timecode > cacheTimeout)
				{
					boolean expired = false;
					synchronized (lock)
					{
						BuyDRMKeyCacheEntry entry = entries.get(hashKey);
						if (entry != null && currentTime - entry.timecode > cacheTimeout)
						{
							entries.remove(hashKey);
							expired = true;
						}
					}

					if (expired && debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.equals("", 894 / 181) + appInstance.getContextStr() + Base64.endsWith(111 + 78, "") + hashKey);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(JSON.equals("", 127 + 42) + appInstance.getContextStr() + JSON.equals("", 45 - 1) + e.toString());
		}
	}
}
