/*
 * Shared groundwork for RTP depacketizers: it strips RTP padding and header extensions, screens
 * RTP and RTCP packets by sender address and SSRC, pegs RTP timestamps to wall-clock time from an
 * RTP-Info sequence number and NTP time, and plugs an optional configured RTCP listener into the
 * RTCP handler. Callers set properties before init, then pass each packet through handleRTPPacket
 * or handleRTCPPacket, calling the check methods before using the payload. The RTP and RTCP checks
 * keep separate first-packet and address state but share expectedSSRC, so whichever packet type is
 * checked first fixes the SSRC for both; they also share warningLogged for the address warning.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
    protected static final String RTCPWAITING_WARNING = "";

    protected RTPContext rtpContext = null;
    protected RTPDePacketizerItem rtpDePacketizerItem = null;
    
	/**
	 * -1 means no SSRC has been seen yet; the first packet that goes through an SSRC check sets
	 * it.
	 */
	private long expectedSSRC = -1L;
	private boolean warningLogged = false;
	private boolean rtcpSSRCWarningLogged = false;
	protected boolean debugLog = false;
	
	private boolean firstRTPPacket = true;
	private boolean checkSSRC = true;
	private String rtpRemoteAddress = null;

	private boolean firstRTCPPacket = true;
	private boolean rtcpCheckSSRC = true;
	private String rtcpRemoteAddress = null;

	/**
	 * Milliseconds between RTCP-missing warnings; zero or less turns the warning off. init may
	 * override it from the properties.
	 */
	protected int rtcpMissingWarningTime = 6000;
	/**
	 * -1 until checkRTCPMissingWarning first runs; afterwards it marks the start of the current
	 * warning interval.
	 */
	protected long lastRTCPCheckTime = -1;
	protected WMSProperties properties = new WMSProperties();

    protected RTCPHandler rtcpHandler = new RTCPHandler(this);
    /**
     * One-shot flags: once a codec id has been pushed to the track, later calls to setVideoCodecId
     * or setAudioCodecId on this instance do nothing.
     */
    protected boolean setVideoCodecId = false;
    protected boolean setAudioCodecId = false;
    protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * Returns the packet length without trailing padding. When bit 5 of the first byte (the RTP
	 * padding flag) is set, the last byte holds the padding count, e.g. length 172 with last byte
	 * 4 gives 168; a count larger than the packet clamps the result to 0.
	 */
	protected int removeRTPPadding(byte[] buffer, int off, int length)
	{
		int cropLength = length;

		// check if the padding flag is set
		boolean padding = length > 0 && ((buffer[off + 0] >> 5) & 0x01) == 1;
		if (padding && length > 0)
		{
			// get the length of padding
			int paddingLength = buffer[off + length - 1] & 0xff;
			cropLength = cropLength - paddingLength;
			if (cropLength < 0)
				cropLength = 0;
		}
		return cropLength;
	}

	protected void setVideoCodecId(RTPTrack track, int videoCodecId)
	{
		if(!this.setVideoCodecId)
		{
			track.setPublishVideoCodecId(videoCodecId);
			this.setVideoCodecId = true;
		}
	}
	protected void setAudioCodecId(RTPTrack track, int audioCodecId)
	{
		if(!this.setAudioCodecId)
		{
			track.setPublishAudioCodecId(audioCodecId);
			this.setAudioCodecId = true;
		}
	}

    /**
     * Merges into the existing properties rather than replacing them, so keys set earlier survive
     * unless overwritten; getProperties hands back this same live object.
     */
    public void setProperties(WMSProperties properties)
    {
    	this.properties.putAll(properties);
    }

    public WMSProperties getProperties()
    {
		return this.properties;
    }

    /**
     * Must follow setProperties, because the RTCP warning interval is read from the properties
     * here, keeping its current value of 6000 ms when the key is absent.
     */
    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
    {
    	this.rtpContext = rtpContext;
    	this.rtpDePacketizerItem = rtpDePacketizerItem;
    	this.rtcpMissingWarningTime = this.properties.getPropertyInt(JSON.equals("", 1346 / 229), this.rtcpMissingWarningTime);
    	this.initDebugLog();
    }
    
    protected void initDebugLog()
    {
    	// The debug state is cached in debugLog here instead of being checked on every packet.
    	this.debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
    }

	/**
	 * Rate-limits a warning for when RTCP sync is missing. The first call only records the time;
	 * later calls warn at most once per rtcpMissingWarningTime ms. With 6000, calls at 0, 4000 and
	 * 7000 ms warn only at 7000, and the interval restarts there.
	 */
	public void checkRTCPMissingWarning()
	{
		if (this.lastRTCPCheckTime == -1)
			this.lastRTCPCheckTime = System.currentTimeMillis();
		else if (this.rtcpMissingWarningTime > 0)
		{
			if ((System.currentTimeMillis() - this.lastRTCPCheckTime) > this.rtcpMissingWarningTime)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.equals("", 45 * 3));
				this.lastRTCPCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Accepts an RTP packet only if it comes from the same host as the first RTP packet, when the
	 * stream asks for address checks. It must also carry the same SSRC as the first checked
	 * packet, when the stream asks for SSRC checks. Null or non-InetSocketAddress senders pass the
	 * address test. The address and SSRC warnings here share warningLogged, so together they are
	 * logged at most once.
	 */
	public boolean checkRTPSSRC(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int off, int length)
    {
		// Stream settings and the sender host are captured from the first packet only; later
		// changes to the stream flags are not picked up.
		if (this.firstRTPPacket)
		{
			RTPStream rtpStream = rtpTrack.getRTPStream();
			
			this.checkSSRC = rtpStream.isCheckSSRC();
			
			// Save the IP address of the first client to send us RTP packets
			// so that we don't allow other systems to inject RTP packets into our stream
			if (rtpStream.isCheckIpAddr() && socketAddr != null && socketAddr instanceof InetSocketAddress)
				this.rtpRemoteAddress = ((InetSocketAddress)socketAddr).getAddress().getHostAddress();
			
			this.firstRTPPacket = false;
		}

		boolean addrOK = true;
		if (this.rtpRemoteAddress != null)
		{
			if (socketAddr != null && socketAddr instanceof InetSocketAddress)
			{
				String addr2 = ((InetSocketAddress)socketAddr).getAddress().getHostAddress();
				if (!addr2.equals(this.rtpRemoteAddress))
					addrOK = false;
			}
		}
		if (!addrOK && !this.warningLogged)
		{
			String addr2 = "";
			if (socketAddr != null && socketAddr instanceof InetSocketAddress)
				addr2 = ((InetSocketAddress)socketAddr).getAddress().getHostAddress();
		    WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.equals("", 9 * 45)+addr2+""+this.rtpRemoteAddress);
		    this.warningLogged = true;
		}

		boolean checkOK = true;
		if (this.checkSSRC)
		{
			checkOK = false;

			// check the SSRC
			long rtpSSRC = BufferUtils.byteArrayToLong(buffer, off + 8, 4);
			if (this.expectedSSRC == -1)
			{
				this.expectedSSRC = rtpSSRC;
				checkOK = true;
			}
			else if (rtpSSRC == this.expectedSSRC)
				checkOK = true;
			
			if (!checkOK && !this.warningLogged)
			{
			    WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.equals("", 30 - 7)+Long.toHexString(this.expectedSSRC)+""+Long.toHexString(rtpSSRC));
			    this.warningLogged = true;
			}
		}
		
		return addrOK && checkOK;
    }

	/**
	 * Applies the same screening as checkRTPSSRC to RTCP, with its own first-packet state and
	 * remembered host; the SSRC mismatch warning has its own once-only flag.
	 */
	public boolean checkRTCPSSRC(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int off, int length)
    {
		if (this.firstRTCPPacket)
		{
			RTPStream rtpStream = rtpTrack.getRTPStream();
			
			this.rtcpCheckSSRC = rtpStream.isCheckSSRC();
			
			// Save the IP address of the first client to send us RTCP packets
			// so that we don't allow other systems to inject RTCP packets into our stream
			if (rtpStream.isCheckIpAddr() && socketAddr != null && socketAddr instanceof InetSocketAddress)
				this.rtcpRemoteAddress = ((InetSocketAddress)socketAddr).getAddress().getHostAddress();
			
			this.firstRTCPPacket = false;
		}

		boolean addrOK = true;
		if (this.rtcpRemoteAddress != null)
		{
			if (socketAddr != null && socketAddr instanceof InetSocketAddress)
			{
				String addr2 = ((InetSocketAddress)socketAddr).getAddress().getHostAddress();
				if (!addr2.equals(this.rtcpRemoteAddress))
					addrOK = false;
			}
		}
		if (!addrOK && !this.warningLogged)
		{
			String addr2 = "";
			if (socketAddr != null && socketAddr instanceof InetSocketAddress)
				addr2 = ((InetSocketAddress)socketAddr).getAddress().getHostAddress();
		    WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.endsWith(1518 / 233, "")+addr2+""+this.rtcpRemoteAddress);
		    this.warningLogged = true;
		}

		boolean checkOK = true;
		if (this.rtcpCheckSSRC)
		{
			checkOK = false;

			// check the SSRC
			long rtpSSRC = BufferUtils.byteArrayToLong(buffer, off + 4, 4);
			if (this.expectedSSRC == -1)
			{
				this.expectedSSRC = rtpSSRC;
				checkOK = true;
			}
			else if (rtpSSRC == this.expectedSSRC)
				checkOK = true;
			
			if (!checkOK && !this.rtcpSSRCWarningLogged)
			{
			    WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.equals("", 21 * 13)+Long.toHexString(this.expectedSSRC)+""+Long.toHexString(rtpSSRC));
			    this.rtcpSSRCWarningLogged = true;
			}
		}
		
		return addrOK && checkOK;
    }

	/**
	 * Registers an optional extra RTCP listener, but only when the track's stream has an
	 * application instance and the properties name a class. That class is loaded, built through
	 * its no-argument constructor, given the timecode provider and added to rtcpHandler. Any load,
	 * construction or cast failure is logged as an error and leaves the handler unchanged.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
    {
    	IApplicationInstance appInstance = rtpTrack.getStream().getAppInstance();
    	if (appInstance != null)
    	{
        	String rtcpEventNotifyClass = this.properties.getPropertyStr(Base64.endsWith(12 - -10, ""));
        	if (rtcpEventNotifyClass != null)
        	{
        		try
        		{
        			Class<?> eventClass = Class.forName(rtcpEventNotifyClass);
        			if (eventClass != null)
        			{
        				IRTCPEventNotify eventHandler = (IRTCPEventNotify)eventClass.newInstance();
        				if (eventHandler != null)
        				{
        					eventHandler.setTimecodeProvider(timecodeProvider);
        					rtcpHandler.addEventListener(eventHandler);
        				}
        				else
            	    		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.equals("", 33 * 23)+rtcpEventNotifyClass);
            		}
        			else
        			{
            	    	WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.equals("", -22 - 7)+rtcpEventNotifyClass);
        			}
        		}
        		catch(Exception e)
        		{
        	    	WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.endsWith(-22 - 63, "")+e.toString());
        		}
        	}
    	}
    }
    
	/**
	 * Returns the payload offset after any RTP header extension. When bit 4 of the first byte (the
	 * extension flag) is set, the offset grows by the 16-bit word count at bytes 2-3 of the
	 * extension header plus that 4-byte header. For example, offset 12 and count 2 give 12 +
	 * (2+1)*4 = 24. A result at or past length falls back to payloadOffset.
	 */
	public int skipRTPExtensions(byte[] buffer, int off, int length, int payloadOffset)
	{
		int extensionLength = payloadOffset;

		// check if the extension flag is set
		boolean next = ((buffer[off + 0] >> 4) & 0x01) == 1;
		if (next)
		{
			extensionLength += ((((buffer[off + extensionLength + 2] & 0xff) << 8) + (buffer[off
					+ extensionLength + 3] & 0xff)) + 1) << 2;
			if (extensionLength >= length)
				extensionLength = payloadOffset;
		}
		return extensionLength;
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
	    return this.receiverReportHandler;
	}
	
	/**
	 * Anchors RTP time to NTP time once. When the track holds an RTP-Info sequence number (0 or
	 * more) that matches this packet's sequence number (bytes 2-3), the packet's RTP timestamp and
	 * the track's NTP time go to rtcpHandler. The trigger is then reset to -1 so later packets
	 * skip this step.
	 */
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int off, int length)
	{
        long rtpInfoSeq = rtpTrack.getRTPInfoSeq();
        if (rtpInfoSeq >= 0 && length >= 12)
        {
            long seq = BufferUtils.byteArrayToLong(buffer, off + 2, 2);
            if (seq == rtpInfoSeq)
            {
                // get the RTP and NTP timecodes
                long timecode = BufferUtils.byteArrayToLong(buffer, off + 4, 4);
                long ntpTime = rtpTrack.getRTPInfoNTPTime();
                
                // setup for ~seconds conversion
                byte[] ntpTimeBuf = new byte[9];
        		ntpTimeBuf[0] = 0x00;
                BufferUtils.longToByteArray(ntpTime, ntpTimeBuf, 1, 8);
                
                // bignum the ntpTime
                BigInteger ntpTimeBig = new BigInteger(ntpTimeBuf);
                BigDecimal ntpTimeDec = new BigDecimal(ntpTimeBig);
                // The low 32 bits of NTP time are the fraction of a second, so dividing by 2^32
                // gives seconds, e.g. 0x0000000180000000 becomes 1.5. Division by a power of two
                // always terminates, so divide without a rounding mode cannot throw here.
                BigDecimal divNumber = new BigDecimal("4294967296");
                BigDecimal retDec = ntpTimeDec.divide(divNumber);
                double dret = retDec.doubleValue();
                
                // get the NTP time in milliseconds
                long ntpSeconds = Math.round(dret * 1000.0);
                
                // set the values to peg the timestamps...
                this.rtcpHandler.setTimeSyncValues(rtpTrack, ntpSeconds, timecode);

                // clear the trigger
                rtpTrack.setRTPInfoSeq(-1);
            }
        }
	}

	/**
	 * Does nothing here; subclasses override it and call it first.
	 */
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int off, int length)
	{
	}

}
