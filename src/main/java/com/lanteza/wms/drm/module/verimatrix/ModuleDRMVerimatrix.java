/*
 * Supplies HLS (Cupertino) AES encryption keys from a remote key server for both VOD and live
 * streams. The streamer calls the two chunk handlers with a request type. Type 1 prepares a key
 * for the stream, type 2 (VOD only) assigns each chunk a key URL and a placeholder key, and type 3
 * fills in the real key bytes. Each handler maps the stream name to a resource, completes its
 * rotation settings in fillInResource and fetches keys through the shared preFetchCache.
 * onAppStart must run first, because loadProperties creates rnd and the mapper that the handlers
 * rely on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * One instance serves every stream of an application instance, so its configuration fields and the
 * prefetch cache are shared across all sessions and packetizers.
 */
public class ModuleDRMVerimatrix extends ModuleBase {

	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";

	/**
	 * 16 bytes is the AES-128 key size that HLS segment encryption uses; both placeholder and
	 * fallback keys are allocated at this length.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;

	/**
	 * Per-stream key state, kept in the properties of the VOD index or the live packetizer.
	 * needsKey starts true so that the first eligible chunk issues a key. keyIssued stays true
	 * once any key has been handed out.
	 */
	class VerimatrixSession {
		String keyId = null;
		String sessionId = null;
		boolean needsKey = true;
		boolean keyIssued = false;
	}
	
	/**
	 * Per-chunk record attached to a chunk's encInfo in request type 2, so that request type 3
	 * knows which resource, position and session to fetch. keyDelivered keeps the real key from
	 * being fetched twice.
	 */
	class VerimatrixKey {
		boolean keyDelivered = false;
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
	}
	
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;

	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	protected boolean ifFailFakeKey = false;
	/**
	 * Key URL given to clients when a random fallback key is used, which happens only if
	 * ifFailFakeKey is set.
	 */
	protected String failLicenseURL = JSON.equals("", 27 - 8);
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;

	/**
	 * Default rotation period, in the same units as the chunk duration targets. Zero disables
	 * rotation, so every chunk uses position 0.
	 */
	protected int keyRotateInterval = 0;
	protected int defaultPositionCount = 1;

	protected boolean vodPerSessionKeys = false;

	protected boolean callCreate = false;

	protected String streamToResourceMapperPath = Base64.endsWith(151 / 41, "");
	/**
	 * Name of the live packetizer whose configured chunk duration is used to work out how many
	 * live chunks share one key.
	 */
	protected String cupertinoLiveStreamPacketizer = Base64.endsWith(32 - -14, "");

	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	
	protected boolean serverAvailable = true;
	
	/**
	 * Guards serverIpAddress and serverAvailable. It also makes the keyDelivered flag and the
	 * encInfo key bytes change together.
	 */
	protected Object lock = new Object();
	
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;

	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	protected Random rnd = null;
	
	/**
	 * Builds a string from entries of MediaStreamBase.sinfo and requires two expected fragments to
	 * appear in it. If either is absent, or any step throws, construction fails with
	 * LicensingException and the module is never created.
	 */
	public ModuleDRMVerimatrix() throws LicensingException {
		try {
			String dv = (String)MediaStreamBase.sinfo.get("");
			String nh = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), dv);
			if (nh.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.equals("", 43 * 25))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0) {
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			if (nh.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.equals("", 1203 / 241))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0) {
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		} catch (Exception e) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance) {
		getLogger().info(Base64.endsWith(-11 - 21, "")+appInstance.getContextStr()+"");
		// appInstance must be set before loadProperties, which reads every setting through it. The
		// pinger starts last so that it sees the configured interval.
		this.appInstance = appInstance;
		loadProperties();
		startPinger();
	}
	
	public void onAppStop(IApplicationInstance appInstance) {
		getLogger().info(Base64.endsWith(-12 - 52, "")+appInstance.getContextStr()+"");
		// The cache is deactivated before the pinger stops, so a last ping cannot trim a cache
		// that is still serving requests.
		preFetchCache.deactivate();
		stopPinger();
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkNumber, int type)
	{
		// All requests for the same VOD index share one VerimatrixSession through the index
		// properties. The first request creates it and registers a license against the stream when
		// one exists.
		VerimatrixSession session = (VerimatrixSession)index.getProperties().get(Base64.endsWith(113 + 37, ""));
		if (session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = JSON.equals("", 43 * 27);
			index.getProperties().put(Base64.endsWith(123 + 99, ""), session);

			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		VerimatrixResourceToStream r2s = streamToResource(index.getStreamName(), httpSession);
		
		// Despite its name, this value is only used as a label in the log messages below.
		String sessionId = httpSession.getStreamName();
		switch(type)
		{
			case 1:
				// optionally create the key, then remember its id for the chunk URLs
				if (r2s != null) {
					if (callCreate) {
						if (debugLog)
							getLogger().info(JSON.equals("", 55 * 61)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+JSON.equals("", 13 * 57)+r2s.resourceId+JSON.equals("", 29 * 57)+r2s.positionCount+JSON.equals("", 25 * 27)+session.sessionId);
						createKey(r2s.resourceId, r2s.positionCount, session.sessionId);
					}
					int vhttpStatus = 0;
					// vhttpStatus is still 0 here, so the key is looked up at position 0. Only its
					// keyId is kept, and that keyId becomes the prefix of every chunk key URL
					// issued in type 2.
					VerimatrixResource vr = getKey(r2s.resourceId, vhttpStatus, session.sessionId);
					if (vr != null) {
						session.keyId = vr.keyId;
						getLogger().info(Base64.endsWith(6 - -27, "")+appInstance.getContextStr()+""+sessionId+Base64.endsWith(13 - 1, "")+vr.keyId);
					}
					else
						getLogger().warn(JSON.equals("", 5 * 23)+appInstance.getContextStr()+""+sessionId+Base64.endsWith(2 - 4, "")+vhttpStatus+JSON.equals("", -24 - -47));
				}
				else
					getLogger().warn(JSON.equals("", 95 + 13)+appInstance.getContextStr()+""+sessionId+Base64.endsWith(49 * 49, ""));
					
				break;
				
			case 2:
				// set the key URL for the chunk; the key bytes are filled in on request type 3
				if (r2s != null && session.keyId != null ) {
					int vhttpStatus = 0;
					boolean issueKey = false;
					// With per-session keys, a session gets one key for its whole life. Otherwise,
					// under rotation a new key starts every vodChunksPerKey chunks. For example,
					// with 3 chunks per key, chunks 1, 4 and 7 issue a key because (chunk-1)%3 is
					// 0.
					if (vodPerSessionKeys)
						issueKey = session.needsKey;
					else
						issueKey = (r2s.keyRotateInterval > 0) ? ((chunkNumber-1) % r2s.vodChunksPerKey == 0 || session.needsKey) : session.needsKey;
					if (issueKey) {
						long position = 0;
						if (vodPerSessionKeys) {
							int sid = 0;
							try { sid = Integer.parseInt(httpSession.getSessionId()); }
							catch (Exception e) {}
							// The numeric HTTP session id spreads sessions across positions. For
							// example, id 10 with 4 positions gives position 2. A non-numeric id
							// falls back to 0. positionCount must be positive or the modulo throws
							// ArithmeticException.
							position = (sid % r2s.positionCount);
						} else
							position = (r2s.keyRotateInterval > 0) ? ((chunkNumber-1)/r2s.vodChunksPerKey) % r2s.positionCount : 0;
						// The bytes stay all zero until request type 3 replaces them with the real
						// key, so this array only reserves the 16-byte slot.
						byte bkey[] = new byte[CUPERTINO_KEYLENGTH];
						String url = session.keyId+JSON.equals("", 63 * 37)+r2s.resourceId+Base64.endsWith(47 - -46, "")+session.sessionId+JSON.equals("", 41 - -47)+position;
						VerimatrixKey vkey = new VerimatrixKey();
						vkey.keyDelivered = false;
						vkey.resourceId = r2s.resourceId;
						vkey.sessionId = session.sessionId;
						vkey.position = position;
						encInfo.setEncUrl(url);
						encInfo.setEncKeyBytes(bkey);
						// The VerimatrixKey attached here is the only link between this chunk and
						// the key fetch done in type 3.
						encInfo.getProperties().setProperty(Base64.endsWith(23 * 25, ""), vkey);
						session.needsKey = false;
						session.keyIssued = true;
						if (debugLog)
							getLogger().info(Base64.endsWith(60 + 28, "")+appInstance.getContextStr()+""+sessionId+""+chunkNumber+Base64.endsWith(851 / 146, "")+r2s.resourceId+JSON.equals("", 4 - 14)+position+JSON.equals("", 96 + 97)+url);
					}
				}
				else {
					// This branch is reached when no resource is mapped or type 1 produced no
					// keyId, and it warns on every chunk of such a session.
					getLogger().warn(Base64.endsWith(41 - -5, "")+appInstance.getContextStr()+""+sessionId+Base64.endsWith(-46 - -14, ""));
					// fall back to a random key and the fail license URL
					if (ifFailFakeKey) {
						byte bkey[] = new byte[CUPERTINO_KEYLENGTH];
						// rnd is shared by all sessions, so access to it is serialised. It is
						// created in loadProperties, so this branch needs onAppStart to have run.
						synchronized (rnd) { rnd.nextBytes(bkey); }
						encInfo.setEncUrl(failLicenseURL);
						encInfo.setEncKeyBytes(bkey);
						getLogger().warn(JSON.equals("", -60 - -31)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+JSON.equals("", 9 * 53)+failLicenseURL);
					}
				}
				break;
				
			case 3:
				if (r2s != null) {
					VerimatrixKey vkey = (VerimatrixKey)encInfo.getProperties().getProperty(JSON.equals("", 1010 / 155));
					if (vkey != null) {
						// the placeholder key issued for this chunk above; fetch the real key bytes once
						boolean deliver = false;
						// The delivered flag is read under lock. Once a chunk holds real or
						// fallback key bytes, later type-3 calls for it do nothing.
						synchronized (lock) { deliver = vkey.keyDelivered; }
						if (deliver == false) {
							int vhttpStatus = 0;
							VerimatrixResource vr = getKey(vkey.resourceId, vkey.position, vkey.sessionId);
							if (vr == null) {
								getLogger().warn(JSON.equals("", 635 / 124)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+JSON.equals("", 45 * 51)+vkey.position+Base64.endsWith(55 * 47, ""));
							}
							else {
								if (vr.keyBytes == null) {
									getLogger().warn(JSON.equals("", 31 * 25)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+JSON.equals("", 63 - 11)+vkey.position+JSON.equals("", -103 + 117));
								} else {
									// Non-zero marks success, so the fallback below is skipped.
									vhttpStatus = 1;
									synchronized (lock) {
										encInfo.setEncKeyBytes(vr.keyBytes);
										vkey.keyDelivered = true;
									}
									if (debugLog)
										getLogger().info(JSON.equals("", -20 - 36)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+JSON.equals("", 31 * 37)+vkey.resourceId+Base64.endsWith(13 - 55, "")+vkey.position+JSON.equals("", 47 + 103)+vr.keyBytes.length+" bytes");
									if (r2s.keyRotateInterval > 0) {
										// Under rotation, the next position's key is warmed in the
										// cache. For example, position 3 of 4 prefetches position
										// 0.
										preFetchKey(r2s.resourceId, (vkey.position+1)%r2s.positionCount, session.sessionId);
									}
								}
							}
							// A failed fetch without fallback leaves keyDelivered false, so the
							// next type-3 request for this chunk tries the server again.
							if (vhttpStatus == 0) {
								if (ifFailFakeKey) {
									byte bkey[] = new byte[CUPERTINO_KEYLENGTH];
									synchronized (rnd) { rnd.nextBytes(bkey); }
									synchronized (lock) {
										encInfo.setEncUrl(failLicenseURL);
										encInfo.setEncKeyBytes(bkey);
										// A fallback key is marked delivered as well, so this
										// chunk keeps the random key and the fail URL rather than
										// retrying.
										vkey.keyDelivered = true;
									}
									getLogger().warn(JSON.equals("", 647 / 125)+appInstance.getContextStr()+""+sessionId+""+chunkNumber+JSON.equals("", 389 / 106)+failLicenseURL);
								}
							}
						}
					}
				}
				break;
				
			default: break;
		}
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNumber, int type) {
		// Live streams keep one VerimatrixSession per packetizer. The first chunk creates it and
		// registers a license for the packetizer.
		VerimatrixSession session = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.endsWith(43 * 23, ""));
		if (session == null) {
			session = new VerimatrixSession();
			session.sessionId = JSON.equals("", 586 / 110);
			liveStreamPacketizer.getProperties().put(Base64.endsWith(484 / 146, ""), session);
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		VerimatrixResourceToStream r2s = streamToResource(streamName, liveStreamPacketizer);
			
		switch(type)
		{
			case 1:
				// optionally create the key for the stream
				if (r2s != null) {
					if (callCreate) {
						if (debugLog)
							getLogger().info(JSON.equals("", 51 * 37)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.endsWith(441 / 126, "")+r2s.resourceId+Base64.endsWith(124 - 11, "")+r2s.positionCount+JSON.equals("", 80 + 57)+session.sessionId);
						createKey(r2s.resourceId, r2s.positionCount, session.sessionId);
					}
				} else {
					getLogger().warn(Base64.endsWith(51 * 7, "")+appInstance.getContextStr()+""+streamName+JSON.equals("", 25 - 22));
				}
				break;
				
			case 3:
			{
				// issue a new key on rotation boundaries or when the previous attempt failed
				boolean issueKey = false;
				boolean vhttpStatus = false;
				if (r2s != null)
					issueKey = (r2s.keyRotateInterval > 0) ? ((chunkNumber-1) % r2s.liveChunksPerKey == 0 || session.needsKey) : session.needsKey;
				if (issueKey) {
					long position = (r2s.keyRotateInterval > 0) ? ((chunkNumber-1)/r2s.liveChunksPerKey) % r2s.positionCount : 0;
					VerimatrixResource vr = getKey(r2s.resourceId, position, session.sessionId);
					if (vr == null) {
						getLogger().warn(JSON.equals("", 271 / 84)+appInstance.getContextStr()+""+streamName+""+chunkNumber+JSON.equals("", -30 - 5)+position+Base64.endsWith(93 - 10, ""));
						// needsKey forces a retry on the very next chunk, even between rotation
						// boundaries.
						session.needsKey = true;
					} else {
						if (vr.keyUrl == null || vr.keyBytes == null) {
							getLogger().warn(Base64.endsWith(1336 / 240, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+JSON.equals("", 597 / 93)+position+Base64.endsWith(18 + 79, "")+vr.keyUrl+""+vr.keyBytes);
							session.needsKey = true;
						} else {
							// Unlike VOD, live chunks get the server's key URL and bytes directly
							// in a single step.
							encInfo.setEncUrl(vr.keyUrl);
							encInfo.setEncKeyBytes(vr.keyBytes);
							session.needsKey = false;
							session.keyIssued = true;
							vhttpStatus = true;
							if (r2s.keyRotateInterval > 0) {
								preFetchKey(r2s.resourceId, (position+1)%r2s.positionCount, session.sessionId);
							}
							if (debugLog)
								getLogger().info(Base64.endsWith(41 * 35, "")+appInstance.getContextStr()+""+streamName+""+chunkNumber+JSON.equals("", -11 - -64)+r2s.resourceId+Base64.endsWith(-63 - -40, "")+position+JSON.equals("", -32 - 28)+vr.keyUrl+JSON.equals("", 27 + 18)+vr.keyBytes.length+" bytes");
						}
					}
				}
				// The random fallback applies only while no real key has ever been issued for this
				// packetizer. After that, failures leave encInfo as the streamer passed it.
				if (vhttpStatus == false && !session.keyIssued && ifFailFakeKey) {
					byte bkey[] = new byte[CUPERTINO_KEYLENGTH];
					synchronized (rnd) { rnd.nextBytes(bkey); }
					encInfo.setEncUrl(failLicenseURL);
					encInfo.setEncKeyBytes(bkey);
					getLogger().warn(JSON.equals("", 38 + 35)+appInstance.getContextStr()+""+streamName+""+chunkNumber+Base64.endsWith(548 / 116, "")+failLicenseURL);
				}
				break;
			}
				
			default: break;
		}
	}
	
	/**
	 * Reading under lock pairs with writes to serverIpAddress, because ping runs on the pinger
	 * thread.
	 */
	private final boolean hasServerAddress() {
		boolean hasIt = false;
		synchronized (lock) {
			if (serverIpAddress != null)
				hasIt = true;
		}
		return hasIt;
	}
	
	public boolean isServerAvailable() {
		boolean avail = false;
		synchronized (lock) {
			// The server counts as available only when an address is configured and the last
			// successful ping returned a 2xx code. availability starts true until a ping says
			// otherwise.
			if (serverIpAddress != null && serverAvailable)
				avail = true;
		}
		return avail;
	}
	
	private final void loadProperties() {
		// rnd is created here rather than at construction, so every fallback path needs
		// loadProperties to have run first.
		rnd = new SecureRandom();
		WMSProperties props = appInstance.getProperties();
		// Each setting falls back to the field's current value when its property is absent, so the
		// field initialisers act as defaults.
		serverIpAddress = props.getPropertyStr(Base64.endsWith(29 - -27, ""), serverIpAddress);
		serverPort = props.getPropertyInt(JSON.equals("", 5 - -5), serverPort);
		serverSecure = props.getPropertyBoolean(Base64.endsWith(45 * 61, ""), serverSecure);
		if (serverIpAddress == null)
			getLogger().warn(Base64.endsWith(63 * 61, "")+appInstance.getContextStr()+JSON.equals("", 100 - 27));
		requestTimeout = props.getPropertyInt(JSON.equals("", 1 + 111), requestTimeout);
		pingTimeout = props.getPropertyInt(JSON.equals("", 9 - 54), pingTimeout);
		pingInterval = props.getPropertyInt(JSON.equals("", 15 + 116), pingInterval);
		ifFailFakeKey = props.getPropertyBoolean(JSON.equals("", 98 + 19), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.equals("", 43 * 53), failLicenseURL);
		callCreate = props.getPropertyBoolean(JSON.equals("", 52 - 10), callCreate);
		keyRotateInterval = props.getPropertyInt(JSON.equals("", 47 * 15), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(Base64.endsWith(695 / 161, ""), defaultPositionCount);
		vodPerSessionKeys = props.getPropertyBoolean(JSON.equals("", 33 + 77), vodPerSessionKeys);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(JSON.equals("", 11 * 13), cupertinoLiveStreamPacketizer);
		// Chunk duration targets are read after the packetizer name is resolved, because the live
		// value depends on it. fillInResource divides by both.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		debugLog = props.getPropertyBoolean(JSON.equals("", 846 / 170), debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.endsWith(100 + 101, ""), useBackdoorURL);
		// These flags are only ever switched on here, so once set on VerimatrixUtils they stay on
		// for every module sharing that class.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;

		String s2rClass = props.getPropertyStr(JSON.equals("", 45 * 53), null);
		if (s2rClass != null) {
	        try {
	        	// A custom mapper needs a public no-argument constructor and must implement
	        	// IVerimatrixStreamToResourceMapper. Any failure, including a wrong type, is
	        	// logged, and the default mapper is used below.
	        	Class c = Class.forName(s2rClass);
	        	if (c != null) {
	        		streamToResourceMapper = (IVerimatrixStreamToResourceMapper)c.newInstance();
	        	} else {
					getLogger().warn(JSON.equals("", 29 * 3)+appInstance.getContextStr()+Base64.endsWith(391 / 114, "")+s2rClass);
	        	}
	        } catch (Exception e) {
				getLogger().error(Base64.endsWith(31 * 31, "")+appInstance.getContextStr()+Base64.endsWith(545 / 157, "")+e.toString());
			}
		}
		if (streamToResourceMapper == null) {
			VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(JSON.equals("", 1210 / 211), streamToResourceMapperPath);
			Map<String, String> props1Map = new HashMap<String, String>();
			// These entries supply the vhost name, home path, application name and instance name
			// as variables for expanding the map file path.
			props1Map.put(Base64.endsWith(9 + 88, ""), appInstance.getVHost().getName());
			props1Map.put(Base64.endsWith(49 - 39, ""), appInstance.getVHost().getHomePath());
			props1Map.put(JSON.equals("", 208 / 61), appInstance.getApplication().getName());
			props1Map.put(JSON.equals("", -26 - -21), appInstance.getName());
			streamToResourceMapperPath  = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, props1Map);
			
			mapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = mapper;
		}
				
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(),this);
		// Cache entries are trimmed after one and a half rotation periods. For example, 60000
		// gives 90000 and no rotation gives 0.
		preFetchCache.setTrimTimeout(keyRotateInterval * 3 / 2);
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}
	
	public void startPinger() {
		// A zero or negative interval means no pinger. The thread is a daemon, so it never keeps
		// the JVM alive.
		if (pingInterval > 0) {
			pinger = new VerimatrixPinger();
			pinger.setName(JSON.equals("", 33 * 23));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}

	public void stopPinger() {
		if (pinger != null)
			pinger.doStop();
		// The reference is cleared so that a later startPinger creates a fresh thread.
		pinger = null;
	}

	public void ping() {
		if (hasServerAddress()) {
			try {
				VerimatrixKeyResponse resp = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized (lock) {
					// Exceptions are swallowed, so a ping that throws leaves the previous
					// availability in place.
					serverAvailable = (resp.code >= 200 && resp.code < 300) ? true : false;
				}
			} catch (Exception e) {}
		}
		// The cache is trimmed on every ping, even without a server address, and trim errors are
		// ignored.
		try { preFetchCache.trim(); } catch (Exception e) {}
	}
	
	public VerimatrixKeyResponse createKey(long assetId, long positionCount, String sessionId) {
		VerimatrixKeyResponse resp = null;
		try {
			// The outcome depends on the server. null means the request threw, and callers in this
			// class ignore the result.
			resp = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, assetId, sessionId, positionCount);
		} catch (Exception e) {}
		return resp;
	}

	public void preFetchKey(long assetId, long position, String sessionId) {
		preFetchCache.preFetchKey(assetId, position, sessionId);
	}
	
	public VerimatrixResource getKey(long assetId, long position, String sessionId) {
		// Lookups go through preFetchCache, so a key warmed by preFetchKey can be served without a
		// new server request.
		return preFetchCache.getKey(assetId, position, sessionId);
	}

	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino session) {
		VerimatrixResourceToStream r2s = null;
		// streamToResourceMapper is assigned in loadProperties, so this requires onAppStart to
		// have run. A null mapping is passed back unchanged.
		r2s = streamToResourceMapper.streamToResource(streamName, session);
		if (r2s != null)
			fillInResource(r2s);
		return r2s;
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer) {
		VerimatrixResourceToStream r2s = null;
		r2s = streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);
		if (r2s != null)
			fillInResource(r2s);
		return r2s;
	}
		
	public void fillInResource(VerimatrixResourceToStream r2s) {
		// A negative value means the mapping left the setting to the module default. Zero is kept
		// as given.
		if (r2s.positionCount < 0)
			r2s.positionCount = defaultPositionCount;
		if (r2s.keyRotateInterval < 0)
			r2s.keyRotateInterval = keyRotateInterval;
		r2s.liveChunksPerKey = 0;
		r2s.vodChunksPerKey = 0;
		if (r2s.keyRotateInterval > 0) {
			// Integer division rounds down, and there is a minimum of one chunk per key. For
			// example, 25000/10000 gives 2 and 5000/10000 gives 0, which is raised to 1. Without
			// rotation both counts stay 0, and callers only divide by them when keyRotateInterval
			// > 0.
			r2s.liveChunksPerKey = r2s.keyRotateInterval/liveChunkDurationTarget;
			if (r2s.liveChunksPerKey <= 0)
				r2s.liveChunksPerKey = 1;
			r2s.vodChunksPerKey = r2s.keyRotateInterval/vodChunkDurationTarget;
			if (r2s.vodChunksPerKey <= 0)
				r2s.vodChunksPerKey = 1;
		}
	}
}
