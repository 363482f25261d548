/*
 * Models one media track of an RTP/RTSP session and moves its packets. It holds the track's SDP
 * attributes, codec configuration (with H.264 SPS/PPS), frame sizes, port numbers and TTLs. setup
 * reads a client transport description to pick ports or interleaved channels, and for publishing
 * it creates and starts a depacketizer. bind opens the RTP and RTCP UDP ports and installs the two
 * inner handler classes, which pass incoming packets to that depacketizer under the owning
 * stream's lock. Outgoing packets go either framed onto the RTSP output stream (interleaved) or
 * over UDP. Most accessors lock on the RTPStream's lock, so setStream must be called before them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	/**
	 * String keys naming SDP format parameters and stream-info attributes, shared as constants
	 * with other classes.
	 */
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
    public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
    public static final String STREAMINFO_CLIPRECT = "cliprect";
    public static final String STREAMINFO_CONFIG = "config";
    public static final String STREAMINFO_CONFIGURATION = "configuration";
    public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";

	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
    
    public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
    public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
    public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
    public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
    public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
    public static final String STREAMINFO_SIZELENGTH = "sizelength";
    public static final String STREAMINFO_INDEXLENGTH = "indexlength";
    public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
    public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
    public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
    public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
    public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
    

    
	/**
	 * Default for samplesPerFrame; the RTPMAPTYPE values are RTP payload type numbers, 14 being
	 * the static MPEG audio type and 96/97 lying in the dynamic range 96 to 127.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
    
    /**
     * The only constructor always overwrites this initial value with its argument.
     */
    private String trackId = Base64.endsWith(56 - -3, "");		// The unique id of the track
    private RTPStream rtpStream = null;
    /**
     * Read and written only under the stream lock; getTrackInfoKeys hands out a copy of the key
     * set rather than the live map.
     */
    private Map<String, String> trackInfoMap = new HashMap<String, String>();        // the SDP formatted info about the track
    /**
     * 0 marks a track standing for the whole stream, 8 an audio track and 9 a video track, as
     * tested by isStreamTrack, isAudio and isVideo.
     */
    private int trackType = 0;
    
    /**
     * A value of 0 or less means unknown; the getters then try to fill all four from the codec
     * configuration on demand.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;

    /**
     * Inner-class handlers bound to this track; bind installs them on the UDP ports, and
     * attachToWMSSession registers them with the RTSP session when packets are interleaved.
     */
    private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
    private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
    
    private IRTPDePacketizer dePacketizer = null;
    private String dePacketizerName = null;
    private int timescale = 0;
    private int channelCount = 1;
    private String sampleType = "";
    private String announceData = "";
    
    /**
     * interleaveAutoAllocated is set only when setup chose the channel numbers itself, and
     * getTransportStr then reports those channels to the client.
     */
    private boolean interleaved = false;
    private boolean interleaveAutoAllocated = false;
    
    /**
     * setCodecConfig derives sps and pps from an AVC configuration record, while
     * extractCodecConfigFromTrackInfo sets all three from SDP parameters instead.
     */
    private byte[] codecConfig = null;
    private byte[] sps = null;
    private List<byte[]> pps = null;
    private int samplesPerFrame = SAMPLES_PERFRAME;
    
    private boolean waitForFirstEnd = true;						// default to waiting until the first end of frame is reached in a packet
    
    private String host = null;

    private String outHost = null;
    private long ssrc = 0;
    
    private int maxPacketSize = 1438;   				// the maximum payload size of a RTP packet
    private int rtpMapType = -1;
    private int mmapType = -1;
    private int bitrate = -1;
    
    /**
     * True means the next send failure will be logged; each flag drops to false after one log and
     * bind sets it back, so each binding logs at most one RTP and one RTCP send error.
     */
    private boolean rtpSendErrorReported = true;
    private boolean rtcpSendErrorReported = true;

    // the client and server ports of the RTP and RTCP UDP ports
    // 
    private RTPPort rtpPort = null;
    /**
     * In numbers are local ports and Out numbers are remote ports or interleaved channels; -1
     * means not set, and an acquired pair puts RTCP at RTP plus 1.
     */
    private RTPPort rtcpPort = null;
    private int rtpOutPortNum = -1;
    private int rtcpOutPortNum = -1;
    private int rtpInPortNum = -1;
    private int rtcpInPortNum = -1;
    /**
     * Default TTL, replaced by a non-negative value from SDP connection data or a positive value
     * from the transport description.
     */
    private int rtpTTL = 63;
    private int rtcpTTL = 63;
    private int rtpAddressCount = 1;
    private int rtcpAddressCount = 1;
    /**
     * Turned off by setup when the transport gives a single port, which also drops the RTCP part
     * of the transport reply.
     */
    private boolean rtcp = true;
    /**
     * Passed to the packetizer on each bind; for MPEG-TS output setup chooses it from the
     * transport mode.
     */
    private boolean rtpWrapped = true;
    /**
     * True once setup accepts the stream's preset RTPDestination; bind then creates no ports, and
     * getTransportStr describes that destination.
     */
    private boolean rtpDestinationUsed = false;
    private String rtspSetupUrl = null;
    
    /**
     * Built once on first successful lookup and cached; later changes to ports or host do not
     * rebuild them.
     */
    private InetSocketAddress rtpOutAddress = null;
    private InetSocketAddress rtcpOutAddress = null;
    
    private IRTPPacketizer rtpPacketizer = null;
    
    /**
     * Lets the profile-level-id checks and their warnings run only on the first successful decode
     * for this track.
     */
    private boolean profileLevelIdPending = true;
    
    /**
     * -1 means no RTP-Info sequence or NTP time has been recorded.
     */
    private long rtpInfoSeq = -1;
    private long rtpInfoNtpTime = -1;

    /**
     * Each track gets its SSRC from the shared generator; rtpStream is still null here, so
     * setStream must run before any locked accessor.
     */
    public RTPTrack(String trackId)
    {
        this.trackId = trackId;
        this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
    }
    
    public String getTrackId()
    {
        return trackId;
    }
    public void setTrackId(String trackId)
    {
        this.trackId = trackId;
    }
    public RTPStream getStream()
    {
        return this.rtpStream;
    }
    public void setStream(RTPStream stream)
    {
        this.rtpStream = stream;
    }
    /**
     * A track-level override wins; otherwise the stream's value is used, which needs rtpStream to
     * be set.
     */
    public String getOutHost()
    {
    	return this.outHost==null?rtpStream.getOutHost():this.outHost;
    }
    public void setOutHost(String outHost)
    {
        this.outHost = outHost;
    }
    public String getHost()
    {
    	return this.host==null?rtpStream.getHost():this.host;
    }
    public void setHost(String host)
    {
        this.host = host;
    }
    /**
     * Track type checks share the stream lock so they see writes from setTrackType made on other
     * threads.
     */
    public boolean isStreamTrack()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return this.trackType == 0;
        }
    }
    public boolean isAudio()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return trackType == 8;
        }
    }
    public boolean isVideo()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return trackType == 9;
        }
    }
    public int getTrackType()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return trackType;
        }
    }
    public void setTrackType(int trackType)
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.trackType = trackType;
        }
    }
    
    /**
     * Copies the keys under the lock so callers can iterate without holding it or risking
     * concurrent modification.
     */
    public List<String> getTrackInfoKeys()
    {
		List<String> trackInfoKeys = new ArrayList<String>();
        synchronized(rtpStream.getStreamLock())
        {
        	trackInfoKeys.addAll(trackInfoMap.keySet());
        }
    	
    	return trackInfoKeys;
    }
    
    public void addTrackInfo(String key, String value)
    {
        synchronized(rtpStream.getStreamLock())
        {
        	trackInfoMap .put(key, value); 
        }
    }
    public String getTrackInfo(String key)
    {
    	String value = null;
        synchronized(rtpStream.getStreamLock())
        {
        	value = trackInfoMap.get(key);
        }
    	return value;
    }
    
    /**
     * Gives IVHost.CODEC_VIDEO_UNKNOWN while no media stream is attached; getAudioCodecId below
     * does the same for audio.
     */
    public int getVideoCodecId()
    {
    	int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
    	IMediaStream ms = rtpStream.getStream();
    	if (ms != null)
    		videoCodecId = ms.getPublishVideoCodecId();
    	return videoCodecId;
    }

    public int getAudioCodecId()
    {
    	int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
    	IMediaStream ms = rtpStream.getStream();
    	if (ms != null)
    		audioCodecId = ms.getPublishAudioCodecId();
    	return audioCodecId;
    }
    
    
    /**
     * Parses the stored codec configuration using the published video codec id; non-video tracks,
     * a missing config, or a parse that returns null leave all four fields unchanged. Getters call
     * it while holding the stream lock, and taking that lock again here works because Java
     * monitors are reentrant.
     */
    private final void updateFrameDimensions()
    {
    	if (!isVideo())
    		return;
		byte[] config = getCodecConfig();
		if (config == null)
			return;
		
		ICodecConfigInfoVideo ccivideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), config);
		if (ccivideo != null)
		{
			synchronized(rtpStream.getStreamLock())
			{
				this.frameWidth = ccivideo.getFrameWidth();
		        this.frameHeight = ccivideo.getFrameHeight();
		        this.displayWidth = ccivideo.getDisplayWidth();
		        this.displayHeight = ccivideo.getDisplayHeight();
			}
		}
    }
    
    /**
     * Falls back to the frame width when no display width is known; for example display 0 and
     * frame 1280 gives 1280. While the display width stays at 0 or less, every call re-parses the
     * config.
     */
    public int getDisplayWidth()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	if (displayWidth <= 0)
        		updateFrameDimensions();
        	return displayWidth > 0?displayWidth:frameWidth;
        }
    }
    
    /**
     * Retries the parse on each call while the width is still 0 or less, so a config set later is
     * picked up.
     */
    public int getFrameWidth()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	if (frameWidth <= 0)
        		updateFrameDimensions();
        	return frameWidth;
        }
    }
    
    public void setFrameWidth(int frameWidth)
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.frameWidth = frameWidth;
        }
    }
    
    public void setDisplayWidth(int displayWidth)
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.displayWidth = displayWidth;
        }
    }
    
    public int getDisplayHeight()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	if (displayHeight <= 0)
        		updateFrameDimensions();
        	return displayHeight > 0?displayHeight:frameHeight;
        }
    }
    
    public int getFrameHeight()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	if (frameHeight <= 0)
        		updateFrameDimensions();
        	return frameHeight;
        }
    }

    public void setDisplayHeight(int displayHeight)
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.displayHeight = displayHeight;
        }
    }

    public void setFrameHeight(int frameHeight)
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.frameHeight = frameHeight;
        }
    }
    
    public boolean isCodecConfig()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return this.codecConfig != null;
        }
    }
    
    /**
     * Returns the stored reference, so callers share the array and list with this track.
     */
    public byte[] getSPS()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return this.sps;
        }
    }
    
    public List<byte[]> getPPS()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return this.pps;
        }
    }
    
    public byte[] getCodecConfig()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return this.codecConfig;
        }
    }

    /**
     * sps and pps are cleared first, so a null config or one that H264Utils cannot split leaves
     * both null rather than stale.
     */
    public void setCodecConfig(byte[] codecConfig)
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.codecConfig = codecConfig;
            
            pps = null;
            sps = null;
            if (this.codecConfig != null)
            {
                H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
                if (configParts != null)
                {
                    this.pps = configParts.ppss;
                    this.sps = configParts.sps;
                }
            }
        }
    }
    
    /**
     * Hex-decodes a track-info entry; gives null when the entry is absent.
     */
    public byte[] getConfigBytes()
    {
		String configStr = getTrackInfo(JSON.equals("", 13 - 27));
		
		byte[] config = null;
		if (configStr != null)
			config = BufferUtils.decodeHexString(configStr);
		
    	return config;
    }
    
    /**
     * Gives null when the stream is set to ignore profile-level-id, when the entry is absent, or
     * when hex decoding throws. For a three-byte value the first byte is the profile and the third
     * the level, e.g. 42 E0 1F gives profile 66 and level 31; the middle byte is not examined.
     */
    public byte[] getProfileLevelIdBytes()
    {
		String profileLevelIdStr = getTrackInfo(JSON.equals("", -24 - -49));
		
		byte[] profileLevelIdBytes = null;
        RTPStream rtpStream = getStream();
		if (!(rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId()) && profileLevelIdStr != null)
		{
			try
			{
				profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelIdStr.replace("", "").replace("", ""));
			}
			catch (Exception e)
			{
				profileLevelIdBytes = null;
			}
			
			// Validation runs once per track; later calls still return the decoded bytes but log
			// nothing.
			if (profileLevelIdBytes != null && profileLevelIdPending)
			{
				profileLevelIdPending = false;
				
				if (profileLevelIdBytes.length == 3)
				{
					int profile = profileLevelIdBytes[0] & 0xff;
					int level = profileLevelIdBytes[2] & 0xff;

					boolean isValidProfile = H264Utils.isValidProfile(profile);
					boolean isValidLevel = H264Utils.isValidLevel(level);

					if (!isValidProfile)
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(-6 - 42, "") + profile + JSON.equals("", 33 * 45) + BufferUtils.encodeHexString(profileLevelIdBytes));						
					}
					
					if (!isValidLevel)
					{
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(-1 + 9, "") + level + Base64.endsWith(-6 + 981, "") + BufferUtils.encodeHexString(profileLevelIdBytes));						
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(3 - -63, "") + BufferUtils.encodeHexString(profileLevelIdBytes));						
				}							
			}
		}
    	
    	return profileLevelIdBytes;
    }
    
    /**
     * Derives codec config from SDP attributes. For video it rebuilds an H.264 config from base64
     * parameter-set NAL units; for audio it takes a base64 or hex-encoded config. It then reads
     * connection data for host, TTL and address count. Writes here take no lock, unlike
     * setCodecConfig.
     */
    public void extractCodecConfigFromTrackInfo()
    {
    	byte[] config = null;
    	
        byte[] sps = null;
        List<byte[]> pps = null;
        
        if (isVideo())
        {
    		if (config == null)
        	{
    			String spropParameterSetsStr = getTrackInfo(Base64.endsWith(528 / 111, ""));
    			// The stream-level ignore setting discards the parameter sets, which leaves sps
    			// and pps null.
    			if (this.rtpStream.isRTPIgnoreSPropParameterSets())
    				spropParameterSetsStr = null;
    			
        		if (spropParameterSetsStr != null)
        		{
        			int ppsCount = 0;
        			
        			String spropSeparator = Base64.endsWith(64 + 56, "");
        			String[] spropParameterSetNALs = spropParameterSetsStr.split(spropSeparator);
        			for (int i = 0; i < spropParameterSetNALs.length; i++)
        			{
        			    if(spropParameterSetNALs[i].trim().length()>0)
        			    {
            				byte[] nal = Base64.decode(spropParameterSetNALs[i].trim());
            				if (nal != null)
            				{
                				// The low five bits of the first NAL byte give the H.264 NAL type:
                				// 0x67 & 0x1F = 7 is an SPS, 0x68 & 0x1F = 8 is a PPS. A later SPS
                				// replaces an earlier one, while every PPS is kept.
                				int type = nal[0] & 0x1F;

                    			if (type == 7)
                				{
                					sps = nal;
                				}
                				else if (type == 8)
                				{
                					if (pps == null)
                						pps = new ArrayList<byte[]>();

                					//it is possible to have multiple pps so don't drop any
                					pps.add(nal);
                					
                					ppsCount++;
                				}
            				}
        			    }
        			}
        			
        			// A config needs one SPS and at least one PPS; if formatting throws, the
        			// warning is logged and config stays null.
        			if (sps != null && ppsCount > 0)
    				{
    	            	try
    	            	{
    	            		config = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
    	            	}
    	            	catch(Exception e)
    	            	{
    	            		WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(85 - 40, "") + e.toString());
    	            	}
    				}
    				else
    				{
    					if (sps==null)
    						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(-14 + 83, ""));
    					if (pps == null)
    						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.equals("", 1239 / 193));
        				else if (pps.size()==0)
        					WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.equals("", 88 - 56));
    				}
        		}
        	}
        }
        else if (isAudio())
        {
        	String encodingName = getTrackInfo(JSON.equals("", 19 * 21));
        	if (encodingName != null && encodingName.equalsIgnoreCase(Base64.endsWith(61 - -27, "")))
        	{
        		String path = getTrackInfo(Base64.endsWith(7 * 53, ""));
        		if (path != null)
        			config = Base64.decode(path);
        	}
        	
        	// Read after the base64 path, so when both entries exist the hex-encoded one replaces
        	// it.
        	String configStr = getTrackInfo(Base64.endsWith(1087 / 207, ""));
        	if (configStr != null)
        		config = BufferUtils.decodeHexString(configStr);
        }
        
        // An existing codecConfig is kept when nothing could be extracted.
        if (config != null)
        {
	    	this.codecConfig = config;
        }
    	
        // Video tracks always take the freshly parsed values, so a missing parameter-set entry
        // resets sps and pps to null.
        if (isVideo())
        {
        	this.sps = sps;
        	this.pps = pps;
        }
        
		// Falls back to the stream-level entry; only the third field of the split value is used as
		// connection data.
		String spsStr = getTrackInfo(Base64.endsWith(21 - -12, ""));
		if (spsStr == null)
			spsStr = getStream().getStreamInfo(JSON.equals("", -26 - 53));
		if (spsStr != null)
		{
			String parts[] = spsStr.split(Base64.endsWith(87 + 31, ""));
			if (parts.length >= 3)
			{
				String connectionData = parts[2];
				String clipRect = null;
				
				if (connectionData.indexOf("") >= 0)
				{
					String connectionParts[] = connectionData.split("");
					
					if (connectionParts.length > 0)
						this.host = connectionParts[0];
					
					if (connectionParts.length > 1)
					{
						// A negative or non-numeric TTL leaves both TTLs at their previous values.
						int ttl = -1;
						try { ttl = Integer.parseInt(connectionParts[1]); } catch(Exception e) {}
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					
					if (connectionParts.length > 2)
					{
						// A negative or non-numeric count leaves both address counts unchanged.
						int addressCount = -1;
						try { addressCount = Integer.parseInt(connectionParts[2]); } catch(Exception e) {}
						if (addressCount >= 0)
						{
							rtpAddressCount = addressCount;
							rtcpAddressCount = addressCount;
						}
					}
					
				}
				else
				{
					this.host = connectionData;
				}
			}
		}

    }
    
    /**
     * These synchronize on the track itself, a different monitor from the stream lock used by most
     * other accessors.
     */
    public synchronized int getRTPOutPortNum()
    {
    	return rtpOutPortNum;
    }
    public synchronized void setRTPOutPortNum(int outPortNum)
    {
    	this.rtpOutPortNum = outPortNum;
    }
    public synchronized int getRTCPOutPortNum()
    {
    	return rtcpOutPortNum;
    }
    public synchronized void setRTCPOutPortNum(int outPortNum)
    {
    	this.rtcpOutPortNum = outPortNum;
    }
    public IVHost getVHost()
    {
        return rtpStream.getVHost();
    }
    /**
     * Gives null when the stream has no virtual host; bind, addPorts and unbind use the result
     * without a null check.
     */
    public RTPContext getRTPContext()
    {
        IVHost vhost = rtpStream.getVHost();
        if (vhost != null)
            return vhost.getRTPContext();
        return null;
    }

    /**
     * Creates and binds the RTP and RTCP UDP ports unless a preset destination is in use or
     * packets travel interleaved. Multicast is judged from the local bind address when publishing
     * and from the remote host when playing. Ports are created once and rebound on later calls,
     * with port mode 1 for publish and 2 for play.
     */
    public void bind()
    {
        IRTPPacketizer rtpPacketizer = getRTPPacketizer();
        if (rtpPacketizer != null)
        {
        	rtpPacketizer.setRTPWrapped(rtpWrapped);
        }
        
        if (!rtpDestinationUsed && !interleaved)
        {
	        String localBindIp = resolveBindHost();
	        String bindHost = getOutHost();
	        if (bindHost == null)
	        	bindHost = getRTPStream().getOutHost();
	        
	        boolean isMulticast = false;
	        if (getRTPStream().isModePublish())
	        	isMulticast = NetworkUtils.isAddressMulticast(localBindIp);
	        else
	        	isMulticast = NetworkUtils.isAddressMulticast(bindHost);
	        
	        
	        // Unicast needs a local port pair; acquireUDPPortPair returns the RTP port and RTCP
	        // takes the next one, e.g. 6970 and 6971. A multicast bind keeps whatever numbers are
	        // set, possibly -1.
	        if (!isMulticast)
	        {
	        	if (rtpInPortNum < 0)
	        	{
		            rtpInPortNum = getRTPContext().acquireUDPPortPair();
		            rtcpInPortNum = rtpInPortNum+1;
	        	}
	        }
	        
	        int portMode = getRTPStream().isModePublish()?1:2;

	        if (rtpPort == null)
	        {
	            rtpPort = new RTPPort(localBindIp, rtpInPortNum, bindHost, rtpOutPortNum, isMulticast);
	            rtpPort.setTrack(this);
	        }
	            
	        if (rtpPort != null)
	        {
	            rtpPort.setHandler(rtpMessageHandler);
	            rtpPort.setTTL(rtpTTL);
	            rtpPort.setAddressCount(rtpAddressCount);
	            rtpPort.bind(portMode);
	        }
	        if (isRTCP())
	        {
	            if (rtcpPort == null)
		        {
		            rtcpPort = new RTPPort(localBindIp, rtcpInPortNum, bindHost, rtcpOutPortNum, isMulticast);
		            rtcpPort.setTrack(this);
		        }
	            
		        if (rtcpPort != null)
		        {
		            rtcpPort.setHandler(rtcpMessageHandler);
		            rtcpPort.setTTL(rtcpTTL);
		            rtcpPort.setAddressCount(rtcpAddressCount);
		            rtcpPort.bind(portMode);
		        }
	        }
        }
        
        rtpSendErrorReported = true;
        rtcpSendErrorReported = true;
    }
    
    /**
     * Shuts down and drops both ports, then returns the local port numbers to the context. An even
     * RTP port with RTCP at RTP plus 1 counts as one pair (6970/6971 is one release); any other
     * layout releases each number separately. Resetting to -1 makes a second unbind release
     * nothing.
     */
    public void unbind()
    {
        if (rtpPort != null)
        	rtpPort.shutdown();
        rtpPort = null;
        
    	if (rtcpPort != null)
    		rtcpPort.shutdown();
    	rtcpPort = null;
    	
    	if (rtpInPortNum > 0)
    	{
	    	RTPContext rtpContext = getRTPContext();
	    	
	    	if ((rtpInPortNum % 2 == 0) && (rtpInPortNum + 1 == rtcpInPortNum))
	    		rtpContext.releaseUDPPortPair(rtpInPortNum);
	    	else
	    	{
	    		rtpContext.releaseUDPPortPair(rtpInPortNum);
	    		rtpContext.releaseUDPPortPair(rtcpInPortNum);
	    	}
    	}
    	rtpInPortNum = -1;
    	rtcpInPortNum = -1;
    }
    
    /**
     * The depacketizer is shut down after the ports, so no further packet handling reaches it once
     * its reference is cleared.
     */
    public void shutdown(RTPRequestStatus rs)
    {
        unbind();
        if (dePacketizer != null)
        	dePacketizer.shutdown(this);
        dePacketizer = null;
    }
    
    /**
     * Unicast RTSP streams bind to the stream's RTSP bind address; multicast or non-RTSP tracks
     * bind to the track host, which falls back to the stream host. Either can be null.
     */
    private final String resolveBindHost()
    {
    	String localBindIp = null;
    	
	    String trackHost = getHost();
	    boolean isMulticast = false;
	    if (trackHost != null && trackHost.length() > 0)
	    {
	    	isMulticast = NetworkUtils.isAddressMulticast(trackHost);
	    }
	   	
	    if (!isMulticast && rtpStream.isRTSP())
	    {
	    	localBindIp = rtpStream.getRTSPBindIpAddress();
	    }
	    else
	    {
	    	localBindIp = getHost();
	    }

    	return localBindIp;
    }
    
    /**
     * Allocates only when both numbers are 0 or less; setup zeroes them to force a fresh pair.
     * bind checks for less than 0 instead, so a 0 port is not replaced there.
     */
    public void addPorts()
    {
        if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
        {
            rtpInPortNum = getRTPContext().acquireUDPPortPair();
            rtcpInPortNum = rtpInPortNum+1;
        }
    }
    public void setRTPInPortNum(int portNum)
    {
    	this.rtpInPortNum = portNum;
    }
    public void setRTCPInPortNum(int portNum)
    {
    	this.rtcpInPortNum = portNum;
    }
    public int getRTPInPortNum()
    {
    	return rtpInPortNum;
    }
    public int getRTCPInPortNum()
    {
    	return rtcpInPortNum;
    }
    public RTPPort getRTPPort()
    {
    	return rtpPort;
    }
    public RTPPort getRTCPPort()
    {
    	return rtcpPort;
    }
    
    /**
     * Interleaved packets are dispatched by channel number, so the RTP and RTCP handlers are keyed
     * by the out channel numbers chosen during setup.
     */
    public void attachToWMSSession(RtmpSessionInfo rtmp)
    {    	
    	if (interleaved)
    	{
    		rtmp.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
    		rtmp.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
    	}
    }
    
    public void detachFromWMSSession(RtmpSessionInfo rtmp)
    {
    	rtmp.clearRTPInterleaveHandler();
    }
    
    /**
     * Binding can be skipped when the caller has already set up transport; record and play
     * otherwise do the same work.
     */
    public void record(RTPRequestStatus rs, boolean bypassPortBind)
    {
    	if (!bypassPortBind)
    		bind();
    }

    public void play(RTPRequestStatus rs, boolean bypassPortBind)
    {        
    	if (!bypassPortBind)
    		bind();
   }

    
    public void pause(RTPRequestStatus rs)
    {
    	
    }



    public int getTimescale()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return timescale;
        }
    }
    public void setTimescale(int timescale)
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.timescale = timescale;
        }
    }
    public int getChannelCount()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return channelCount;
        }
    }
    public void setChannelCount(int channelCount)
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.channelCount = channelCount;
        }
    }
    public String getSampleType()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return sampleType;
        }
    }
    public void setSampleType(String sampleType)
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.sampleType = sampleType;
        }
    }
    public RTPStream getRTPStream()
    {
        return rtpStream;
    }
    
    /**
     * Only drops the references; unlike unbind it neither shuts the ports down nor returns their
     * numbers to the context.
     */
    public void clearPorts()
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.rtpPort = null;
            this.rtcpPort = null;
        }
    }

    /**
     * Works in two stages. First it parses the best-matching transport description: the first
     * non-empty field is the mode, and later fields recognized by prefix set multicast or unicast,
     * client ports, TTL, or interleaved channels. Then, under the stream lock, it prepares either
     * publishing with a depacketizer or playing with a destination, MPEG-TS wrapping, interleaving
     * and local ports.
     */
    public void setup(RTPRequestStatus rs, String tranportStr)
    {
        	String mode = null;
        	String transportBestMatch = null;
        	boolean proposedMulticast = false;

        try
        {
        	if (tranportStr != null)
        	{
            	transportBestMatch = getRTPStream().transportFindBestMatch(tranportStr);
    	        String parts[] = transportBestMatch.split(JSON.equals("", 123 + 71));
    	        for (int i = 0; i < parts.length; i++)
    	        {
    	        	String part = parts[i].trim();
    		        if (part.length() <= 0)
    		        	continue;
    	
    		        if (i == 0)
    		        {
    		        	mode = part;
    		        }
    		        
    		        if (part.startsWith(JSON.equals("", -6 - 47)))
	            	{
	            		proposedMulticast = true;
	            	}
    		        else if (part.startsWith(Base64.endsWith(379 / 56, "")))
	            	{
	            		proposedMulticast = false;
	            	}
    		        else if (part.startsWith(Base64.endsWith(30 - 8, "")))
    		        {
	    		        int portIdx = part.indexOf("");
	    		        if (portIdx >= 0)
	    		        	part = part.substring(0, portIdx);
	    		        	
	    		        int equalIdx = part.indexOf("");
	    		        if (equalIdx < 0)
	    		        	equalIdx = part.indexOf("");
	    		        if (equalIdx >= 0)
	    		        {
	    		        	part = part.substring(equalIdx+1);
	    		        	
	    		        	String portsStr[] = part.split(JSON.equals("", 121 + 118));
	    		        	// Two numbers give the RTP and RTCP ports, while a single number
	    		        	// disables RTCP. A non-numeric value throws and is swallowed, leaving
	    		        	// the earlier values.
	    		        	if (portsStr.length >= 2)
	    		        	{
			    		        try
			    		        {
					    		    rtpOutPortNum = Integer.parseInt(portsStr[0]);
					    		    rtcpOutPortNum = Integer.parseInt(portsStr[1]);
			    		        }
			    		        catch (Exception e)
			    		        {
			    		        }
	    		        	}
	    		        	else if (portsStr.length >= 1)
	    		        	{
			    		        try
			    		        {
					    		    rtpOutPortNum = Integer.parseInt(portsStr[0]);
					    		    setRTCP(false);
			    		        }
			    		        catch (Exception e)
			    		        {
			    		        }
	    		        	}
	    		        }
    		        }
    		        else if (part.startsWith(Base64.endsWith(-5 + 36, "")))
    		        {
	    		        int equalIdx = part.indexOf("");
	    		        if (equalIdx >= 0)
	    		        {
	    			        String ttlStr = part.substring(equalIdx+1);
	    			        
	    			        int ttlInt = -1;
	    			        try
	    			        {
	    			        	ttlInt = Integer.parseInt(ttlStr);
	    			        }
	    			        catch (Exception e)
	    			        {
	    			        }
	    			        
	    			        // Only a positive TTL is accepted, and it applies to both RTP and
	    			        // RTCP.
	    			        if (ttlInt > 0)
	    			        {
	    			        	rtpTTL = ttlInt;
	    			        	rtcpTTL = ttlInt;
	    			        }
	    		        }
    		        }
    		        else if (part.startsWith(JSON.equals("", 86 + 17)))
    		        {
    		        	// Seeing this field marks the track interleaved even if no channel numbers
    		        	// follow.
    		        	this.interleaved = true;
    		        	
	    		        int equalIdx = part.indexOf("");
	    		        if (equalIdx < 0)
	    		        	equalIdx = part.indexOf("");
	    		        if (equalIdx >= 0)
	    		        {
		    		        part = part.substring(equalIdx+1);
		    		        
		    		        String portsStr[] = part.split(JSON.equals("", 111));
		    		        if (portsStr.length >= 2)
		    		        {
			    		        try
			    		        {
					    		    this.rtpOutPortNum = Integer.parseInt(portsStr[0]);
					    		    this.rtcpOutPortNum = Integer.parseInt(portsStr[1]);
			    		        }
			    		        catch (Exception e)
			    		        {
			    		        }
		    		        }
		    		        else if (portsStr.length >= 1)
		    		        {
			    		        try
			    		        {
					    		    this.rtpOutPortNum = Integer.parseInt(portsStr[0]);
					    		    setRTCP(false);
			    		        }
			    		        catch (Exception e)
			    		        {
			    		        }
		    		        }
	    		        }
    		        }
    	        }
        	}
        	
        	RTPContext rtpContext = getRTPStream().getRTPContext();
        	
            try
            {
                synchronized(rtpStream.getStreamLock())
                {
		            if (getRTPStream().isModePublish())
		            {
		                // The depacketizer name normally comes from announce; an unknown name only
		                // logs a warning, and the track then has no depacketizer to feed.
		                RTPDePacketizerItem rtpDePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
		                IApplicationInstance appInstance = getRTPStream().getAppInstance();
		                if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
		                {
	                        boolean isMulticast = false;
	                        String bindHost = resolveBindHost();
	                    	
                            if (bindHost != null)
                                isMulticast = NetworkUtils.isAddressMulticast(bindHost);
	                    	
				            // Interleaved RTSP publishing never waits for a first frame end; over
				            // UDP it waits only when the bind address is multicast.
				            setWaitForFirstEnd(interleaved?false:isMulticast);
		                }
		                
		                if (rtpDePacketizerItem != null)
		                {
		                    dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem, appInstance);
		                }
		                else
		                {
		                    WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith(119 + 100, "") + getSampleType() + "");
		                }
		                
		                if (dePacketizer != null) 
		                    dePacketizer.startup(this);
		            }
		            else
		            {
	            		if (mode != null)
	            		{
	            			RTPStream rtpStream = getRTPStream();
	    				
	            			RTPDestination rtpDestination = rtpStream.getRTPDestination();
	       				    if (rtpDestination != null)
	        				{
	       				    	// A preset destination is used only when the client's multicast
	       				    	// choice matches it; otherwise it is removed from the stream. A
	       				    	// matching multicast destination copies its TTL onto both existing
	       				    	// ports.
	       				    	if (proposedMulticast == rtpDestination.isMulticast())
	       				    	{
	       				    		rtpDestinationUsed = true;
	        					
	       				    		if (rtpDestination.isMulticast())
	       				    		{
		        						getRTPPort().setTTL(rtpDestination.getTTL());
		        						getRTCPPort().setTTL(rtpDestination.getTTL());
	       				    		}
	       				    	}
	        					else
	        					{
	        						rtpStream.setRTPDestination(null);
	        					}
	       				    	
	        				}
	            			
	            			if (!rtpDestinationUsed)
	            			{
				            	if (rtpStream.isMPEGTSOut())
				            	{
				            		// MPEG-TS output picks whether packets are RTP-wrapped from
				            		// the prefix of the transport mode.
				            		if (mode.startsWith(Base64.endsWith(49 * 53, "")))
				            			rtpWrapped = false;
				            		else if (mode.startsWith(JSON.equals("", 405 / 79)))
				            			rtpWrapped = true;
				            	}
				            	
	            				// When the mode asks for interleaving but no channels were given,
	            				// the stream supplies a channel pair n and n+1, and the reply
	            				// later reports them.
	            				if (mode.endsWith(JSON.equals("", 366 / 113)) && !interleaved)
	            				{
	            					int outPortNum = getRTPStream().getAutoAllocateInterleavePorts();
	            					
	            					interleaved = true;
	            					interleaveAutoAllocated = true;
	            					
	            					rtpOutPortNum = outPortNum;
	            					rtcpOutPortNum = outPortNum + 1;
	            				}
	            			}
	            		}
		            }

                    if (!rtpDestinationUsed && !interleaved)
                    {
                        boolean isMulticast = false;
	                    String trackHost = getHost();
	                    if (trackHost != null && trackHost.length() > 0)
	                    {
	                    	isMulticast = NetworkUtils.isAddressMulticast(trackHost);
	                    }
                    	
                    	// Unicast RTSP that does not always use SDP ports zeroes both numbers so
                    	// addPorts takes a fresh pair; otherwise addPorts allocates only when no
                    	// ports are preset.
                    	if (!isMulticast && (rtpStream.isRTSP() && !rtpStream.isRTSPAlwaysUseSDPPorts()))
                    	{
                    		rtpInPortNum = 0;
                    		rtcpInPortNum = 0;
                    	}
                    	
	                    addPorts();
                    }
                }
            }
        	catch (Exception e)
        	{
        	}
            
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", 46 + 51) + e.toString());
        	e.printStackTrace();
        }

    }

    public String getAnnounceData()
    {
        return announceData;
    }
    public void setAnnounceData(String s)
    {
    	announceData = s;
    }
    
    public IRTPDePacketizer getRTPDePacketizer()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return dePacketizer;
        }
    } 
    public String getRTPDePacketizerName()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return dePacketizerName;
        }
    }
    public void setRTPDePacketizerName(String dePacketizerName)
    {
    	this.dePacketizerName = dePacketizerName;
    }
    
    /**
     * Resolves the depacketizer from the context when no name was set; if none matches, the
     * request gets status 461, the RTSP Unsupported Transport code.
     */
    public void announce(RTPRequestStatus rs)
    {
        try
        {
        	if (dePacketizerName == null)
        		dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
        	
        	if (dePacketizerName == null)
            {
        		RTSPStatics.setStatus(rs, 461, Base64.endsWith(9 * 47, ""));
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", -42 - -14) + e.toString());
        }
    }

    /**
     * Extends the best-matching transport with what this track will use. A preset destination
     * reports its host, RTP port, RTCP port (RTP plus 1, e.g. 5000 and 5001) and TTL.
     * Auto-allocated interleaving reports the channel pair, and plain unicast reports the
     * connection address and local ports. Interleaving chosen by the client adds nothing, and the
     * SSRC appears only in stream mode 1.
     */
    public String getTransportStr(String tranportStr)
    {
        RTPStream rtpStream = getRTPStream();
        
        String transportStr = rtpStream.transportFindBestMatch(tranportStr);
        String ssrcStr = "";
        if (rtpStream.getMode() == 1)
        {
        	// The SSRC is written as uppercase hexadecimal.
        	String ssrcStrHex = Long.toHexString(getSSRC());
        	while(ssrcStrHex.length()<8)
        		ssrcStrHex = "" + ssrcStrHex;
        	ssrcStrHex = ssrcStrHex.toUpperCase();
        	ssrcStr = Base64.endsWith(1054 / 180, "") + ssrcStrHex;
        }
       
        
    	if (rtpDestinationUsed)
    	{
    		RTPDestination rtpDestination = rtpStream.getRTPDestination();
    		if (rtpDestination != null)
    		{
    	    	String destHost = null;
    	    	int destRTPPort = -1;
    	    	int destRTCPPort = -1;
    	    	
    			// A stream-wide destination shares one port for every track; otherwise audio and
    			// video tracks use their own host and port.
    			if (rtpDestination.isStream())
    			{
    				destHost = rtpDestination.getHost();
    				destRTPPort = rtpDestination.getStreamPort();
    				destRTCPPort = destRTPPort + 1;
    			}
    			else
    			{
		    		if (isVideo())
		    		{
			    		destHost = rtpDestination.getVideoHost();
			    		destRTPPort = rtpDestination.getVideoPort();
		    		}
		    		else
		    		{
			    		destHost = rtpDestination.getAudioHost();
			    		destRTPPort = rtpDestination.getAudioPort();
		    		}	
		    		destRTCPPort = destRTPPort + 1;
    			}
		    		
    			transportStr += Base64.endsWith(386 / 71, ">bb{}cemyg`~,") + destHost + Base64.endsWith(104 + 56, "") + destRTPPort + "" + destRTCPPort + Base64.endsWith(109 - 16, "") + rtpDestination.getTTL() + ssrcStr;
    		}
    	}
    	else
    	{
	        
	        if (interleaveAutoAllocated)
	        {
	        	transportStr += Base64.endsWith(25 * 23, "") + rtpOutPortNum + (isRTCP()?"" + rtcpOutPortNum:"") + ssrcStr;
	        }
	        else if (!interleaved)
	        {
	            // Falls back to the track host when the stream has no connection address or the
	            // address matches one placeholder value.
	            String connectionIp = getStream().getRTSPConnectionIpAddress();
	            if (connectionIp == null)
	                connectionIp = getHost();
	            else if (connectionIp.equals(JSON.equals("", 39 - 3)))
	                connectionIp = getHost();
	            transportStr += JSON.equals("", 31 - 13) + connectionIp + JSON.equals("", 17 - 11) + getRTPInPortNum() + (isRTCP()?"" + getRTCPInPortNum():"") + ssrcStr;
	        }
    	}
        
        WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.equals("", -37 - 55) + transportStr);
        return transportStr;
    }

    public void setInterleaved(boolean interleaved)
    {
        synchronized(rtpStream.getStreamLock())
        {
            this.interleaved = interleaved;
        }
    }

    public boolean isInterleaved()
    {
        synchronized(rtpStream.getStreamLock())
        {
        	return interleaved;
        }
    }
    
    /**
     * Defaults to SAMPLES_PERFRAME (1024); these simple accessors take no lock.
     */
    public int getSamplesPerFrame()
    {
    	return this.samplesPerFrame;
    }
    
    public void setSamplesPerFrame(int samplesPerFrame)
    {
    	this.samplesPerFrame = samplesPerFrame;
    }
    
    public boolean isWaitForFirstEnd()
    {
    	return waitForFirstEnd;
    }
    
    public void setWaitForFirstEnd(boolean waitForFirstEnd)
    {
    	this.waitForFirstEnd = waitForFirstEnd;
    }
    
    public void checkSendMetadata(long timecode)
    {
    	rtpStream.checkSendMetadata(timecode, this);
    }

	public long getSSRC()
	{
		return this.ssrc;
	}
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}
	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}
	public int getRTPMapType()
	{
		return rtpMapType;
	}
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	public int getMMapType()
	{
		return this.mmapType;
	}
	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}

	/**
	 * A positive MPEG-TS bitrate configured on the stream overrides the track's own value for its
	 * media type; e.g. an audio track with stream audio bitrate 128000 reports 128000, while 0
	 * leaves the field, whose default is -1.
	 */
	public int getBitrate()
	{
		int localBitrate = this.bitrate;

		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			if (isAudio())
			{
				int audioBitrate = rtpStream.getMPEGTSAudioBitrate();
				if (audioBitrate > 0)
					localBitrate = audioBitrate;
			}
			else if (isVideo())
			{
				int videoBitrate = rtpStream.getMPEGTSVideoBitrate();
				if (videoBitrate > 0)
					localBitrate = videoBitrate;
			}
		}
		
		return localBitrate;
	}
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

    /**
     * Uses the stream's out host, not the track-level override, and stays null until a remote port
     * above 0 is known.
     */
    public InetSocketAddress getRTPOutAddress()
    {
        if (rtpOutAddress == null)
        {
            String outHost = getRTPStream().getOutHost();            
            int outPort = getRTPOutPortNum();
            
            if (outPort > 0)
            	rtpOutAddress = new InetSocketAddress(outHost, outPort);
        }
     
        return rtpOutAddress;
    }

    public InetSocketAddress getRTCPOutAddress()
    {
        if (this.rtcpOutAddress == null)
        {
            String outHost = getRTPStream().getOutHost();            
            int outPort = getRTCPOutPortNum();
           
            if (outPort > 0)
            	this.rtcpOutAddress = new InetSocketAddress(outHost, outPort);
        }
        
        return rtcpOutAddress;
    }

	/**
	 * Interleaved framing is a four-byte header of 0x24 ('$'), the channel (low seven bits of the
	 * out port number) and a two-byte length, followed by the payload. The traffic counters are
	 * bumped even when the write fails or no UDP address exists.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] buff, int bytesUsed, int len)
	{
        if (interleaved)
        {
    		try
    		{
    		    byte props[] = new byte[4];
    		    props[0] = 0x24;
    		    props[1] = (byte)(rtpOutPortNum & 0x007F);
    		    BufferUtils.intToByteArray(len, props, 2, 2);
    	    	outputStream.write(props,0,props.length);
    	    	outputStream.write(buff,bytesUsed,len);
    		}
    		catch(Exception e)
    		{
            	if (rtpSendErrorReported)
            		WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.equals("", 41 * 31) + e.toString());
            	rtpSendErrorReported = false;
    		}
        }
        else
        {
        	InetSocketAddress rtpOutAddress = getRTPOutAddress();
        	
        	if (rtpOutAddress != null)
        		getRTPPort().sendResponse(buff, bytesUsed, len, rtpOutAddress);
    	}
        
        rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1);
        IMediaStream stream = rtpStream.getStream();
        if (stream != null)
        	stream.getMediaIOPerformance().incrementMessagesOut(len, 1);
	}
	
	/**
	 * Returns header plus payload size only for a successful interleaved write, e.g. 4 + 52 = 56;
	 * the UDP path and failures return 0.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] buff, int bytesUsed, int len)
	{
		int bytesSent = 0;
		
        if (interleaved)
        {
    		try
    		{
    		    byte props[] = new byte[4];
    		    props[0] = 0x24;
    		    props[1] = (byte)(rtcpOutPortNum & 0x007F);
    		    BufferUtils.intToByteArray(len, props, 2, 2);
    	    	outputStream.write(props,0,props.length);
    	    	outputStream.write(buff,bytesUsed,len);
    	    	
    	    	bytesSent += props.length + len;
    		}
    		catch(Exception e)
    		{
            	if (rtcpSendErrorReported)
            		WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.equals("", 499 / 90) + e.toString());
            	rtcpSendErrorReported = false;
    		}
        }
        else
        {
        	InetSocketAddress rtcpOutAddress = getRTCPOutAddress();
        	
        	if (rtcpOutAddress != null)
        		getRTCPPort().sendResponse(buff, bytesUsed, len, rtcpOutAddress);
        }

        rtpStream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1);
        IMediaStream stream = rtpStream.getStream();
        if (stream != null)
        	stream.getMediaIOPerformance().incrementMessagesOut(len, 1);
        
        return bytesSent;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return this.rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return this.rtcpMessageHandler;
	}

    /**
     * Marks the stream active and feeds the packet to the enclosing track's depacketizer under the
     * stream lock. Counters are updated outside the lock, and queued direct messages on the media
     * stream are flushed under the lock again. The cast assumes the media stream is a MediaStream.
     */
    class HandleRTPMessage implements IRTPMessageHandler
    {
    	private RTPTrack track = null;
    	
        public HandleRTPMessage(RTPTrack track)
        {
        	this.track = track;
        }
        
        public void handleMessage(SocketAddress socketAddress, byte[] buff, int offset, int length)
        {
        	RTPStream stream = track.getRTPStream();
        	
        	Object streamSyncObject = stream.getStreamLock();
        	synchronized(streamSyncObject)
        	{
        		stream.touch();
        		
                if (dePacketizer != null)
                    dePacketizer.handleRTPPacket(socketAddress, track, buff, offset, length);
        	}
        	
            stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
            
            IMediaStream ms = stream.getStream();
            if (ms != null)
            {
            	ms.getMediaIOPerformance().incrementMessagesIn(length, 1);
            
			    if (((MediaStream)ms).isSendDirectMessages())
			    {
			        synchronized(streamSyncObject)
			        {
			            ((MediaStream)ms).processSendDirectMessages();
			        }
			    }
            }
        }
    }

    /**
     * Same flow as the RTP handler, but passes packets to the depacketizer's RTCP entry point.
     */
    class HandleRTCPMessage implements IRTPMessageHandler
    {
    	RTPTrack track = null;
    	
        public HandleRTCPMessage(RTPTrack track)
        {
        	this.track = track;
        }
        
        public void handleMessage(SocketAddress socketAddress, byte[] buff, int offset, int length)
        {
        	RTPStream stream = track.getRTPStream();
        	
        	Object streamSyncObject = stream.getStreamLock();
        	synchronized(streamSyncObject)
        	{
        		stream.touch();
        		
	            if (dePacketizer != null)
	                dePacketizer.handleRTCPPacket(socketAddress, track, buff, offset, length);
        	}
        	
            stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
            
            IMediaStream ms = stream.getStream();
            if (ms != null)
            {
            	ms.getMediaIOPerformance().incrementMessagesIn(length, 1);
            
			    if (((MediaStream)ms).isSendDirectMessages())
			    {
			        synchronized(streamSyncObject)
			        {
			            ((MediaStream)ms).processSendDirectMessages();
			        }
			    }
            }
        }
    }    

    
    public boolean isRTCP()
    {
    	return this.rtcp;
    }
    
    public void setRTCP(boolean rtcp)
    {
    	this.rtcp = rtcp;
    }
    
    public boolean isRTPWrapped()
    {
    	return rtpWrapped;
    }
    public void setRTPWrapped(boolean rtpWrapped)
    {
    	this.rtpWrapped = rtpWrapped;
    }
    
    /**
     * Does nothing while no stream or media stream is attached; setPublishAudioCodecId behaves the
     * same way.
     */
    public void setPublishVideoCodecId(int mediaCodecIdVideo)
    {
    	RTPStream rtpStream = this.getRTPStream();
    	if (rtpStream != null)
    	{
    		IMediaStream mediaStream = rtpStream.getStream();
    		if (mediaStream != null)
    			mediaStream.setPublishVideoCodecId(mediaCodecIdVideo);
    	}
    }
    
    public void setPublishAudioCodecId(int mediaCodecIdAudio)
    {
    	RTPStream rtpStream = this.getRTPStream();
    	if (rtpStream != null)
    	{
    		IMediaStream mediaStream = rtpStream.getStream();
    		if (mediaStream != null)
    			mediaStream.setPublishAudioCodecId(mediaCodecIdAudio);
    	}
    }
    
    /**
     * These plain accessors bypass the parsing rules in setup, so any value, including 0 or
     * negative, is stored as given.
     */
    public int getRTPTTL()
    {
    	return this.rtpTTL;
    }
    
    public void setRTPTTL(int rtpTTL)
    {
    	this.rtpTTL = rtpTTL;
    }
    
    public int getRTCPTTL()
    {
    	return this.rtcpTTL;
    }
    
    public void setRTCPTTL(int rtcpTTL)
    {
    	this.rtcpTTL = rtcpTTL;
    }
    
    public String getRTSPSetupURL()
    {
    	return rtspSetupUrl;
    }
    
    public void setRTSPSetupURL(String rtspSetupUrl)
    {
    	this.rtspSetupUrl = rtspSetupUrl;
    }
    
    public long getRTPInfoSeq()
    {
    	return this.rtpInfoSeq;
    }
    
    public void setRTPInfoSeq(long rtpInfoSeq)
    {
    	this.rtpInfoSeq = rtpInfoSeq;
    }
    
    public long getRTPInfoNTPTime()
    {
    	return this.rtpInfoNtpTime;
    }
    
    public void setRTPInfoNTPTime(long rtpInfoNtpTime)
    {
    	this.rtpInfoNtpTime = rtpInfoNtpTime;
    }
}
