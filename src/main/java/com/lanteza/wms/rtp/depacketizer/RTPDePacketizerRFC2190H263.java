/*
 * Assembles H.263 video frames from RTP packets by grouping packets on their RTP timestamp: a
 * packet with a new timestamp sends the frame built so far and starts another. Each packet's
 * payload header is skipped, and the rest is appended to the current RTPPacket only once RTCP time
 * sync is ready for that frame's timecode. The first payload of each frame is decoded to choose
 * key or inter type. If no key frame has appeared by a set frame count, every frame at a fixed
 * period from then on is marked as a key frame. startup registers RTCP handling with this object
 * as timecode provider, and getAdjTimecode maps the latest timestamp through RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence sequence = new RTPSequence();
    /**
     * Frame under assembly; after the first packet it is replaced as soon as it is sent.
     */
    private RTPPacket packet = null;

    private byte[] buffer = null;

    private BitWriter bitWriter = null;
    private long lastSeqCounter = -1;
    private int bitCount = 0;
    private int bitPosition = 0;

    private H263Frame frame = null;

    private byte[] headerBytes = null;
    private byte[] dataBytes = null;

    private Object lock = new Object();

    private long frameTimecode = -1;
    private long startTimecode = -1;
    private boolean waitForFirstEnd = false;

    private int gobCount = 0;
    private boolean gobPending = false;
    private int gobIndex = 0;
    private byte[] gobBytes = null;

    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    /**
     * Extends the 32-bit RTP timestamp across wraparound.
     */
    private RolloverLong timecode = new RolloverLong(32);

    private boolean dataReady = false;
    private long lastTimecode = -1;
    private RTPPacket pendingPacket = null;
    private boolean firstPacket = true;
    private byte[] gobHeader = null;

    /**
     * frameCount counts frames sent; lastKeyFrame is the frameCount at the last decoded key frame,
     * or -1 if none.
     */
    private long frameCount = 0;
    private long lastKeyFrame = -1;
    /**
     * Once set, forced key frames continue even after a real key frame arrives.
     */
    private boolean resyncing = false;
    /**
     * With no key frame by frame 300, frames 300, 348, 396 and so on are forced to key type.
     */
    private int intraRefreshStart = 300;
    private int intraRefreshPeriod = 48;

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
    {
        super.init(rtpContext, depacketizerItem);
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(5 - 58, ""));
        // Two zero bytes that are inserted ahead of a payload whose P bit is set.
        gobHeader = new byte[2];
    }

    public boolean canHandle(RTPTrack rtpTrack)
    {
        if (rtpTrack.isVideo())
        {
            String sampleType = rtpTrack.getSampleType();
            // Accepts only video tracks whose lower-cased sample type starts with a fixed prefix.
            if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith(16 + 42, "")))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int offset, int length)
    {
        super.handleRTCPPacket(sockAddr, rtpTrack, buf, offset, length);

        if (debugLog)
        {
            int l1 = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(29 * 43, "") + rtpTrack.getTrackId() + "" + length + Base64.endsWith(382 / 81, "") + DebugUtils.formatBytesShort(buf, offset, l1) + "");
        }

        if (!checkRTCPSSRC(sockAddr, rtpTrack, buf, offset, length))
            return;

        rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, buf, offset, length);
    }

    private final RTPPacket getOrCreatePacket(long timecode)
    {
        // New frames default to inter type; the first payload of the frame may change it.
        if (packet == null)
        {
            packet = new RTPPacket();
            packet.setType(IVHost.CONTENTTYPE_VIDEO);
            packet.setCodec(IVHost.CODEC_VIDEO_H263);
            // 2 = inter frame
            packet.setFrameType(2);
            packet.setTimecode(timecode);
        }
        return packet;
    }

    // packet came in, extract it
    @Override
    public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int offset, int length)
    {
        super.handleRTPPacket(sockAddr, rtpTrack, buf, offset, length);

        if (debugLog)
        {
            int l1 = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 13 * 55) + rtpTrack.getTrackId() + "" + length + JSON.equals("", 54 + 23) + DebugUtils.formatBytesShort(buf, offset, l1) + "");
        }

        // Receiver statistics are updated before the SSRC check, so rejected packets are counted
        // too.
        receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, buf, offset, length);

        if (!checkRTPSSRC(sockAddr, rtpTrack, buf, offset, length))
            return;

        // process packet
        int bufLength = removeRTPPadding(buf, offset, length);

        sequence.handleRTPPacket(rtpTrack, buf, offset, bufLength);

        long timeStamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
        timecode.set(timeStamp);

        int clockRate = rtpTrack.getTimescale();

        setVideoCodecId(rtpTrack, IVHost.CODEC_VIDEO_H263);

        // a new timestamp means the previous frame is complete
        long newTimecode = timecode.get();
        // frameTimecode follows every packet's timestamp, including packets whose payload is later
        // discarded.
        frameTimecode = newTimecode;
        // For timestamps 3000, 3000, 6000, the third packet sends the frame holding the first two
        // and opens one at 6000; a frame is therefore sent only when the next frame's first packet
        // arrives.
        if (packet != null && packet.getTimecode() != newTimecode)
        {
            sendPacket(rtpTrack, packet, false);
            frameCount++;
            packet = null;
        }

        if (packet == null)
            packet = getOrCreatePacket(newTimecode);

        try
        {
            // skip RTP headers
            int off2 = 12;
            off2 = skipRTPExtensions(buf, offset, bufLength, off2);

            // decode H263 payload header
            int headerLength = 0;
            // In byte 0, bit 2 is the P flag and bit 1 adds one more header byte; bit 0 is the top
            // bit of a 6-bit extra header length whose low 5 bits are the top of byte 1. For
            // example, bytes 0x01 and 0x18 give (1 << 5) + 3 = 35.
            boolean F = ((buf[offset + off2 + headerLength] >> 1) & 1) == 1;
            boolean Pbit = ((buf[offset + off2 + headerLength] >> 2) & 1) == 1;
            int extraHeaderHigh = buf[offset + off2 + headerLength] & 1;
            headerLength++;
            int extraHeaderLength = (extraHeaderHigh << 5) + ((buf[offset + off2 + headerLength] >> 3) & 0x1f);
            int endBits = buf[offset + off2 + headerLength] & 7;
            headerLength++;
            if (F)
                headerLength++;

            if (packet != null)
            {
                boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
                // Until RTCP time sync is ready for this frame's timecode, the payload is
                // discarded.
                if (!timeSyncReady)
                {
                    if (!timeSyncReady)
                        checkRTCPMissingWarning();
                }
                else
                {
                    if (extraHeaderLength > 0)
                        headerLength += extraHeaderLength;

                    // Emptiness is checked before the P-bit bytes are added, so the frame's first
                    // payload is still recognized.
                    boolean isEmptyPacket = packet.getSize() <= 0;

                    if (Pbit)
                    {
                        PacketFragment packetFrag = new PacketFragment(gobHeader);
                        packet.addFragment(packetFrag);
                    }

                    int payloadLength = bufLength - (off2 + headerLength);
                    if (payloadLength > 0)
                    {
                        // Frame type is decided only from the frame's first payload, which needs
                        // at least 5 bytes; a null decode keeps inter type.
                        if ((isEmptyPacket) && (payloadLength >= 5))
                        {
                            // 1 = key frame, 2 = inter frame
                            int frameType = 2;
                            H263Frame h263Frame = H263Utils.decodeH263Header(buf, offset + off2 + headerLength, payloadLength);
                            if (h263Frame != null)
                                frameType = h263Frame.frameType;

                            // frameCount here is the number of frames sent before this one.
                            if (frameType == 1)
                                lastKeyFrame = frameCount;

                            // no key frame seen yet: force periodic key frames from here on
                            if (lastKeyFrame < 0 && frameCount == intraRefreshStart)
                            {
                                WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(42 - 60, "") + intraRefreshStart);
                                resyncing = true;
                            }

                            // Forced key frames fall on every intraRefreshPeriod frames counted
                            // from intraRefreshStart.
                            if (resyncing && (((frameCount - intraRefreshStart) % intraRefreshPeriod) == 0))
                                frameType = 1;

                            packet.setFrameType(frameType);
                        }

                        PacketFragment packetFrag = new PacketFragment(buf, offset + off2 + headerLength, payloadLength);
                        packet.addFragment(packetFrag);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged; fragments already added to the frame stay in it.
            WMSLoggerFactory.getLogger(null).error(Base64.endsWith(90 + 84, "") + e.toString());
        }
    }

    public void startup(RTPTrack rtpTrack)
    {
        waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
        // Registers rtcpEventHandler with this object as its timecode provider so RTCP events can
        // query getAdjTimecode.
        rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }

    public void shutdown(RTPTrack rtpTrack)
    {

    }

    public long getAdjTimecode(RTPTrack rtpTrack)
    {
        // Returns -1 until a timestamp exists and RTCP time sync is ready for it; otherwise it
        // converts it using the track timescale.
        if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, frameTimecode))
            return rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
        return -1;
    }
}
