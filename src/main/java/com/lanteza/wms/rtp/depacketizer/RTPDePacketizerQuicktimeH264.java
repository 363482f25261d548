/*
 * Reassembles video frames from RTP packets whose payload carries H.264 data behind a
 * QuickTime-style payload header, and extracts the codec configuration from an embedded sample
 * description. handleRTPPacket parses each packet's payload header. Until codec configuration is
 * known, any sample-description pieces are collected across consecutive sequence numbers in
 * fragmentBuffer; on the end flag, parsePayloadDescription walks the boxes and stores one atom's
 * body through setCodecConfig. The remaining payload bytes are added as fragments to the current
 * RTPPacket, which is sent when the RTP marker bit is set or flushed early on a sequence gap.
 * startup registers the RTCP event handler with this object as timecode provider, and
 * getAdjTimecode maps the last frame timecode through the RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    /**
     * Extended RTP sequence number of the current packet; its longValue is compared with
     * frameStartSeq and lastFragmentSeq to detect gaps.
     */
    private RTPSequence sequence = new RTPSequence();
    /**
     * Frame under assembly; null between frames and while resynchronizing.
     */
    private RTPPacket packet = null;

    /**
     * Sample-description bytes gathered so far, or null when no collection is in progress;
     * lastFragmentSeq is the sequence number of the last piece appended, or -1.
     */
    private byte[] fragmentBuffer = null;
    private long lastFragmentSeq = -1;
    /**
     * Guards only setCodecConfig; the packet-handling state is not synchronized.
     */
    private Object lock = new Object();

    /**
     * Timecode and sequence number of the last packet accepted into a frame, -1 until one is
     * accepted; used for gap detection and by getAdjTimecode.
     */
    private long frameTimecode = -1;
    private long frameStartSeq = -1;
    /**
     * While true, packets are dropped until a marker-bit packet ends a frame, so assembly begins
     * on a frame boundary; startup overwrites it from the track setting.
     */
    private boolean waitForFrameStart = true;

    /**
     * Counts packets dropped while waiting for a frame start; it is only logged.
     */
    private int packetCount = 0;

    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    /**
     * Extends the 32-bit RTP timestamp across wraparound so timecodes keep increasing.
     */
    private RolloverLong timecode = new RolloverLong(32);
    /**
     * Latched true once configuration is stored here or reported by the track; it also stops
     * sample-description collection.
     */
    private boolean codecConfigReady = false;

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
    {
        super.init(rtpContext, depacketizerItem);
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(23 * 33, ""));
    }

    public boolean canHandle(RTPTrack rtpTrack)
    {
        // Accepts only video tracks whose lower-cased sample type starts with a fixed prefix.
        if (rtpTrack.isVideo())
        {
            String sampleType = rtpTrack.getSampleType();
            if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith(53 * 39, "")))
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
            WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 61 * 13) + rtpTrack.getTrackId() + "" + length + JSON.equals("", 47 * 23) + DebugUtils.formatBytesShort(buf, offset, l1) + "");
        }

        // RTCP packets from an unexpected SSRC stop here and never reach rtcpHandler.
        if (!checkRTCPSSRC(sockAddr, rtpTrack, buf, offset, length))
            return;

        rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, buf, offset, length);
    }

    public void setCodecConfig(RTPTrack rtpTrack, byte[] buf, int offset, int length)
    {
        synchronized (lock)
        {
            // Copies the atom body out of buf so the track keeps its own array.
            byte[] codecConfig = new byte[length];
            System.arraycopy(buf, offset, codecConfig, 0, length);
            rtpTrack.setCodecConfig(codecConfig);
            codecConfigReady = true;
        }
    }

    @Override
    protected boolean isCodecConfig(RTPTrack rtpTrack)
    {
        // Once true the track is not asked again.
        if (!codecConfigReady)
            codecConfigReady = rtpTrack.isCodecConfig();
        return codecConfigReady;
    }

    @Override
    protected byte[] getCodecConfig(RTPTrack rtpTrack)
    {
        return rtpTrack.getCodecConfig();
    }

    public static String logTimeContext(RTPTrack rtpTrack)
    {
        // Builds a log prefix from the stream name (fixed text when the track is null) and the
        // current time in the default time zone and locale.
        String timeStr = "";
        Date now = new Date();
        FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.endsWith(-10 - -4, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        timeStr = (rtpTrack == null ? JSON.equals("", 1104 / 218) : rtpTrack.getStream().getStreamName()) + Base64.endsWith(753 / 127, "") + dateFormat.format(now) + JSON.equals("", 103 + 24);
        return timeStr;
    }

    public void parsePayloadDescription(RTPTrack rtpTrack, byte[] buf)
    {
        String dataFormat = "";
        if (buf.length >= 4)
            dataFormat = BufferUtils.byteArrayToString(buf, 0, 4);

        // The buffer must begin with a fixed 4-byte format tag; anything else, including a buffer
        // shorter than 4 bytes, is ignored.
        if (!dataFormat.equals(Base64.endsWith(7 * 23, "")))
            return;

        // Boxes start at offset 8; each has a 2-byte length and a 2-byte name, and the next box
        // begins at offset + boxLength + 4, so a zero length still advances by 4.
        int offset = 8;
        while (offset < buf.length)
        {
            int boxLength = BufferUtils.byteArrayToInt(buf, offset, 2);
            String boxName = BufferUtils.byteArrayToString(buf, offset + 2, 2);
            try
            {
                if (boxName.equals(Base64.endsWith(-27 - -14, "")))
                {
                    // A matching box holds a sample description entry with a 4-byte length and
                    // 4-byte codec type; the entry ends at offset2 + boxLength2.
                    int offset2 = offset + 4;
                    int boxLength2 = BufferUtils.byteArrayToInt(buf, offset2, 4);
                    int endBoxLength2 = offset2 + boxLength2;
                    String codecType = BufferUtils.byteArrayToString(buf, offset2 + 4, 4);
                    if (codecType.equals(Base64.endsWith(29 + 2, "")))
                    {
                        int offset3 = offset2 + 8;
                        // skip the fixed-size fields of the sample description entry
                        offset3 += 8 + 4 + 4 + 4 + 4 + 2 + 2 + 4 + 4 + 4 + 2;

                        // length-prefixed name
                        int nameLength = BufferUtils.byteArrayToInt(buf, offset3, 1);
                        String codecName = BufferUtils.byteArrayToString(buf, offset3 + 1, nameLength);
                        offset3 += nameLength + 1;

                        // walk the extension atoms up to the end of the entry
                        offset3 += 30;
                        // Each atom's 4-byte length includes its 8-byte header; for example a
                        // 40-byte atom at offset3 = 100 yields 32 bytes from 108, and the walk
                        // moves to 140. A zero length ends the walk, since it would otherwise
                        // never advance.
                        do
                        {
                            int atomLength = BufferUtils.byteArrayToInt(buf, offset3, 4);
                            if (atomLength == 0)
                                break;

                            String atomType = BufferUtils.byteArrayToString(buf, offset3 + 4, 4);
                            // Only one atom type is stored; if it appears more than once, the last
                            // occurrence overwrites the earlier ones.
                            if (atomType.equals(JSON.equals("", 50 - -25)))
                            {
                                setCodecConfig(rtpTrack, buf, offset3 + 8, atomLength - 8);
                            }

                            offset3 += atomLength;
                        }
                        while (offset3 < endBoxLength2);
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception while reading a box is logged and the walk continues with the next
                // box.
                WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.equals("", 71 + 60) + e.toString());
                e.printStackTrace();
            }
            offset += boxLength + 4;
            // The walk ends once four or fewer bytes remain from the next box start.
            if (offset + 4 >= buf.length)
                break;
        }
    }

    // packet came in, extract it
    @Override
    public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int offset, int length)
    {
        super.handleRTPPacket(sockAddr, rtpTrack, buf, offset, length);

        if (debugLog)
        {
            int l1 = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 3 * 59) + rtpTrack.getTrackId() + "" + length + JSON.equals("", 12 - -21) + DebugUtils.formatBytesShort(buf, offset, l1) + "");
        }

        // Receiver report statistics are updated before the SSRC check, so they also count packets
        // that the check rejects.
        receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, buf, offset, length);

        if (!checkRTPSSRC(sockAddr, rtpTrack, buf, offset, length))
            return;

        // process packet
        int bufLength = removeRTPPadding(buf, offset, length);

        // The sequence tracker sees the padding-stripped length.
        sequence.handleRTPPacket(rtpTrack, buf, offset, bufLength);

        // The RTP timestamp is bytes 4 to 7 of the fixed header.
        long timeStamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
        timecode.set(timeStamp);
        setVideoCodecId(rtpTrack, IVHost.CODEC_VIDEO_H264);

        try
        {
            // The marker bit is the top bit of header byte 1 and flags the last packet of a frame.
            boolean markerBit = ((buf[offset + 1] >> 7) & 1) == 1;

            // skip RTP headers
            int off2 = 12;
            // off2 is relative to offset: the 12-byte fixed header plus any header extension.
            off2 = skipRTPExtensions(buf, offset, bufLength, off2);

            // payload header flags
            off2 += 0;
            int NAL_unit_type = (buf[offset + off2] >> 2) & 3;
            // In the first payload header byte, bit 1 flags the first packet of a frame (later
            // used as the key-frame flag), and bit 0 flags a sample-description block after the
            // header.
            boolean first_packet_of_frame = ((buf[offset + off2] >> 1) & 1) == 1;

            // The top bit of the second byte flags an extension block after any sample-description
            // block.
            boolean extensionPresent = ((buf[offset + off2 + 1] >> 7) & 1) == 1;

            int segmentSequence = ((buf[offset + off2 + 2] >> 7) & 1) == 1 ? 1 : 0;

            // The payload header is 4 bytes; the blocks after it are addressed from off2 +
            // nalLength.
            int nalLength = 4;
            int payloadLength = 0;
            int nalFragmentSize = 0;
            boolean fragmentStart = false;
            boolean fragmentEnd = false;
            boolean slicePayloadSpec = (buf[offset + off2 + 0] & 1) == 1;
            if (slicePayloadSpec)
            {
                boolean headerFlag7 = ((buf[offset + off2 + nalLength + 0] >> 7) & 1) == 1;
                boolean headerFlag6 = ((buf[offset + off2 + nalLength + 0] >> 6) & 1) == 1;
                // In the block header, bits 5 and 4 flag the first and last piece of a sample
                // description, and bytes 2 and 3 give the block length including its 4-byte
                // header, rounded up to a multiple of 4; for example 37 becomes 40, carrying 36
                // data bytes.
                fragmentStart = ((buf[offset + off2 + nalLength + 0] >> 5) & 1) == 1;
                fragmentEnd = ((buf[offset + off2 + nalLength + 0] >> 4) & 1) == 1;
                nalFragmentSize = (((buf[offset + off2 + nalLength + 2] & 0xff) << 8) + (buf[offset + off2 + nalLength + 3] & 0xff));
                int fragmentPad = (4 - (nalFragmentSize % 4));
                if (fragmentPad == 4)
                    fragmentPad = 0;
                nalFragmentSize += fragmentPad;

                int fragmentDataLength = nalFragmentSize - 4;
                // A piece is used only if its length covers its own header and the whole block
                // lies inside the packet.
                boolean fragmentInPacket = fragmentDataLength >= 0 && (off2 + nalLength + nalFragmentSize) <= bufLength;

                if (!isCodecConfig(rtpTrack))
                {
                    // A piece that overruns the packet discards any partial collection.
                    if (!fragmentInPacket)
                    {
                        fragmentBuffer = null;
                        lastFragmentSeq = -1;
                    }
                    else if (fragmentStart)
                    {
                        fragmentBuffer = new byte[nalFragmentSize - 4];
                        System.arraycopy(buf, offset + off2 + nalLength + 4, fragmentBuffer, 0, fragmentBuffer.length);
                        lastFragmentSeq = sequence.longValue();
                    }
                    else if (fragmentBuffer != null && lastFragmentSeq != -1 && sequence.longValue() == (lastFragmentSeq + 1))
                    {
                        byte[] tempBuffer = new byte[fragmentBuffer.length + (nalFragmentSize - 4)];
                        System.arraycopy(fragmentBuffer, 0, tempBuffer, 0, fragmentBuffer.length);
                        System.arraycopy(buf, offset + off2 + nalLength + 4, tempBuffer, fragmentBuffer.length, (nalFragmentSize - 4));
                        fragmentBuffer = tempBuffer;
                        lastFragmentSeq = sequence.longValue();
                    }

                    if (fragmentEnd)
                    {
                        // On the end flag the collected bytes are parsed; lastFragmentSeq is reset
                        // even with no buffer, so later continuations are ignored until the next
                        // start piece.
                        if (fragmentBuffer != null)
                        {
                            parsePayloadDescription(rtpTrack, fragmentBuffer);
                            fragmentBuffer = null;
                        }
                        lastFragmentSeq = -1;
                    }
                }
                // The block is skipped in the media payload even when codec configuration is
                // already known or the piece was unusable.
                payloadLength += nalFragmentSize;
            }

            // skip the optional extension block, padded to 4 bytes
            int nalUnitSize = 0;
            if (extensionPresent)
            {
                // Its length comes from bytes 2 and 3 of its header and is padded to 4 bytes in
                // the same way.
                nalUnitSize = (((buf[offset + off2 + nalLength + payloadLength + 2] & 0xff) << 8) + (buf[offset + off2 + nalLength + payloadLength + 3] & 0xff));
                int fragmentPad = (4 - (nalUnitSize % 4));
                if (fragmentPad == 4)
                    fragmentPad = 0;
                nalUnitSize += fragmentPad;
                payloadLength += nalUnitSize;
            }
            if (waitForFrameStart)
            {
                // The marker-bit packet itself is dropped as well; recording its sequence number
                // lets the next packet pass the gap check and open the first frame.
                if (markerBit)
                {
                    frameTimecode = timecode.get();
                    frameStartSeq = sequence.longValue();
                    waitForFrameStart = false;
                }
                packetCount++;
                packet = null;

                if (debugLog)
                    WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.endsWith(13 * 15, "") + packetCount);
            }
            else
            {
                long seq = sequence.longValue();
                // The expected packet is frameStartSeq + 1; anything else is a reorder, a
                // duplicate or a loss.
                if (frameStartSeq != -1 && (frameStartSeq + 1) != seq)
                {
                    boolean flushPacket = false;

                    // Late or duplicate packets are dropped without changing any state.
                    if (seq <= frameStartSeq)
                    {
                        if (debugLog)
                            WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.equals("", 212 / 42) + seq + Base64.endsWith(39 - 15, "") + frameStartSeq);
                        return;
                    }
                    else if (frameStartSeq + 2 == seq)
                    {
                        flushPacket = true;
                        if (debugLog)
                            WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.endsWith(310 / 67, "") + seq + Base64.endsWith(913 / 228, "") + frameStartSeq);
                        if (frameTimecode == -1 || packet == null || frameTimecode == timecode.get())
                        {
                            waitForFrameStart = true;
                            packetCount = 0;
                        }
                    }
                    else
                    {
                        // A larger gap always flushes and waits for the next frame end.
                        flushPacket = true;
                        waitForFrameStart = true;
                        packetCount = 0;
                        if (debugLog)
                            WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.endsWith(181 / 44, "") + seq + Base64.endsWith(1031 / 170, "") + frameStartSeq);
                    }

                    if (flushPacket)
                    {
                        if (packet != null)
                        {
                            if (debugLog)
                                WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.endsWith(94 + 70, ""));
                            // The partial frame goes out with the true flag passed to sendPacket,
                            // unlike a frame completed by the marker bit.
                            sendPacket(rtpTrack, packet, true);
                        }
                        packet = null;
                    }
                    // While resynchronizing, the current packet is dropped too.
                    if (waitForFrameStart)
                    {
                        packet = null;
                        return;
                    }
                }

                // The accepted packet becomes the reference for the next gap check.
                frameTimecode = timecode.get();
                frameStartSeq = sequence.longValue();

                if (debugLog)
                    WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 492 / 162)
                            + (bufLength - (off2 + nalLength + payloadLength))
                            + JSON.equals("", 21 - 28) + timecode + JSON.equals("", 19 * 37) + markerBit
                            + Base64.endsWith(290 / 65, "") + sequence.longValue());

                // add rtp payload
                if (off2 + nalLength + payloadLength < bufLength)
                {
                    // Frame type and timecode come from the first packet of the frame that carries
                    // media.
                    if (packet == null)
                    {
                        // 1 = key frame, 2 = inter frame
                        int frameType = 2;
                        if (first_packet_of_frame)
                            frameType = 1;

                        packet = new RTPPacket();
                        packet.setType(IVHost.CONTENTTYPE_VIDEO);
                        packet.setCodec(IVHost.CODEC_VIDEO_H264);
                        packet.setFrameType(frameType);
                        packet.setTimecode(timecode.get());
                    }

                    // The fragment spans from the end of the skipped blocks to the unpadded end of
                    // the packet.
                    PacketFragment frag = new PacketFragment(buf, offset + off2 + nalLength + payloadLength, bufLength - (off2 + nalLength + payloadLength));
                    packet.addFragment(frag);
                }

                // The marker bit completes the frame, which is sent and cleared.
                if (markerBit && packet != null)
                {
                    sendPacket(rtpTrack, packet, false);
                    packet = null;
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions, such as a header read beyond the end of a short packet, are logged; the
            // packet is dropped, and state already updated for it stays as it is.
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.equals("", 55 * 7) + e.toString());
            e.printStackTrace();
        }
    }

    public void startup(RTPTrack rtpTrack)
    {
        // This must run before packets arrive so that the wait flag matches the track setting.
        waitForFrameStart = rtpTrack.isWaitForFirstEnd();
        rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }

    public void shutdown(RTPTrack rtpTrack)
    {

    }

    public long getAdjTimecode(RTPTrack rtpTrack)
    {
        // Returns -1 until a frame timecode exists and RTCP time sync is ready for it; otherwise
        // it converts that timecode using the track timescale.
        if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, frameTimecode))
            return rtcpHandler.convertTimeSyncTimecode(frameTimecode, rtpTrack.getTimescale());
        return -1;
    }
}
