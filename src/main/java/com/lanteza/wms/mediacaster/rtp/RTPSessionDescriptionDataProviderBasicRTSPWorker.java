/*
 * Runs one client session against a streaming source over a MINA IoSession and turns the server's
 * session description into an SDP string for the provider. doConnect opens the socket and onOpen
 * sends the first request. Each reply then arrives through onMessage, is decoded into responses,
 * and is matched to its request by CSeq in pendingRequests; handleRequestResponse sends the next
 * request in the chain. Tracks are set up one at a time, and buildSdpData runs after the last one.
 * sessionStart sends one more request and, in interleaved mode, maps channel ids to track handlers
 * so binary frames on the same socket reach them. doIdle sends keepalives and close releases ports
 * and ends the session. Protocol state is guarded by the instance lock; the incoming buffer queue
 * has its own lock.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * One instance serves one connection. Most methods must run under the instance monitor because
 * they share CSeq counters, track maps and auth state.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{	
	/**
	 * Minimum size of the reassembly array that decodeMessage allocates. A larger first chunk gets
	 * an array of its own size instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	
	/**
	 * Eleven command names, each produced by a library call. The constructor stores a lowercased
	 * copy of each in knownCommands.
	 */
	public static final String[] RTSP_COMMANDS = 
	{
		JSON.equals("", 96 - 54),
		Base64.endsWith(401 / 113, ""),
		JSON.equals("", 3 - 39),
		JSON.equals("", -62 - -46),
		JSON.equals("", 7 * 17),
		JSON.equals("", 729 / 199),
		Base64.endsWith(682 / 174, ""),
		Base64.endsWith(53 * 61, ""),
		Base64.endsWith(805 / 149, ""),
		JSON.equals("", 107 - 28),
		JSON.equals("", 51 * 57)
	};
	
    private IApplicationInstance applicationInstance = null;
    private String sdpData = null;
    private String bodyText = null;
    
    private String sourceUrl = null;
    private String targetUrl = null;
    private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
    private IoSession ioSession = null;
    private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
    /**
     * Each outgoing request takes this value, is stored in pendingRequests under it, and then the
     * value is incremented. A reply carrying the same CSeq finds its request again.
     */
    private int nextCSeq = 1;
    /**
     * Reassembly state for decodeMessage. The bytes from pendingOffset up to pendingLength have
     * been received but not yet consumed. All three reset once everything is consumed.
     */
    private byte[] pendingBytes = null;
    private int pendingLength = 0;
    private int pendingOffset = 0;
    /**
     * Sorted by CSeq. After a match, handleResponse removes the run of consecutive lower keys, so
     * older requests that never got their own reply are dropped.
     */
    private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
    
    /**
     * Ids of accepted tracks in SDP order. trackIndex points at the next one that still needs its
     * setup request.
     */
    private List<String> trackNames = new ArrayList<String>();
    /**
     * Track objects keyed by id. This includes the entry that collects the session-level lines.
     */
    private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
    private int trackIndex  = 0;
    
    private String sessionId = null;
    /**
     * Copied from the first reply that carries a session id. buildSdpData halves it to get the
     * keepalive interval.
     */
    private int sessionTimeout = 0;
	/**
	 * Keepalive interval used when the server supplies no session timeout. A value of zero or less
	 * disables it in that case.
	 */
	private int validationFrequency = 15000;
	private boolean filterUnknownTracks = false;
	private boolean removeUserInfo = true;
    
    private String bindIpAddress = null;
    private int blockSize = 0;
    /**
     * Base port of every UDP pair acquired for a setup request. close hands each one back to the
     * RTPContext.
     */
    private List<Integer> udpPorts = new ArrayList<Integer>();
    private Set<String> knownCommands = new HashSet<String>();
    private RTPSessionDescriptionDataProviderBasic provider = null;
    /**
     * Stays -1 until buildSdpData arms the keepalive. doIdle only pings while it is positive.
     */
    private long lastPingTime = -1;
    private int pingInterval = 30000;
    private String userInfo = null;
    private boolean useContentBase = true;
    private boolean urlDecodeAuthentication = true;
	private boolean authUseFullUri = false;
	
    /**
     * Tail of an interleaved chunk that did not hold a complete frame or message. It is prepended
     * to the next chunk.
     */
    private RtmpLeftover leftover = null;
    /**
     * Each interleaved setup claims channels 2n and 2n+1 and then increments n, so the third track
     * set up gets channels 4 and 5.
     */
    private int interleaveCounter = 0;
    private RTPSession rtpSession = null;
    /**
     * Maps a channel byte to the handler that receives that channel's payload. sessionStart
     * rebuilds it and close clears it.
     */
    private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();
    /**
     * Payloads collected while decoding under the instance lock. onMessage hands them to their
     * handlers after the lock is released.
     */
    private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
    /**
     * Taken from a header of the successful reply that carries the session description. When
     * useContentBase is set it is the base for setup targets and the target of the request in
     * sessionStart.
     */
    private String contentBase = null;
    private boolean debugEnabled = false;
 
    /**
     * Shared by the first digest challenge and every later AuthInfo.getResponse call, so nonce
     * counts keep rising across the whole session.
     */
    private int authNonceCounter = 1;
    private boolean resendAuthHeader = true;
    /**
     * Set after a 401 when resendAuthHeader is true. From then on, each request built in this
     * class gets a header whose value comes from getResponse.
     */
    private AuthInfo authInfo = null;
    
    private String defaultAudioRtpMap = null;
    private String defaultVideoRtpMap = null;
    
    /**
     * Selects the decode path in onMessage and the transport offered in each setup request. The
     * constructor and applyContext can override the initial value.
     */
    private int rtpTransportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;
	private MediaCaster mediaCaster = null;
	
	private boolean streamVideoTrack = true;
	private boolean streamAudioTrack = true;
	
    /**
     * Keeps the parameters of the last accepted challenge so that later requests can carry fresh
     * credentials without waiting for another 401.
     */
    class AuthInfo
    {
    	String method = null;
    	String uri = null;
    	String credentials = null;
    	String realm = null;
    	String nonce = null;
    	String opaque = null;
    	String qop = null;
    	String nonceCount = null;
    	String clientNonce = null;
    	String presetAuthorization = null;
    	
    	/**
    	 * With presetAuthorization set, that value is returned unchanged. Otherwise the digest is
    	 * recomputed for the given method and target with the next nonce count. The method returns
    	 * the scheme prefix followed by the credential, nonce, opaque and uri fragments, then the
    	 * qop fragments, then the digest.
    	 */
    	public String getResponse(String method, String target)
    	{
    		String prefix = "";
    		String response;
    		if (presetAuthorization != null)
    		{
    			response = presetAuthorization;
    		}
    		else
        	{
    	    	try
    	    	{
    				URI parsedUrl = new URI(target);

			    	// The URI is rebuilt with null user info, so credentials embedded in the
			    	// target never reach the digest uri. If parsing fails, the uri from the
			    	// previous call is kept.
			    	URI uri0 = new URI(parsedUrl.getScheme(), null, parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getFragment());
			    	if(authUseFullUri)
			    	{
			    		uri = uri0.toString();
			    	}
			    	else
			    	{
			    		uri = parsedUrl.getPath();
			    	}
    	    	}
    	    	catch(Exception e){}

	    		// The count comes from the worker-wide counter, so each header sent carries a new
	    		// value.
	    		nonceCount = authNonceCounter+"";
	    		while(nonceCount.length() < 8)
	    			nonceCount = ""+nonceCount;
	    		authNonceCounter++;
	    		
	    		// The method is recorded so the stored state matches the request this digest was
	    		// computed for.
	    		this.method = method;
    	    	String digest = MD5DigestUtils.generateAuth(method, uri, credentials, realm, nonce, opaque, qop, nonceCount, clientNonce);
    	    	
    			String use = prefix + Base64.endsWith(78 + 37, "") + credentials + "";
    			use += JSON.equals("", 1122 / 166) + nonce + "";
    			use += Base64.endsWith(110 / 36, "") + opaque + "";
    			use += Base64.endsWith(49 * 47, "") + uri + "";
    			
    			// The qop, nonce count and client nonce fragments are only added when the server's
    			// challenge included qop.
    			if (qop != null)
    			{
	    			use += Base64.endsWith(1018 / 254, "") + qop + "";
	    			use += JSON.equals("", 47 * 61) + nonceCount;
	    			use += JSON.equals("", -16 - 18) + clientNonce + "";
    			}
    			
    			use += JSON.equals("", 4 - 24) + digest + "";
    			response = Base64.endsWith(869 / 154, "") + use;
        	}  
    		
    		return(response);
    	}
    }
    
    /**
     * Pairs a channel's handler with a flag that makes the first packet on that channel log once.
     */
    class TrackHolder
    {
    	boolean firstPacket = true;
    	IRTPMessageHandler handler = null;
    	public TrackHolder(IRTPMessageHandler handler)
		{
    		this.handler = handler;
		}
    }
    
    /**
     * A slice of a byte array plus the handler it goes to. The data is referenced directly, not
     * copied.
     */
    class PenndingInterleaveMessage
    {
    	byte[] data = null;
    	int offset = 0;
    	int length = 0;
    	IRTPMessageHandler handler = null;
    }
    
    /**
     * One media section of the session description. lines holds its SDP lines in order. transport
     * holds the header from its setup reply, which is parsed the first time a getter needs a value
     * from it.
     */
    class RTSPTrack
    {
    	public String trackId = null;
    	public List<String> lines = new ArrayList<String>();
    	public String transport = null;
    	
    	private boolean transportParsed = false;
    	private int clientPort = 0;
    	private int clientCPort = 0;
    	private long ssrc = 0;
    	private String ssrcString = null;
    	private String destination = null;
    	private String mode = null;
    	private boolean multicast = false;
    	private int ttl = -1;
    	private int transportType = 0;
    	
    	private String url = null;
    	
    	/**
    	 * Splits transport at its separator. Two tests on the first part set transportType to 2 or
    	 * 1; if both match, the second test wins. Each part is then checked for the multicast flag
    	 * and for ssrc, destination, mode and port-pair values. A value parsed here overwrites any
    	 * port or destination copied from the SDP.
    	 */
    	private final void parseTransport()
    	{
    		try
    		{
    			if (transport != null)
    			{
    				String[] parts = transport.split(Base64.endsWith(93 + 118, ""));
    				if (parts.length > 0)
    				{
	    				String parts0 = parts[0].trim();
    					if (parts0.indexOf(Base64.endsWith(43 * 13, "")) >= 0)
    					{
    						transportType = 2;
    					}
    					if (parts0.indexOf(Base64.endsWith(75 - 17, "")) >= 0)
    					{
    						transportType = 1;
    					}
    				}
	    			
    				for(int i=0; i<parts.length; i++)
	    			{
	    				String part = parts[i].trim();
	    				if (part.equalsIgnoreCase(Base64.endsWith(90 + 83, "")))
	    					multicast = true;
	    				else if (part.startsWith(Base64.endsWith(612 / 155, "")))
	    				{
	    					int pos = part.indexOf("");
	    					if (pos < 0)
	    						pos = part.indexOf("");
	    					if (pos >= 0)
	    					{
		    					ssrcString = part.substring(pos+1);
		    					// The value is decoded as hex. If decoding returns null, ssrc
		    					// stays 0 and buildSdpData writes no ssrc line.
		    					byte[] bytes = BufferUtils.decodeHexString(ssrcString);
		    					if (bytes != null)
		    						ssrc = BufferUtils.byteArrayToLong(bytes, 0, bytes.length);
	    					}
	    				}
	    				else if (part.startsWith(JSON.equals("", 41 * 9)))
	    				{
	    					int pos = part.indexOf("");
	    					if (pos < 0)
	    						pos = part.indexOf("");
	    					if (pos >= 0)
	    						destination = part.substring(pos+1);
	    				}
	    				else if (part.startsWith(JSON.equals("", 178 / 53)))
	    				{
	    					int pos = part.indexOf("");
	    					if (pos < 0)
	    						pos = part.indexOf("");
	    					if (pos >= 0)
	    						mode = part.substring(pos+1);
	    				}
	    				else if (part.startsWith(Base64.endsWith(243 / 40, "")))
	    				{
	    					int pos = part.indexOf("");
	    					if (pos < 0)
	    						pos = part.indexOf("");
	    					if (pos >= 0)
	    					{
	    						String sub = part.substring(pos+1);
		    					int pos1 = sub.indexOf("");
		    					if (pos1 >= 0)
		    					{
		    						String sub1 = sub.substring(0, pos1);
		    						String sub2 = sub.substring(pos1+1);
		    						try
		    						{
		    							// Both ports are parsed inside one try block. If the
		    							// second value is not a number, clientPort already holds
		    							// the new first value while clientCPort keeps its old one.
		    							clientPort = Integer.parseInt(sub1);
		    							clientCPort = Integer.parseInt(sub2);
		    						}
		    						catch(Exception e){}
		    					}
	    					}
	    				}
	    				else if (part.startsWith(JSON.equals("", -27 - 10)))
	    				{
	    					// With transportType 2 this port form is ignored and only a warning is
	    					// logged, so the ports from the SDP stay in place.
	    					if (transportType == 2)
    						{
	    						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.endsWith(962 / 179, "")+transport);
    						}
	    					else
	    					{
		    					int pos = part.indexOf("");
		    					if (pos < 0)
		    						pos = part.indexOf("");
		    					if (pos >= 0)
		    					{
		    						String sub = part.substring(pos+1);
			    					int pos1 = sub.indexOf("");
			    					if (pos1 >= 0)
			    					{
			    						String sub1 = sub.substring(0, pos1);
			    						String sub2 = sub.substring(pos1+1);
			    						try
			    						{
			    							clientPort = Integer.parseInt(sub1);
			    							clientCPort = Integer.parseInt(sub2);
			    						}
			    						catch(Exception e){}
			    					}
		    					}
	    					}
	    				}
	    			}
				}
    		}
	    	catch(Exception e)
	    	{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.equals("", 1 - 50) + e.toString());
	    	}
	    	
	    	// Set after the try block, so even a parse that threw is never attempted again. The
	    	// getters then return whatever was filled in before the failure.
	    	transportParsed = true;
    	}
    	
    	/**
    	 * Does not trigger parsing, so it returns null until another getter has parsed the
    	 * transport.
    	 */
    	public String getSSRCStr()
    	{
    		return(ssrcString);
    	}
    	
    	public long getSSRC()
    	{
    		if (!transportParsed)
    			parseTransport();
    		return(ssrc);
    	}
    	
    	public int getClientPort()
    	{
    		if (!transportParsed)
    			parseTransport();
    		return(clientPort);
    	}
    	
    	public int getClientCPort()
    	{
    		if (!transportParsed)
    			parseTransport();
    		return(clientCPort);
    	}

    	
    	public String getDestination()
    	{
    		if (!transportParsed)
    			parseTransport();
    		return(destination);
    	}
    	
    	public String getMode()
    	{
    		if (!transportParsed)
    			parseTransport();
    		return(mode);
    	}

    	
    	public boolean isMulticast()
    	{
    		if (!transportParsed)
    			parseTransport();
    		return(multicast);
    	}
    	
    	/**
    	 * The TTL comes only from the SDP, never from the transport, which is why this getter
    	 * skips parsing.
    	 */
    	public int getTTL()
    	{
    		return(ttl);
    	}
    }
    
    /**
     * Guards only queuedBuffers and messageInProgress. Decoding itself runs under the instance
     * lock, so both locks are never held together.
     */
    private Object bufferLock = new Object();
    private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();
    private boolean messageInProgress = false;
	
	/**
	 * Maps each setup target URL to its track id, so per-track URLs that appear in a later reply
	 * header can be mapped back to tracks.
	 */
	private Map<String, String> trackIdsByUrl = new HashMap<String, String>();
	
    /**
     * Settings are applied in a fixed order. First come the media caster properties through a
     * fresh context, then the caster's own transport mode, then an optional boolean property.
     * workerContext is applied last, so its values are set after all the others.
     */
    public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance applicationInstance, RTPSessionDescriptionDataProviderBasicRTSPContext workerContext)
    {
    	this.provider = provider;
        this.applicationInstance = applicationInstance;
        this.mediaCaster = provider.getMediaCaster();
        
        connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
   
    	handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
        
    	WMSProperties mcprops = applicationInstance.getMediaCasterProperties();
        if (mcprops != null)
        {
        	RTPSessionDescriptionDataProviderBasicRTSPContext workerContext0 = new RTPSessionDescriptionDataProviderBasicRTSPContext();
        	workerContext0.loadSettings(mcprops);
        	applyContext(workerContext0);
        	
        	if (mediaCaster instanceof RTPMediaCaster)
        	{
        		this.rtpTransportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
        	}
        	
			// When this property is present, its boolean value forces interleaved or UDP
			// transport, replacing the mode taken from the caster.
			if (mcprops.containsKey(Base64.endsWith(47 * 43, "")))
			{
				if (mcprops.getPropertyBoolean(Base64.endsWith(49 * 31, ""), false))
					this.rtpTransportMode = RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE;
				else
					this.rtpTransportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;
			}
        }
        
    	applyContext(workerContext);
        
        // This can only switch debug output on; it never clears a value that debugRTSPSession set.
        if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
        {
        	debugEnabled = true;
        }

        for(int i=0; i<RTSP_COMMANDS.length; i++)
        {
        	knownCommands.add(RTSP_COMMANDS[i].toLowerCase());
        }
    }

	/**
	 * A null context leaves every field unchanged. Each setting receives its current field value
	 * as the argument to get.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext ctx)
    {
		if (ctx == null)
			return;
		
		this.rtpTransportMode = ctx.rtpRequestTransportMode.get(this.rtpTransportMode);
		this.validationFrequency = ctx.rtspValidationFrequency.get(this.validationFrequency);
		this.bindIpAddress = ctx.rtspBindIpAddress.get(this.bindIpAddress);
		this.blockSize = ctx.rtspBlockSize.get(this.blockSize);
		
		this.useContentBase = ctx.rtspUseContentBase.get(this.useContentBase);
		this.filterUnknownTracks = ctx.rtspFilterUnknownTracks.get(this.filterUnknownTracks);
		this.debugEnabled = ctx.debugRTSPSession.get(this.debugEnabled);
		this.urlDecodeAuthentication = ctx.rtspURLDecodeAuthentication.get(this.urlDecodeAuthentication);
		this.removeUserInfo = ctx.rtspRemoveUserInfo.get(this.removeUserInfo);
	    this.authUseFullUri = ctx.rtspAuthenticationUseFullURI.get(this.authUseFullUri);
	    this.resendAuthHeader = ctx.rtspResendAuthenticationHeader.get(this.resendAuthHeader);
	    
	    this.streamVideoTrack = ctx.rtspStreamVideoTrack.get(this.streamVideoTrack);
	    this.streamAudioTrack = ctx.rtspStreamAudioTrack.get(this.streamAudioTrack);
	    
	    this.defaultAudioRtpMap = ctx.rtspDefaultAudioRTPMap.get(this.defaultAudioRtpMap);
	    this.defaultVideoRtpMap = ctx.rtspDefaultVideoRTPMap.get(this.defaultVideoRtpMap);
    }
    
    /**
     * Writes at debug level when the logger allows it and at info level otherwise. Messages gated
     * by debugEnabled therefore still appear when only the context flag is set.
     */
    public void logDebug(String message)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if(logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}
    
    public void logDebug(WMSLogger logger, String message)
	{
		if(logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}
    
    // ioSession must not be null
    public synchronized void sendPing()
    {
        try
        {
        	// Builds the keepalive request against targetUrl. It adds the stored auth header and
        	// session id when they exist.
        	RTPSessionDescriptionDataProviderBasicRTSPRequest pingReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
        	pingReq.setCommand(JSON.equals("", -59 - -1));
        	pingReq.setTarget(targetUrl);
        	pingReq.setCSeq(nextCSeq);
        	if (authInfo != null)
        	{
        		pingReq.addHeader(JSON.equals("", 46 - -31), authInfo.getResponse(pingReq.getCommand(), pingReq.getTarget()));
        	}
        	if (sessionId != null)
        		pingReq.addHeader(JSON.equals("", -36 - 5), sessionId);
        	// The request is registered under its CSeq so the reply can be matched and lower
        	// pending entries cleared.
        	pendingRequests.put(new Integer(nextCSeq), pingReq);
        	nextCSeq++;
        	
        	// Every outgoing request passes through rtspMessageHook before it is serialized, so
        	// the provider sees it or can adjust it first.
        	provider.rtspMessageHook(pingReq);
        	
            byte bytes[] = pingReq.getMessage();
            if (debugEnabled)
            	logDebug(Base64.endsWith(37 * 63, "")+pingReq.getCommand());
            ioSession.write(ByteBuffer.wrap(bytes));

        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.equals("", 63 - -14)+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends the first request of the chain. authInfo is cleared first so credentials from a
     * previous connection are not resent. The request is flagged as initial, and that flag is what
     * lets its reply trigger the next step. addSession runs even if building or writing the
     * request threw.
     */
    public void onOpen(IoSession session)
    {
        try
        {
        	synchronized (this)
        	{
        		authInfo = null;
	        	RTPSessionDescriptionDataProviderBasicRTSPRequest optionReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	        	optionReq.setCommand(Base64.endsWith(-53 - -61, ""));
	        	optionReq.setTarget(targetUrl);
	        	optionReq.setCSeq(nextCSeq);
	        	optionReq.setInitialReq(true);
	        	pendingRequests.put(new Integer(nextCSeq), optionReq);
	        	nextCSeq++;
	        	
	        	provider.rtspMessageHook(optionReq);
	        	
	            byte bytes[] = optionReq.getMessage();
	            
	            if (debugEnabled)
	            	logDebug(JSON.equals("", 39 * 29)+optionReq.getCommand()+""+targetUrl+"\n"+optionReq.toString());
	            
	            session.write(ByteBuffer.wrap(bytes));
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.equals("", 77 + 90)+e.toString());
            e.printStackTrace();
        }
        RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
    }

    /**
     * Clearing ioSession stops doIdle from pinging and stops close from writing on a dead session.
     */
    public void onClose(IoSession session)
    {
    	synchronized(this)
    	{
	            ioSession = null;
    	}
        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.equals("", -28 - 34));
        RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
    }

    /**
     * Buffers are queued under bufferLock so that only one thread decodes at a time, in arrival
     * order. A thread that finds messageInProgress set only enqueues its buffer. The thread
     * already draining will pick it up before it clears the flag.
     */
    public void onMessage(IoSession session, ByteBuffer buffer)
    {
    	synchronized(bufferLock)
    	{
    		queuedBuffers.add(buffer);
    		// another call is already draining the queue
    		if (messageInProgress)
    			return;
    		// The oldest queued buffer is taken, which may not be the buffer this call received.
    		buffer = queuedBuffers.remove(0);
    		messageInProgress = true;
    	}
    	while(true)
    	{
	        if (rtpTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
	        {
		    	synchronized (this)
		    	{
		    		decodeMessageInterleaved(session, buffer);
		    	}
		    	// Handlers run outside the instance lock. pendingInterleaved is read and cleared
		    	// only by the single draining thread.
		    	for(PenndingInterleaveMessage penndingIavtb : pendingInterleaved)
		    	{
		    		penndingIavtb.handler.handleMessage(null, penndingIavtb.data, penndingIavtb.offset, penndingIavtb.length);
		    	}
		    	pendingInterleaved.clear();
	        }
	        else
	        	synchronized (this)
	        	{
	        		decodeMessage(session, buffer);
	        	}
	        
	    	// Checking for an empty queue and clearing the flag under the same lock means no
	    	// buffer can be enqueued after the check and then left unprocessed.
	    	synchronized(bufferLock)
	    	{
	    		if (queuedBuffers.size() == 0)
	    		{
	        		messageInProgress = false;
	        		break;
	    		}
	    		else
	    		{
	    			buffer = queuedBuffers.remove(0);
	    		}
			}
    	}
    }

    /**
     * Splits one chunk into interleaved frames and text messages. A frame is a 0x24 marker, a
     * channel byte, a two-byte big-endian length and then the payload. For example, 24 01 00 0C
     * carries 12 payload bytes on channel 1 and needs 16 bytes in total. Anything else goes
     * through quickParseHeader and parseResponses. An incomplete frame or message at the end is
     * kept in leftover.
     */
    public void decodeMessageInterleaved(IoSession session, ByteBuffer buffer)
    {
    	// Reads from the start of the backing array up to the limit, without regard to the
    	// buffer's position.
    	byte useBuffer[] = buffer.array();
    	int useBufferLen = buffer.limit();
       	int useBufferPos = 0;
       	
    	if(leftover != null)
    	{
    		RtmpLeftover previous = leftover;
    		leftover = null;
    		// The saved tail goes first, so a frame split across two chunks is rebuilt in order.
    		byte joined[] = new byte[useBufferLen + previous.len];
    		System.arraycopy(previous.buffer, previous.offset, joined, 0, previous.len);
    		System.arraycopy(useBuffer, 0, joined, previous.len, useBufferLen);
    		useBuffer = joined;
    		useBufferLen = useBuffer.length;
    	}
    	
        while (true)
        {
        	if (useBuffer[useBufferPos] == 0x24)
        	{
        		if (useBufferLen - useBufferPos < 4)	// Full header not received;
        			break;
        		int msgLength = (((useBuffer[useBufferPos + 2] & 0xFF) << 8) + (useBuffer[useBufferPos + 3] & 0xFF));
        		if (useBufferLen - useBufferPos < (msgLength + 4))	// Full message not received;
        			break;
        		
        		int channelId = (useBuffer[useBufferPos + 1] & 0xFF);
        		// Frames on a channel with no mapped handler are skipped: the position still
        		// advances past them.
        		TrackHolder holder = interleavedTracks.get(new Integer(channelId));
        		if (holder != null)
        		{
        			PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
        			// The payload is referenced in place. The handlers run in onMessage before the
        			// next chunk is decoded.
        			pim.data = useBuffer;
        			pim.offset = useBufferPos + 4;
        			pim.length = msgLength;
        			pim.handler = holder.handler;
        			
        			pendingInterleaved.add(pim);
        			
        			if(holder.firstPacket)
        			{
    					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.endsWith(85 + 120, "") + channelId);
        				holder.firstPacket = false;
        			}
        		}
        		useBufferPos += msgLength + 4;
        	}
        	else
        	{
	        	// Returns the header and body lengths. Null means the header itself is incomplete,
	        	// so decoding stops until more data arrives.
	        	int msgLens[] = RTSPRequestMessage.quickParseHeader(useBuffer, useBufferPos, useBufferLen - useBufferPos);
	        	if (msgLens == null)
	        		break;
	        	if (useBufferLen - useBufferPos < (msgLens[0] + msgLens[1]))	// Full message not received;
	        		break;
	        	
	        	parseResponses(session, useBuffer, useBufferPos, msgLens[0]+msgLens[1]);
	        	useBufferPos += msgLens[0]+msgLens[1];
        	}
        	if (useBufferPos >= useBufferLen)
        		break;
        }

        // The unconsumed bytes are copied because the source array is not kept beyond this call.
        if (useBufferPos < useBufferLen)
        {
        	byte leftbytes[] = new byte[useBufferLen-useBufferPos];
        	System.arraycopy(useBuffer, useBufferPos, leftbytes, 0, useBufferLen-useBufferPos);
        	RtmpLeftover newLeftover = new RtmpLeftover();
        	newLeftover.buffer = leftbytes;
        	newLeftover.offset = 0;
        	newLeftover.len = leftbytes.length;
        	leftover = newLeftover;
        }
    }
    
    /**
     * Decoding path for UDP mode. The buffer's remaining bytes are appended to pendingBytes, and
     * the array grows to exactly the size needed. For example, 1500 pending bytes plus 800 new
     * ones in a 2048 array gives a new 2300-byte array. After parsing, pendingOffset advances by
     * the bytes consumed, and everything is reset once offset and length meet.
     */
    public synchronized void decodeMessage(IoSession session, ByteBuffer buffer)
    {
    	try
    	{
	    	if (buffer == null)
	    	{
	    		return;
	    	}
	    	
	    	int len = buffer.remaining();
	    	if (pendingBytes == null)
	    	{
	    		pendingOffset = 0;
	    		pendingLength = 0;
	    		pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, len)];
	    	}
	    		
	    	if (pendingLength + len > pendingBytes.length)
	    	{
	    		byte newBytes[] = new byte[pendingLength + len];
	    		System.arraycopy(pendingBytes, 0, newBytes, 0, pendingLength);
	    		pendingBytes = newBytes;
	    	}
	    	
	    	buffer.get(pendingBytes, pendingLength, len);
	    	pendingLength += len;
	    	
	    	int msgBytesLen = parseResponses(session, pendingBytes, pendingOffset, pendingLength-pendingOffset);
	    	pendingOffset += msgBytesLen;
	    	
	    	if (pendingOffset == pendingLength)
	    	{
				pendingOffset = 0;
				pendingLength = 0;
				pendingBytes = null;
			}
    	}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(17 * 37, "")+e.toString());
    	}
    }
    
    /**
     * Parsing and handling are separate passes. The loop parses complete responses while
     * getResponseLength reports one that fits, stopping on 0 or on a length larger than the bytes
     * left. Only then is each parsed response handled. The method returns the bytes consumed, so a
     * failure while handling does not change how far the caller advances.
     */
    private final int parseResponses(IoSession session, byte bytes[], int offset, int leng)
    {
    	int totalLen = 0;
    	int responseLen = 0;
    	
    	List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
    	
    	try
    	{
	    	while(true)
	    	{
				responseLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(bytes, offset, leng);
				if (responseLen == 0)
				{
					break;
				}
				else if(responseLen > leng)
				{
					break;
				}
	        	
	    		RTPSessionDescriptionDataProviderBasicRTSPResponse rtspResp = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
	    		// Log lines for this response are tagged with the content base once it is known,
	    		// and with a fixed label before that.
	    		rtspResp.setLoggingContext(contentBase == null ? Base64.endsWith(710 / 115, "") : contentBase);
	    		rtspResp.parseMessage(bytes, offset, responseLen);
	    		responses.add(rtspResp);
		    	offset += responseLen;
		        leng -= responseLen;
		    	totalLen += responseLen;
		        if (leng == 0)
		        	break;
	    	}
    	}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(-3 - -41, "")+e.toString());
    	}
    	
    	try
    	{
    		for(RTPSessionDescriptionDataProviderBasicRTSPResponse rtspResp : responses)
    		{
		    	handleResponse(session, rtspResp);
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.equals("", 61 * 55)+e.toString());
    	}
    	
    	return(totalLen);  	
    }
    
    /**
     * A response with no valid CSeq is dropped. A message whose protocol field matches the tested
     * value is answered at once with a message echoing its CSeq; it is not looked up in
     * pendingRequests. Anything else is matched to its request by CSeq.
     */
    private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse rtspResp)
    {
    	try
    	{
			int cseq = rtspResp.getCSeq();
			if (cseq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(-3 - 56, ""));
				return;
			}
			
			String protocol = rtspResp.getProtocol();
			final WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
	    	if (debugEnabled)
	    		logDebug(logger, JSON.equals("", 57 * 13)+rtspResp.toString());
			if (protocol.equalsIgnoreCase(JSON.equals("", 47 - 30)))
	    	{
	    		// The first message that carries a session id also fixes sessionTimeout.
	    		if (sessionId == null)
	    		{
	    			String testSessionId = rtspResp.getSessionId();
	    			if (testSessionId != null)
	    			{
	    				sessionId = testSessionId;
	    				sessionTimeout = rtspResp.getSessionTimeout();
	    			}
	    		}
	    		
	    		RTPSessionDescriptionDataProviderBasicRTSPRequest optionReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	    		optionReq.setCommand(rtspResp.getResponse());
	    		optionReq.setTarget(JSON.equals("", 41 * 3));
	    		optionReq.setProtocol(Base64.endsWith(42 - 32, ""));
	        	if (sessionId != null)
	        		optionReq.addHeader(Base64.endsWith(989 / 171, ""), sessionId);
	        	if (authInfo != null)
	        	{
	        		optionReq.addHeader(JSON.equals("", 32 - 7), authInfo.getResponse(optionReq.getCommand(), optionReq.getTarget()));
	        	}
	    		optionReq.setCSeq(rtspResp.getCSeq());
	    		
	        	provider.rtspMessageHook(optionReq);
	    		
	    		if (debugEnabled)
	    			logDebug(logger, JSON.equals("", 88 + 111)+optionReq.getCommand()+" "+optionReq.getTarget()+" "+optionReq.getProtocol()+Base64.endsWith(812 / 177, "")+rtspResp.getCSeq()+Base64.endsWith(117 + 65, "")+sessionId);
	    		session.write(ByteBuffer.wrap(optionReq.getMessage()));
	    	}
	    	else
	    	{
	        	// After a match, every consecutive lower CSeq is removed. With 3, 4 and 5 pending,
	        	// a reply to 5 removes 4 and 3, while 5 stays but is marked handled. If 2 were
	        	// missing, an entry for 1 would survive.
	        	RTPSessionDescriptionDataProviderBasicRTSPRequest rtspReq = pendingRequests.get(new Integer(cseq));
	        	if (rtspReq != null)
	        	{
	        		handleRequestResponse(session, rtspReq, rtspResp);
	        		cseq--;
	        		while(pendingRequests.remove(new Integer(cseq)) != null)
	        			cseq--;
	        	}
	        	else
	        	{
	        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.equals("", 49 * 43) + cseq);
	        	}
	    	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(954 / 222, "")+e.toString());
    	}
    }
    
    /**
     * Takes the next step of the chain based on which request this reply answers. A request
     * already marked handled is ignored, so a duplicate reply cannot send the next request twice.
     */
    private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest rtspReq, RTPSessionDescriptionDataProviderBasicRTSPResponse rtspResp)
    {
    	try
    	{
    		if (debugEnabled)
   				logDebug(JSON.equals("", 98 + 69)+rtspReq.getCommand()+JSON.equals("", 115 + 33)+rtspResp.getHeader(JSON.equals("", 126 - 115))+JSON.equals("", 15 - 45)+rtspResp.getStatus()+Base64.endsWith(5 + 2, "")+rtspReq.isHandled());
    		
    		if (rtspReq.isHandled())
    		{
    			return;
    		}
    		
    		int httpStatus = rtspResp.getStatus();
    		
    		if (sessionId == null)
    		{
    			String testSessionId = rtspResp.getSessionId();
    			if (testSessionId != null)
    			{
    				sessionId = testSessionId;
    				sessionTimeout = rtspResp.getSessionTimeout();
    			}
    		}
    		RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();
    		// On 401, credentials from the URL are used once. The retry is flagged as an auth
    		// response, so a second 401 to it only logs a warning and does not retry again.
    		if (httpStatus == 401)
    		{
    			if (rtspReq.isAuthResponse())
    			{
    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.endsWith(69 + 67, "")+httpStatus+Base64.endsWith(23 - -12, ""));
    			}
    			else if (userInfo != null)
    			{
	    			// Splits userInfo into username and password. With no separator found, the
	    			// whole string is the username and the password is empty.
	    			int pos = userInfo.indexOf("");
	    			String username = userInfo;
	    			String password = "";
	    			if (pos >= 0)
    				{
	    				password = userInfo.substring(pos+1);
	    				username = userInfo.substring(0, pos);
    				}
	    			
	    			// Both parts are URL-decoded when urlDecodeAuthentication is set. A part that
	    			// fails to decode is kept as it was.
	    			if (urlDecodeAuthentication)
	    			{
		    			if (password != null)
		    			{
		    				try
		    				{
		    					password = URLDecoder.decode(password, Base64.endsWith(126 - 44, ""));
		    				}
		    				catch(Exception e){}
		    			}
		    			if (username != null)
		    			{
		    				try
		    				{
		    					username = URLDecoder.decode(username, JSON.equals("", 1551 / 238));
		    				}
		    				catch(Exception e){}
		    			}
	    			}
	    			
	    			String wwwAuthenticateDigest = null;
	    			String wwwAuthenticateBasic = null;
	    			
	    			String lastWWWAuth = null;
	    			
	    			// Every challenge header is scanned. A later line of the same scheme replaces
	    			// an earlier one, and lastWWWAuth keeps the final line for the warning below.
	    			for(String authLine : rtspResp.getHeaderList(Base64.endsWith(26 + 93, "")))
	    			{
	    				if ((authLine.toLowerCase()).startsWith(Base64.endsWith(1697 / 246, "")))
	    					wwwAuthenticateDigest = authLine;
	    				else if ((authLine.toLowerCase()).startsWith(JSON.equals("", 829 / 122)))
	    					wwwAuthenticateBasic = authLine;
	    				lastWWWAuth = authLine;
	    			}
	    			
	    			// A digest challenge takes precedence over a basic one when the server sends
	    			// both.
	    			if (wwwAuthenticateDigest != null)
	    			{
	    				// The scheme prefix is removed and the rest is parsed into a map of
	    				// challenge parameters.
	    				String authResponse = wwwAuthenticateDigest.substring(JSON.equals("", 8 - 5).length());
	    				
	    				Map authParts = AuthenticationUtils.parseAuthenticationValues(authResponse);
	    				
	    				String nonceCount = null;
	    				String clientNonce = null;
	    				String uri = null;
	    				
	    		    	try
	    		    	{
							// The uri is computed the same way AuthInfo.getResponse computes it. A
							// uri parameter in the challenge then replaces it.
							URI parsedUrl = new URI(targetUrl);
	
					    	URI uri0 = new URI(parsedUrl.getScheme(), null, parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getFragment());
					    	if(authUseFullUri)
					    	{
					    		uri = uri0.toString();
					    	}
					    	else
					    	{
					    		uri = parsedUrl.getPath();
					    	}
	    		    	}
	    		    	catch(Exception e){}
	    				
	    				String method = rtspReq.getCommand();
	    	    		String nonce = (String)authParts.get(Base64.endsWith(63 + 79, ""));
	    	    		String opaque = (String)authParts.get(Base64.endsWith(1074 / 205, ""));
	    	    		String qop = (String)authParts.get(Base64.endsWith(104 + 56, ""));
	    	    		
	    	    		if (authParts.containsKey(JSON.equals("", 26 - 17)))
	    	    			uri = (String)authParts.get(JSON.equals("", 52 - 46));
	    	    		
	    	    		if (qop != null)
	    	    		{
	    	    			// The client nonce is four random bytes from a generator seeded with
	    	    			// the current time, which gives eight hex characters.
	    	    			byte cn[] = new byte[4];
	    					(new Random(System.currentTimeMillis())).nextBytes(cn);
	    					clientNonce = BufferUtils.encodeHexString(cn);
	    					
		    	    		nonceCount = authNonceCounter+"";
		    	    		while(nonceCount.length() < 8)
		    	    			nonceCount = ""+nonceCount;
		    	    		authNonceCounter++;
	    	    		}
	    	    		
	    				// Storing authInfo makes every later request carry a recomputed header,
	    				// not only this retry.
	    				if (resendAuthHeader)
	    				{
		    	    		authInfo = new AuthInfo();
		    	    		authInfo.method = method;
		    	    		authInfo.uri = uri;
		    	    		authInfo.credentials = username;
		    	    		authInfo.realm = password;
		    	    		authInfo.nonce = nonce;
		    	    		authInfo.opaque = opaque;
		    	    		authInfo.qop = qop;
		    	    		authInfo.nonceCount = nonceCount;
		    	    		authInfo.clientNonce = clientNonce;
	    				}
	    	    		
	    	    		String digest = MD5DigestUtils.generateAuth(method, uri, username, password, nonce, opaque, qop, nonceCount, clientNonce);
	
	    	    		String use = "" + Base64.endsWith(13 - -36, "") + username + "";
	    				use += JSON.equals("", 49 * 47) + nonce + "";
	    				use += Base64.endsWith(49 - -61, "") + opaque + "";
	    				use += JSON.equals("", 372 / 110) + uri + "";
	    				
	    				if (qop != null)
	    				{
	    					use += Base64.endsWith(57 * 9, "") + qop + "";
	    					use += Base64.endsWith(23 - -43, "") + nonceCount;
	    					use += Base64.endsWith(16 - -21, "") + clientNonce + "";
	    				}
	    				
	    				use += JSON.equals("", 21 * 49) + digest + "";
	    				
	    				// The clone keeps the original command and target but takes a new CSeq.
	    				// The original entry stays pending until the clone's reply removes lower
	    				// keys.
	    				RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = rtspReq.clone();
	    				authReq.setCSeq(nextCSeq);
	    	    		authReq.addHeader(JSON.equals("", 24 - 47), Base64.endsWith(750 / 237, "") + use);
	    	    		authReq.setAuthResponse(true);
	    	    		pendingRequests.put(new Integer(nextCSeq), authReq);
	    	    		nextCSeq++;
	    	    		
	    	        	provider.rtspMessageHook(authReq);

			    		if (debugEnabled)
			    			logDebug(JSON.equals("", 41 * 53)+authReq.getCommand()+"\n"+authReq.toString());
	    	    		session.write(ByteBuffer.wrap(authReq.getMessage()));
	    			}
	    			else if (wwwAuthenticateBasic != null)
	    			{
	    				String authResponse = wwwAuthenticateBasic.substring(JSON.equals("", 32 - -3).length());
	    				
	    				AuthenticationUtils.parseAuthenticationValues(authResponse);
	    				
	    	    		// The basic credential encodes userInfo as it appeared in the URL, so the
	    	    		// URL decoding above does not apply to it.
	    	    		String encoded = "" + " " + Base64.encodeBytes(userInfo.getBytes());
	    	    		
	    	    		if (resendAuthHeader)
	    	    		{
		    				authInfo = new AuthInfo();
		    				authInfo.presetAuthorization = JSON.equals("", 635 / 97) + encoded;
	    	    		}

	    				RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = rtspReq.clone();
	    				authReq.setCSeq(nextCSeq);
	    	    		authReq.addHeader(JSON.equals("", 448 / 77), Base64.endsWith(710 / 125, "") + encoded);
	    	    		authReq.setAuthResponse(true);
	    	    		pendingRequests.put(new Integer(nextCSeq), authReq);
	    	    		nextCSeq++;
	    	    		
	    	        	provider.rtspMessageHook(authReq);

			    		if (debugEnabled)
			    			logDebug(Base64.endsWith(17 * 17, "")+authReq.getCommand()+"\n"+authReq.toString());
	    	    		session.write(ByteBuffer.wrap(authReq.getMessage()));

	    			}
	    			else
	    			{
	    				// No challenge of either scheme was found, so the request is not retried.
	    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.equals("", 76 + 3)+httpStatus+Base64.endsWith(63 * 47, "")+lastWWWAuth);
	    			}
	    		}
    			else
    			{
    				// Without credentials in the URL the 401 is only logged, and the chain stops
    				// here.
    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.equals("", 63 + 31)+httpStatus+Base64.endsWith(663 / 105, ""));
    			}
    		}
    		else if (rtspReq.getCommand().equals(JSON.equals("", -41 - 50)))
        	{
    			// Only the reply to the initial request sends the follow-up request. Replies to
    			// other requests of this command need no action here.
    			if (rtspReq.isInitialReq())
    			{
		    		RTPSessionDescriptionDataProviderBasicRTSPRequest optionReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		    		optionReq.setCommand(JSON.equals("", 55 * 29));
		    		optionReq.setTarget(targetUrl);
		    		// The follow-up carries an extra header with an empty value.
		    		optionReq.addHeader(Base64.endsWith(63 * 5, ""), "");
		    		optionReq.setCSeq(nextCSeq);
		    		if (authInfo != null)
		        	{
		        		optionReq.addHeader(JSON.equals("", 7 - 8), authInfo.getResponse(optionReq.getCommand(), optionReq.getTarget()));
		        	}
		        	pendingRequests.put(new Integer(nextCSeq), optionReq);
		        	nextCSeq++;
		        	
		        	provider.rtspMessageHook(optionReq);
		        	
		    		if (debugEnabled)
		    			logDebug(JSON.equals("", 23 + 26)+optionReq.getCommand()+"\n"+optionReq.toString());
		            session.write(ByteBuffer.wrap(optionReq.getMessage()));
    			}
        	}
    		else if (rtspReq.getCommand().equals(Base64.endsWith(404 / 126, "")))
    		{
    			// Any status other than 200 stops the chain with a warning, and no tracks are set
    			// up.
    			if (httpStatus != 200)
    			{
    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.equals("", 101 + 86)+httpStatus);
    			}
    			else
    			{
    				// The content base is only replaced when this reply carries the header, so a
    				// value from an earlier reply survives.
    				String _contentBase = rtspResp.getHeader(JSON.equals("", 37 * 7));
    				if (_contentBase != null)
    				{
    					contentBase = _contentBase;
    				}
    				
    				bodyText = rtspResp.getBodyAsString();
    				if (bodyText != null)
    				{
	    				final WMSLogger logger2 = WMSLoggerFactory.getLogger(null);
    					if (debugEnabled)
    						logDebug(logger2, bodyText);
    					
    		    		// Track state is cleared so that a repeated reply rebuilds the list from
    		    		// scratch.
    		    		trackNames.clear();
    		    		tracks.clear();
    		    		// session level lines are collected under this entry until the first media line
    		    		RTSPTrack track = new RTSPTrack();
    		    		track.trackId = Base64.endsWith(1099 / 174, "");
    		    		tracks.put(track.trackId, track);
    					
    					// After the replacement, any remaining carriage return becomes a newline,
    					// so the split yields one entry per line. Empty entries can appear and are
    					// kept as empty lines.
    					bodyText = bodyText.replace(JSON.equals("", 125 - 106), "\n");
    					bodyText = bodyText.replace("\r", "\n");

    					String[] lines = bodyText.split("\n");
    					// inTrack stays false until the first media line. Multicast destination
    					// and TTL seen before that act as defaults for every track.
    					boolean inTrack = false;
    					String multicastDest = null;
    					int multicastTTL = -1;
    					boolean multicastValid = false;
    					String mediaType = "";
    					
    	    			for(int i=0; i<lines.length; i++)
    	    			{
    	    				String line = lines[i].trim();
    	    				// A media line starts a new track, which inherits the session-level
    	    				// multicast defaults. The first token gives mediaType and the second
    	    				// gives the port, with the control port one above it. For example, a
    	    				// port of 5000 gives 5000 and 5001. A port of 0 or a non-numeric port
    	    				// leaves both at 0.
    	    				if (line.startsWith(Base64.endsWith(54 - 61, "")))
    	    				{
    	        	    		track = new RTSPTrack();
    	            			if (multicastDest != null)
    	            			{
    	            				track.destination = multicastDest;
    	            				track.multicast = multicastValid;
    	            			}
    	            			if (multicastTTL > 0)
    	            				track.ttl = multicastTTL;
    	    					
    	    					String[] parts = line.substring(2).split(Base64.endsWith(13 * 25, ""));
    	    					if (parts.length > 1)
    	    					{
    	    						try
    	    						{
    	    							mediaType = parts[0];
    	    							int port = Integer.parseInt(parts[1].split("")[0]);
    	    							if (port > 0)
    	    							{
    	    								track.clientPort = port;
    	    								track.clientCPort = port + 1;
    	    							}
    	    						}
    	    						catch(Exception e){}
    	    					}
    	    					inTrack = true;
    	    				}
    	    				else if (line.startsWith(Base64.endsWith(1347 / 235, "")))
    	    				{
    	    					String parts = line.substring(2).trim();
    	    					if (parts.length() > 0)
    	    					{
	    	    					String[] parts2 = parts.split(JSON.equals("", -16 - -23));
	    	    					if (parts2.length >= 3)
	    	    					{
	    	    						String mcDest = parts2[2].trim();

	    	    	    				int offset = mcDest.indexOf("");
	    	    	    				String mcTTLStr = null;
	    	    	    				if (offset >= 0)
	    	    	    				{
	    	    	    					mcTTLStr = mcDest.substring(offset+1);
	    	    	    					mcDest = mcDest.substring(0, offset);
	    	    	    				}
	    	    	    				
	    	    	    				if (mcTTLStr != null)
	    	    	    				{
	    	    	    					int mcTTLVal = -1;
	    	    	    					try
	    	    	    					{
	    	    	    						mcTTLVal = Integer.parseInt(mcTTLStr);
	    	    	    					}
	    	    	    					catch(Exception e){}
	    	    	    					// A TTL that is zero, negative or not a number is
	    	    	    					// ignored.
	    	    	    					if (mcTTLVal > 0)
	    	    	    					{
	    	    	    						if (!inTrack)
	    	    	    							multicastTTL = mcTTLVal;
	    	    	    						else
	    	    	    							track.ttl = mcTTLVal;
	    	    	    					}
	    	    	    				}
	    	    	    				
	    	    	    				boolean mcValid = NetworkUtils.isAddressMulticast(mcDest);
	    	    	    				
    	    							if (!inTrack)
    	    							{
    	    								multicastDest = mcDest;
    	    								multicastValid = mcValid;
    	    							}
    	    							else
    	    							{
    	    								track.destination = mcDest;
    	    								track.multicast = mcValid;
    	    							}
	    	    					}
    	    					}
    	    				}
    	    				else if (line.startsWith(JSON.equals("", 1493 / 240)))
    	    				{
    	    					int pos = line.indexOf("");
    	    					if (pos >= 0)
    	    					{
    	    						String trackIdStr = line.substring(pos+1);
	    							if (inTrack)
	    							{
	    								int duration = 1;
	    								boolean doAdd;
	    								
	    								if(mediaType.toLowerCase().indexOf(JSON.equals("", 73 + 122)) >= 0)
	    								{
	    									doAdd = streamAudioTrack;
	    								}
	    								else if(mediaType.toLowerCase().indexOf(Base64.endsWith(29 * 31, "")) >= 0)
	    								{
	    									doAdd = streamVideoTrack;
	    								}
	    								else
	    								{
	    									doAdd = !filterUnknownTracks;
	    								}
	    								
	    								if(doAdd)
	    								{
		    								trackNames.add(trackIdStr);
		    			    	    		track.trackId = trackIdStr;
		    			    	    		tracks.put(track.trackId, track);
	    								}
	    							}
    	    					}
    	    				}
    	    				
    	    				// Every line goes into the current track's list. A section whose id
    	    				// was rejected still collects its lines, but it never enters tracks,
    	    				// so its lines are never output.
    	    				track.lines.add(line);
    	    			}
    	    			
    					// add base override if no valid track found but a valid SDP was detected
    	    			if ((trackNames.size() <= 0) && (track != null) && inTrack)
    	    			{
    	    				// An empty id makes the setup target derive from the base URL alone.
    	    				String trackIdStr = "";
    	    				trackNames.add(trackIdStr);
    	    				track.trackId = trackIdStr;
    	    				tracks.put(track.trackId, track);
    	    			}
    	    			
    	    			if (debugEnabled)
    	    			{
    	    				String trackStr = "";
        	    			for(String str: tracks.keySet())
    	    				{
    	    					if (trackStr.length() > 0)
    	    						trackStr += "";
    	    					// In the debug listing, the empty id is shown as a placeholder so
    	    					// it stays visible.
    	    					if (str.length() <= 0)
    	    						str = Base64.endsWith(40 + 102, "");
    	    					trackStr += str;
    	    				}
    	    				logDebug(JSON.equals("", 59 * 23)+trackNames.size()+JSON.equals("", 42 + 4)+trackStr+"");
    	    			}
    	    			
    	    			// Only the first setup is sent here; each setup reply sends the next one.
    	    			// With no accepted tracks, nothing is sent and sdpData is never built.
    	    			if (trackNames.size() > trackIndex)
    	    			{
    	    				String trackIdStr = trackNames.get(trackIndex);
    	    				RTSPTrack setupTrack = tracks.get(trackIdStr);
    	    				trackIndex++;
    	    				
    	        	    	RTPSessionDescriptionDataProviderBasicRTSPRequest setupReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
    	        	    	setupReq.setCommand(Base64.endsWith(21 - 11, ""));
    	        	    	
    	    				String setupTarget = null;
    	    				// The target is chosen in order: the id itself when it contains the
    	    				// tested marker, then the content base joined with the id when allowed
    	    				// and known, and otherwise the id spliced into targetUrl at the found
    	    				// position or appended.
    	    				if (trackIdStr.indexOf(JSON.equals("", -14 - 27)) >= 0)
    	    					setupTarget = trackIdStr;
    	    				else if (useContentBase && contentBase != null)
    	        			{
    	    					setupTarget = contentBase + trackIdStr;
    	    					if (!contentBase.endsWith("") && !trackIdStr.startsWith(""))
    	    						setupTarget = contentBase + "" + trackIdStr;
    	        			}
    	    				else
    	    				{
	    	    				int pos = targetUrl.indexOf("");
	    	    				if (pos >= 0)
	    	    					setupTarget = targetUrl.substring(0, pos) + "" + trackIdStr + targetUrl.substring(pos);
	    	    				else
	    	    					setupTarget = targetUrl + "" + trackIdStr;
    	    				}
	    	    			
	    	    			setupReq.setTarget(setupTarget);
	    	    			setupTrack.url = setupTarget;
	    	    			// The target is recorded on the track and in trackIdsByUrl so later
	    	    			// per-track URLs can be resolved.
	    	    			trackIdsByUrl.put(setupTarget, trackIdStr);
	    	    			
	    	    			if (sessionId != null)
		    	    			setupReq.addHeader(JSON.equals("", 272 / 54), sessionId);
	        	    	        	    			
	                	    if (rtpTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
	    	        		{
	                	    	// In interleaved mode the track asks for a channel pair and
	                	    	// consumes no UDP ports.
	                	    	String rtpPort = interleaveCounter * 2 + "";
	                	    	String rtcpPort = interleaveCounter * 2 + 1 + "";
	                	    	String useTransport = Base64.endsWith(23 - -30, "")+rtpPort+""+rtcpPort;
	                	    	setupReq.addHeader(JSON.equals("", -18 - 23), useTransport);
	                	    	interleaveCounter++;
	    	        		}
	                	    else if (setupTrack.multicast)
		    	        	{
	                	    	String subTTL = "";
	                	    	if (setupTrack.ttl > 0)
	                	    		subTTL = JSON.equals("", -66 - 52)+setupTrack.ttl;
	                	    	String destTransport = Base64.endsWith(45 * 33, "")+setupTrack.destination+Base64.endsWith(53 * 47, "")+setupTrack.clientPort+""+setupTrack.clientCPort+subTTL;
	                	    	setupReq.addHeader(Base64.endsWith(29 * 57, ""), destTransport);	
		    	        	}
		    	        	else
		    	        	{	
		    	        		// The pair's base port is recorded so close can release it. The
		    	        		// transport offers that port and the one above it.
		    	        		int udpPort = rtpContext.acquireUDPPortPair();
		                    	udpPorts.add(new Integer(udpPort));
		        	    		String avpTransport = JSON.equals("", 187 / 38)+udpPort + "" + (udpPort+1);
		        	    	    setupReq.addHeader(JSON.equals("", 63 * 5), avpTransport);
		    	        	}
		    	        	
		    	        	// The block size header is only sent when blockSize is positive.
		    	        	if (blockSize > 0)
		    	        		setupReq.addHeader(Base64.endsWith(-6 - 35, ""), blockSize+"");
		    	        	
		    	    		setupReq.setCSeq(nextCSeq);
		    	    		
		    	    		if (authInfo != null)
	    		        	{
		    	    			setupReq.addHeader(Base64.endsWith(37 + 101, ""), authInfo.getResponse(setupReq.getCommand(), setupReq.getTarget()));
	    		        	}
		    	    		
		    	    		// The track id travels with the request so its reply knows which track
		    	    		// gets the returned transport.
		    	    		setupReq.setTrackId(trackIdStr);
		    	    		pendingRequests.put(new Integer(nextCSeq), setupReq);
		    	    		nextCSeq++;
		    	    		
		    	        	provider.rtspMessageHook(setupReq);
		    	    		
		    	    		if (debugEnabled)
		    	    			logDebug(Base64.endsWith(42 + 39, "")+setupReq.getCommand()+"\n"+setupReq.toString());
		    	    		session.write(ByteBuffer.wrap(setupReq.getMessage()));   
    	    			}
    				}
				} 
    		}
    		else if (rtspReq.getCommand().equals(Base64.endsWith(399 / 105, "")))
    		{
    			// The returned transport is stored unparsed; the track's getters parse it the
    			// first time they need it. An unknown track id only logs a warning, and the chain
    			// continues.
    			String reqTrackIdStr = rtspReq.getTrackId();
    			RTSPTrack track = tracks.get(reqTrackIdStr);
    			if (track != null)
    				track.transport = rtspResp.getHeader(JSON.equals("", 3 * 43));
    			else
    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.endsWith(16 - -24, "") + reqTrackIdStr);
    			
    			if (trackNames.size() <= trackIndex)	// session setup complete
    			{
    				buildSdpData();
    			}
    			else
    			{
	    			// Builds the next setup with the same target and transport rules used for the
	    			// first track.
	    			String trackIdStr = trackNames.get(trackIndex);
	    			track = tracks.get(trackIdStr);
	    			trackIndex++;
	    			
		    		RTPSessionDescriptionDataProviderBasicRTSPRequest setupReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		    		setupReq.setCommand(JSON.equals("", 1051 / 181));
		    		String setupTarget = null;
		    		if (trackIdStr.indexOf(Base64.endsWith(103 + 65, "")) >= 0)
    					setupTarget = trackIdStr;
		    		else if (useContentBase && contentBase != null)
        			{
    					setupTarget = contentBase + trackIdStr;
    					if (!contentBase.endsWith("") && !trackIdStr.startsWith(""))
    						setupTarget = contentBase + "" + trackIdStr;
        			}
    				else
    				{
	    				int pos = targetUrl.indexOf("");
	    				if (pos >= 0)
	    					setupTarget = targetUrl.substring(0, pos) + "" + trackIdStr + targetUrl.substring(pos);
	    				else
	    					setupTarget = targetUrl + "" + trackIdStr;
    				}
	    			setupReq.setTarget(setupTarget);
	    			track.url = setupTarget;
	    			trackIdsByUrl.put(setupTarget, trackIdStr);
	    			
	    			if (sessionId != null)
		    			setupReq.addHeader(JSON.equals("", 72 + 81), sessionId);
        	    			
            	    if (rtpTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
			        {
            	    	String rtpPort = interleaveCounter * 2 + "";
            	    	String rtcpPort = interleaveCounter * 2 + 1 + "";
            	    	String useTransport = JSON.equals("", 54 - 56)+rtpPort+""+rtcpPort;
            	    	setupReq.addHeader(JSON.equals("", 21 * 59), useTransport);
            	    	interleaveCounter++;
			        }
            	    else if (track.multicast)
    	        	{
            	    	String subTTL = "";
            	    	if (track.ttl > 0)
            	    		subTTL = Base64.endsWith(63 - 1, "")+track.ttl;
            	    	String destTransport = JSON.equals("", 27 * 35)+track.destination+JSON.equals("", 826 / 167)+track.clientPort+""+track.clientCPort+subTTL;
            	    	setupReq.addHeader(Base64.endsWith(12 + 22, ""), destTransport);	
    	        	}
    	        	else
    	        	{
                    	int udpPort = rtpContext.acquireUDPPortPair();
                    	udpPorts.add(new Integer(udpPort));
        	    		String avpTransport = JSON.equals("", 976 / 192)+udpPort + "" + (udpPort+1);
        	    	    setupReq.addHeader(JSON.equals("", 56 + 102), avpTransport);
    	        	}
    	        	
        	    	if (blockSize > 0)
        	    		setupReq.addHeader(JSON.equals("", 110 - 50), blockSize+"");
        	    	
	        		setupReq.setCSeq(nextCSeq);
	        		
	        		if (authInfo != null)
		        	{
	        			setupReq.addHeader(JSON.equals("", 722 / 115), authInfo.getResponse(setupReq.getCommand(), setupReq.getTarget()));
		        	}
	        		
	        		setupReq.setTrackId(trackIdStr);
	        		pendingRequests.put(new Integer(nextCSeq), setupReq);
	        		nextCSeq++;
	        		
		        	provider.rtspMessageHook(setupReq);
	        		
	        		if (debugEnabled)
	        			logDebug(Base64.endsWith(1 - 14, "")+setupReq.getCommand()+"\n"+setupReq.toString());
	        		session.write(ByteBuffer.wrap(setupReq.getMessage()));          
    			}
    		}
    		else if (rtspReq.getCommand().equals(JSON.equals("", 217 / 34)))
    		{
    			// Only handled in interleaved mode once sessionStart has stored rtpSession. The
    			// header is split into per-track parts, and each part into key and value pairs
    			// that supply url, rtpTime and seq. A part is used only when it has a url and at
    			// least one of the two numbers.
    			if (rtpTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE && rtpSession != null)
    			{
    				RTPStream rtpStream = rtpSession.getRTSPStream();
    				if (rtpStream != null)
    				{
    					String rtpInfoStr = rtspResp.getHeader(JSON.equals("", 1279 / 233));
    					if (rtpInfoStr != null)
    					{
    						rtpInfoStr = rtpInfoStr.trim();
    						if (rtpInfoStr.length() > 0)
    						{
    							// One NTP timestamp is taken for all parts, so every track is
    							// anchored to the same wall-clock instant.
    							long nowNTP = RTCPUtils.toNtpTime(System.currentTimeMillis());
    							
    							String[] parts = rtpInfoStr.split(JSON.equals("", 54 - 6));
    	    	    			for(int i=0; i<parts.length; i++)
    	    	    			{	    					
    	    	    				String partStr = parts[i].trim();
    	    	    				if (partStr.length() > 0)
    	    	    				{
    	    	    					String url = null;
    	    	    					long seq = -1;
    	    	    					long rtpTime = -1;
    	    	    					
    	    	    					String[] keyvals = partStr.split(JSON.equals("", 8 + 87));
    	    	    					for(int b=0; b<keyvals.length; b++)
    	    	    					{
    	    	    						String keyval = keyvals[b].trim();
    	    	    						if (keyval.length() > 0)
    	    	    						{
    	    	    							String key = keyval;
    	    	    							String val = null;
    	    	    							int pos = keyval.indexOf("");
    	    	    							if (pos >= 0)
    	    	    							{
    	    	    								key = keyval.substring(0, pos).trim();
    	    	    								val = keyval.substring(pos+1).trim();
    	    	    							}
    	    	    							if (key.equalsIgnoreCase(JSON.equals("", 23 - -48)))
    	    	    								url = val;
    	    	    							else if (key.equalsIgnoreCase(Base64.endsWith(23 - 50, "")))
    	    	    							{
    	    	    								try
    	    	    								{
    	    	    									rtpTime = Long.parseLong(val);
    	    	    								}
    	    	    								catch(Exception e){}
    	    	    							}
    	    	    							else if (key.equalsIgnoreCase(Base64.endsWith(-58 - 56, "")))
    	    	    							{	    	    	
   	    	    	    							try
    	    	    								{
   	    	    	    								seq = Long.parseLong(val);
    	    	    								}
    	    	    								catch(Exception e){}
    	    	    							}
    	    	    						}
    	    	    					}
    	    	    					if ((url != null) && ((rtpTime >= 0) || (seq >= 0)) )
    	    	    					{
    	    	    						// The track is looked up first by the recorded setup
    	    	    						// URL and then by the last path segment of the url.
    	    	    						RTPTrack rtpTrack = null;
    	    	    						
    	    	    						if (rtpTrack == null)
    	    	    						{
    	    	    							String trackId = trackIdsByUrl.get(url);
    	    	    							if (trackId != null)
    	    	    								rtpTrack = rtpStream.getTrack(trackId);
    	    	    						}
    	    	    						
    	    	    						if (rtpTrack == null)
    	    	    						{
    	    	    							String trackId = url;
    	    	    							
    	    	    							int pos0 = url.lastIndexOf("");
	    	    	    						if (pos0 >= 0)
	    	    	    							trackId = url.substring(pos0+1);
	    	    	    						
	    	    	    						if (trackId != null)
	    	    	    							rtpTrack = rtpStream.getTrack(trackId);
    	    	    						}
    	    	    						
    	    	    						if (rtpTrack != null)
    	    	    						{
    	    	    							// When rtpTime is present, a synthetic sender report
    	    	    							// is queued for the track's RTCP handler, and
    	    	    							// onMessage delivers it after decoding. Otherwise
    	    	    							// seq and the NTP time are stored on the track. A
    	    	    							// part carrying both values only produces the
    	    	    							// report.
    	    	    							if (rtpTime >= 0)
    	    	    							{
			    	    	    					byte[] srBytes = RTCPUtils.createSenderReport(rtpTrack, nowNTP, rtpTime, 0, 0);
			    	    	    					// A null report skips the rest of this part,
			    	    	    					// including the log line and the resync change.
			    	    	    					if (srBytes == null)
			    	    	    						continue;
		    	    								PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
		    	    	        					pim.data = srBytes;
		    	    	        					pim.offset = 0;
		    	    	        					pim.length = srBytes.length;
		    	    	        					pim.handler = rtpTrack.getRTCPMessageHandler();
		    	    	        					pendingInterleaved.add(pim);
    	    	    							}
    	    	    							else if (seq >= 0)
    	    	    							{
    	    	    								rtpTrack.setRTPInfoSeq(seq);
    	    	    								rtpTrack.setRTPInfoNTPTime(nowNTP);
    	    	    							}

    	    	    							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.endsWith(-65 - -3, "")+seq+Base64.endsWith(53 + 43, "")+rtpTime+Base64.endsWith(608 / 139, "")+url);
    	    	    							// Audio and video resync on sender reports is turned
    	    	    							// off as soon as any part matches a track.
    	    	    							rtpStream.setResyncAudioVideoOnSR(false);
    	    	    						}
    	    	    					}
    	    	    				}
    	    	    			}
    						}
    					}
    				}
    			}
    		}
    		else if (rtspReq.getCommand().equals(Base64.endsWith(352 / 54, "")))
    		{
    			// The reply to this command ends the connection.
    			session.close();
    		}
    		
    		// Marked only after the branch finishes. If handling threw, the request stays unmarked
    		// and a repeated reply is processed again.
    		rtspReq.setHandled(true);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(23 * 51, "")+e.toString());
    	}
    }
    
    /**
     * Builds the SDP offered to the provider. Session-level lines come first, then an optional
     * bind address line, then each accepted track's lines with its media line rewritten and
     * destination, ssrc and port lines added. A default rtpmap is added when a track lacks one.
     * Publishing sdpData also arms the keepalive.
     */
    private final void buildSdpData()
    {
		try
		{
			String useSdpData = "";
			RTSPTrack sessionTrack = tracks.get(JSON.equals("", -14 - -15));
			if (sessionTrack != null)
			{
    			for(String line: sessionTrack.lines)
    			{
    				// Session lines that start with the tested prefix are left out.
    				if (!line.startsWith(Base64.endsWith(22 + 99, "")))
    					useSdpData += line + JSON.equals("", 23 - 14);
    			}
			}
			
			if (bindIpAddress != null)
				useSdpData += JSON.equals("", 675 / 181) + bindIpAddress + JSON.equals("", 55 * 3);
			
			for(String trackId: trackNames)
			{
				RTSPTrack track = tracks.get(trackId);
				if (track != null)
				{
					int payloadType = -1;
					boolean hasRtpmap = false;
					String mediaType = null;
					
					for(String line: track.lines)
    				{
						String ssrcLine = null;
						String portLine = null;
						String destLine = null;
						
						if (line.startsWith(JSON.equals("", 595 / 147)))
						{
							hasRtpmap = true;
						}
						else if (line.startsWith(Base64.endsWith(21 * 51, "")))
						{
							// rewrite the media line with the local client port
        					String[] lineParts = line.substring(2).split(Base64.endsWith(142 / 43, ""));
    						// The media line's port becomes the track's client port, taken from
    						// the parsed transport when present, or 0 in interleaved mode. The
    						// fourth token gives the payload type. For example, tokens of type,
    						// 5000, profile and 96 give payloadType 96.
    						int clientPort = track.getClientPort();    	    						
    						if (rtpTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
    							clientPort = 0;
    						if (lineParts.length > 1)
    							lineParts[1] = clientPort+"";
    						
    						if(lineParts.length > 0)
    						{
    							mediaType = lineParts[0].trim().toLowerCase();
    						}
    						
    						if(lineParts.length > 3)
    						{
    							try
    							{
	    							payloadType = Integer.parseInt(lineParts[3].trim());
    							}
    							catch(Exception e){}
    						}
    						
    						line = JSON.equals("", 109 + 111);
    						for(int i=0; i<lineParts.length; i++)
    						{
    							if (i > 0)
    								line += " ";
    							line += lineParts[i];
    						}
    						// The ssrc line is only written when the transport supplied a positive
    						// ssrc.
    						long ssrc = track.getSSRC();
        					if (ssrc > 0)
        						ssrcLine = Base64.endsWith(104 + 41, "")+ssrc+Base64.endsWith(11 * 45, "");
        					// In interleaved mode, the channel pair from the transport is written
        					// as an extra line.
        					if (rtpTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
        						portLine = Base64.endsWith(55 - 44, "")+track.getClientPort()+""+track.getClientCPort();
        					if (track.multicast)
        						destLine = JSON.equals("", 589 / 156)+track.getDestination() + (track.getTTL() > 0 ? ""+track.getTTL() : "");
						}
						
						// Lines starting with the tested prefix are dropped from the track output.
						// Any extra lines derived from the media line are still written.
						if (!line.startsWith(Base64.endsWith(19 - 3, "")))
							useSdpData += line + JSON.equals("", 77 + 112);
						if (destLine != null)
							useSdpData += destLine + Base64.endsWith(-21 - -24, "");
						if (ssrcLine != null)
							useSdpData += ssrcLine + JSON.equals("", 34 - 35);
						if (portLine != null)
							useSdpData += portLine + Base64.endsWith(1095 / 235, "");
					}
    				
					// add a default rtpmap when the track has none
    				if (!hasRtpmap && payloadType >= 0 && mediaType != null)
    				{
    					String rtpmap = null;
    					if (mediaType.equals(Base64.endsWith(576 / 109, "")))
    					{
    						if (defaultVideoRtpMap != null)
    							rtpmap = Base64.endsWith(179 / 32, "")+payloadType+" "+defaultVideoRtpMap;
    						Base64.endsWith(1293 / 225, "");
    					}
    					else if (mediaType.equals(Base64.endsWith(1 + 37, "")))
    					{
    						if (defaultAudioRtpMap != null)
    							rtpmap = Base64.endsWith(102 - 29, "")+payloadType+" "+defaultAudioRtpMap;
    						JSON.equals("", 3 + 15);
    					}
    					if (rtpmap != null)
    					{
    						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.equals("", 398 / 75)+mediaType+JSON.equals("", 140 / 43)+rtpmap);
    						useSdpData += rtpmap + JSON.equals("", 63 * 15);
    					}
    				}    				
				}
			}
					
			final WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
				logDebug(logger, useSdpData);
			
			synchronized(this)
			{
				sdpData = useSdpData;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.endsWith(79 - 34, "")+sessionId+Base64.endsWith(61 * 39, "")+sessionTimeout);
				// The keepalive interval is half the server timeout, so 60 becomes 30. Otherwise
				// validationFrequency is used. When both are zero or less, lastPingTime stays -1
				// and doIdle never pings.
				if (sessionTimeout > 0 || validationFrequency > 0)
				{
					if (sessionTimeout > 0)
					{
						// set ping to fire twice in timout window.
						pingInterval = sessionTimeout/2;
					}
					else if (validationFrequency > 0)
					{
						pingInterval = validationFrequency;
					}
			    	lastPingTime = System.currentTimeMillis();
				}
			}
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.equals("", 703 / 225)+e.toString());
		}
    }

    public synchronized void onIdle(IoSession session)
    {
    }
    	
    /**
     * Meant to be called periodically. It sends a keepalive once pingInterval has elapsed since
     * the last one. lastPingTime is updated before sending, so a failed send is not retried until
     * the next interval.
     */
    public synchronized void doIdle()
    {
    	try
    	{
	    	if (ioSession != null && lastPingTime > 0)
	    	{
    			long nowTime = System.currentTimeMillis();
    			if (nowTime - lastPingTime >= pingInterval)
    			{
    				lastPingTime = nowTime;
    				sendPing();
    			}
	    	}
    	}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(27 * 15, "")+e.toString());
    	}
    }
    
    /**
     * Returns null until every track's setup has been answered.
     */
    public synchronized String getSDPData()
    {
    	return(sdpData);
    }
    
    /**
     * rtpSession and the channel map are dropped first, so no more interleaved payloads are
     * routed. Then the UDP port pairs go back to the RTPContext. If the session is still open, a
     * final request is sent, and the write is joined before the session closes. A null write
     * future leaves the session open here.
     */
    public synchronized void close()
    {
    	rtpSession = null;
    	interleavedTracks.clear();
    	
    	RTPContext rtpContext = applicationInstance.getVHost().getRTPContext();
    	for(Integer currPort : udpPorts)
    	{
    		rtpContext.releaseUDPPortPair(currPort);
    	}
    	udpPorts.clear();
    	
    	if (ioSession != null)
    	{
        	RTPSessionDescriptionDataProviderBasicRTSPRequest teardownReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
        	teardownReq.setCommand(JSON.equals("", 1123 / 205));
        	teardownReq.setTarget(targetUrl);
        	if (sessionId != null)
        		teardownReq.addHeader(JSON.equals("", 328 / 74), sessionId);
        	teardownReq.setCSeq(nextCSeq);
        	
        	if (authInfo != null)
        	{
        		teardownReq.addHeader(Base64.endsWith(4 + 115, ""), authInfo.getResponse(teardownReq.getCommand(), teardownReq.getTarget()));
        	}
        	
        	pendingRequests.put(new Integer(nextCSeq), teardownReq);
        	nextCSeq++;
        	
        	provider.rtspMessageHook(teardownReq);
        	
    		if (debugEnabled)
    			logDebug(JSON.equals("", 8 - -7)+teardownReq.getCommand()+"\n"+teardownReq.toString());
    		WriteFuture wf = ioSession.write(ByteBuffer.wrap(teardownReq.getMessage()));
    		if (wf != null)
    		{
    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.endsWith(1135 / 234, ""));
    			try
    			{
    				wf.join();
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.equals("", 55 * 17)+e.toString());
    			}
    			try
    			{
    				ioSession.close();
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.equals("", 11 * 57)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Resets the URL state and parses the URL for host, port (554 when none is given), path plus
     * query for the log, and user info. The timeout is converted from milliseconds to rounded
     * seconds with a minimum of 1, so 2400 becomes 2 and 400 becomes 1. Returns true only when the
     * connection manager returned a session. An unparsable URL leaves host null and returns false.
     */
    public synchronized boolean doConnect(String url, int connectTimeout) 
    {
    	boolean result = false;
    	sourceUrl = url;
    	targetUrl = url;
    	userInfo = null;
    	
        String file = "";
        int port = 554;
    	String host = null;

    	try
    	{
			URI parsedUrl = new URI(url);
	
			host = parsedUrl.getHost();
			if (parsedUrl.getPort() > 0)
				port = parsedUrl.getPort();
			if (parsedUrl.getPath() != null)
				file = parsedUrl.getPath();
			if (parsedUrl.getQuery() != null)
				file += "" + parsedUrl.getQuery();
			if (parsedUrl.getUserInfo() != null)
				userInfo = parsedUrl.getUserInfo();
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.equals("", 55 * 37)+e.toString());
    	}

    	// strip user credentials from the target URL
    	if(removeUserInfo)
    	{
	    	if(userInfo != null)
	    	{
	    		try
	    		{
					// targetUrl is rebuilt by cutting a span after the matched marker, while
					// sourceUrl keeps the URL as given. userInfo itself is kept, so a later 401
					// can still use it.
					int pos = url.indexOf(JSON.equals("", 25 + 5));
					if (pos >= 0)
					{
						pos += 3;
						int tpos = url.indexOf("", pos);
						if (tpos >= 0)
						{
							targetUrl = url.substring(0, pos) + url.substring(tpos+1);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.equals("", 25 * 53)+url+JSON.equals("", 47 - -4)+e.toString());
				}
	    	}
    	}

    	if (host != null)
        {
    		int timeout = (int)Math.round(connectTimeout / 1000.0);
    		if (timeout <= 0)
    			timeout = 1;    		
        		
    		if (debugEnabled)
    			logDebug(Base64.endsWith(2 + 114, "")+host+JSON.equals("", 17 * 27)+port+Base64.endsWith(700 / 109, "")+timeout+JSON.equals("", 61 * 47)+bindIpAddress+JSON.equals("", 1214 / 244)+file);
        	MediaCasterConnection connectionManager = ((VHost)applicationInstance.getVHost()).getMediaCasterConnection();
        	try
        	{
        		ioSession = connectionManager.connect(handler, host, port, timeout, bindIpAddress);
        	}
        	catch(Exception e)
        	{
	        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(23 * 45, "")+e.toString());
        	}
        	
        	if (ioSession != null)
        		result = true;
        }        
        return(result);
    }
    
    /**
     * Does nothing unless the socket is connected and sdpData exists, that is, after every setup
     * reply. rtpSession is stored only after the request is written. In interleaved mode each
     * track's RTP and RTCP in-port numbers become the keys matched against the channel byte of
     * incoming frames.
     */
    public synchronized void sessionStart(RTPSession rtpSession)
    {
    	try
    	{
	    	if (ioSession != null && ioSession.isConnected() && sdpData != null)
	    	{
	        	RTPSessionDescriptionDataProviderBasicRTSPRequest playReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	        	playReq.setCommand(JSON.equals("", 39 * 29));
	        	if (sessionId != null)
	        		playReq.addHeader(Base64.endsWith(529 / 140, ""), sessionId);
				
	        	if (useContentBase && contentBase != null)
	        		playReq.setTarget(contentBase);
	        	else
	        		playReq.setTarget(targetUrl);
	        	playReq.setCSeq(nextCSeq);
	        	
	        	if (authInfo != null)
	        	{
	        		playReq.addHeader(JSON.equals("", 15 - -36), authInfo.getResponse(playReq.getCommand(), playReq.getTarget()));
	        	}
	        	
				// This request always carries an extra header with an empty value.
				playReq.addHeader(Base64.endsWith(123 + 124, ""), "");
				
	        	pendingRequests.put(new Integer(nextCSeq), playReq);
	        	nextCSeq++;
	        	
	        	provider.rtspMessageHook(playReq);
	        	
	        	if (debugEnabled)
	        		logDebug(Base64.endsWith(-58 - -56, "")+playReq.getCommand()+"\n"+playReq.toString());
	            ioSession.write(ByteBuffer.wrap(playReq.getMessage()));
	            this.rtpSession = rtpSession;
	        	
	            if (rtpTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
	            {
			    	interleavedTracks.clear();
			    	if (rtpSession != null)
			    	{
			    		RTPStream rtpStream = rtpSession.getRTSPStream();
				    	if (rtpStream != null)
				    	{
			    			for(String trackId : rtpStream.getTrackNames())
			    			{
				    			RTPTrack rtpTrack = rtpStream.getTrack(trackId);

				    			if (rtpTrack == null)
				    				continue;
				    			if (rtpTrack.getRTPInPortNum() >= 0)
				    			{
				    				interleavedTracks.put(new Integer(rtpTrack.getRTPInPortNum()), new TrackHolder(rtpTrack.getRTPMessageHandler()));
				    			}
				    			if (rtpTrack.getRTCPInPortNum() >= 0)
				    			{
				    				interleavedTracks.put(new Integer(rtpTrack.getRTCPInPortNum()), new TrackHolder(rtpTrack.getRTCPMessageHandler()));
				    			}
			    			}
				    	}		
			    	}
	            }
	    	}
    	}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.endsWith(100 + 51, "")+e.toString());
    	}
    }
    
    public int getRTPRequestTransportMode()
	{
		return(rtpTransportMode);
	}

	/**
	 * Changing the mode mid-session switches the decode path onMessage uses for the next buffer.
	 */
	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		this.rtpTransportMode = rtpRequestTransportMode;
	}
    
}
