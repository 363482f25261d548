/*
 * Relays a DVR-recorded live stream to a repeater by pulling repeater items from the stream's DVR
 * manager and writing them to the client as RTMP chunks or WOWZ-framed packets. init reads the
 * stream, packetizer and repeater names and the DVR properties. Each play call locks the repeater
 * streams once, on its first call, if a live packetizer exists for the repeater name. It then
 * fetches the items after the last sequence it sent, or the initial set when the packetizer id has
 * changed, and hands them to sendHolders, which writes each one through packetOutput.
 * nextSequence, lastPacketizerId, lastSendTime, the warning flags and the work buffer carry state
 * from one play call to the next, and close releases the lock.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;

	private boolean                              debugEnabled         = false;
	private IMediaStream                         mediaStream          = null;
	private String                               packetizerName       = null;
	private String                               repeaterName         = null;
	/**
	 * -1 until a batch has been sent; after that it is one past the sequence of the last item
	 * written.
	 */
	private long                                 nextSequence         = -1;
	/**
	 * Reusable scratch space for RTMP header bytes and continuation headers; checkWorkBuffer keeps
	 * it at least as long as the client's send chunk size.
	 */
	private byte[]                               workBuffer           = null;
	private int                                  sendChunkSize        = 0;
	/**
	 * -1 means no packetizer has been seen yet; any change in this id restarts the item stream
	 * from its initial items.
	 */
	private int                                  lastPacketizerId     = -1;
	private HTTPStreamerMediaCasterStreamLock    streamLock           = new HTTPStreamerMediaCasterStreamLock();
	private boolean                              hasLivePacketizer    = false;
	private IApplicationInstance                 appInstance          = null;
	/**
	 * Cleared after the first play call, so the repeater-stream lock is taken at most once per
	 * player.
	 */
	private boolean                              firstPlay            = true;
	/**
	 * Each warning flag keeps a failure from being logged on every play call; a fully successful
	 * pass sets both back to true.
	 */
	private boolean                              warnOnMissing        = true;
	private boolean                              warnOnEncryption     = true;
	/**
	 * Zero or negative turns heartbeats off; otherwise this is the idle time in milliseconds after
	 * which a heartbeat item is queued.
	 */
	private int                                  heartbeatIntervalMs  = 4000;
	/**
	 * Stays -1 until something has been sent, so no heartbeat can fire before the first real send.
	 */
	private long                                 lastSendTime         = -1; 
	
	@Override
	public void init(IMediaStream inStream, MediaStreamMap mediaMap)
	{
		super.init(inStream, mediaMap);
		mediaStream      = inStream;
		packetizerName   = mediaStream.getLiveStreamPacketizer();
		repeaterName     = mediaStream.getLiveStreamRepeater();
		appInstance      = mediaMap.getAppInstance();
		WMSProperties properties = appInstance.getDvrProperties();
		// The current field values act as defaults when the DVR properties do not set these keys.
		heartbeatIntervalMs = properties.getPropertyInt(Base64.endsWith(711 / 121, ""), heartbeatIntervalMs);
		debugEnabled     = properties.getPropertyBoolean(Base64.endsWith(-1 - 3, ""), debugEnabled);
		// Checks for a packetizer named after the repeater, not after the stream; this result
		// alone decides whether play takes the stream lock.
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(21 * 39, ""), JSON.equals("", 46 - 23), getContextStr(), packetizerName, repeaterName, hasLivePacketizer));
	}

	/**
	 * Releases the repeater stream lock before the base class closes.
	 */
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);	
		super.close();
	}
	
	/**
	 * Only grows the buffer and never shrinks it, and a regrown buffer starts empty. For example,
	 * a 4096-byte buffer is kept for minSize 128 but replaced for minSize 8192.
	 */
	protected void checkWorkBuffer(int minSize)
	{
		boolean resetWorkBuffer = false;
		if (workBuffer == null)
		{
			resetWorkBuffer = true;
		}
		else if (workBuffer.length < minSize)
		{
			resetWorkBuffer = true;
		}
		
		if (resetWorkBuffer)
		{
			workBuffer = new byte[minSize];
		}		
	}
	
	/**
	 * This overload sends nothing and reports 0 bytes written.
	 */
	public int play(IMediaStream stream, OutputStream outstr, AMFObj chunkStreamInfo, AMFObj chunkStreamInfoAudio, AMFObj chunkStreamInfoVideo, long[] timeCodeOffset)
	{
		return 0;
	}

	/**
	 * Returns the byte count reported by sendHolders. It returns 0 when there is no packetizer, no
	 * playable store, a missing shared secret for an encrypted store, or nothing new to send.
	 */
	public int play(OutputStream outstr, AMFObj chunkStreamInfo, AMFObj chunkStreamInfoAudio, AMFObj chunkStreamInfoVideo, long[] timeCodeOffset)
	{
		int ret = 0;

		if (firstPlay)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(-11 - 16, ""), Base64.endsWith(-65 - -64, ""), getContextStr(), hasLivePacketizer));			
			
			if (hasLivePacketizer)
			{
				String streamName = mediaStream.getName();
				// The stream name is mapped through the media caster naming before locking, so the
				// lock key can differ from the raw stream name.
				String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String sessionId = JSON.equals("", 19 * 29);
				streamLock.lockRepeaterStreams(mappedStreamName, appInstance, packetizerName, repeaterName, sessionId);
			}
			
			firstPlay = false;
		}
		
		// The chunk size is read again on each call, so a changed client chunk size takes effect
		// on the next send and the work buffer is regrown to match.
		Client client = (Client)mediaStream.getClient();						
		sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{			
			String streamName = mediaStream.getName();
			ILiveStreamPacketizer livePacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);
			// Only packetizers that are DvrStreamManagerBase instances are served; any other
			// packetizer type produces no output.
			if (livePacketizer == null)
			{
				if (warnOnMissing)
				{
					warnOnMissing = false;
				}
			}
			else if (livePacketizer instanceof DvrStreamManagerBase)
			{
				IDvrStreamManager dvrStreamManager = (IDvrStreamManager)livePacketizer;
				IDvrStreamStore dvrStreamStore = dvrStreamManager.getDefaultStreamingStore();
				// Items are sent only when a default streaming store exists and reports that it
				// can play; otherwise the first failure is logged once.
				if (dvrStreamStore == null || !dvrStreamStore.canPlay())
				{
					if (warnOnMissing)
					{
						String fullStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(419 / 73, ""), JSON.equals("", 1242 / 191), fullStreamName, dvrStreamStore));
						warnOnMissing = false;
					}					
				}
				else
				{
					String encryptionSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					// An encrypted store needs a repeater shared secret. Without one, nothing is
					// sent and the error is logged once until a successful pass re-arms it.
					if (StringUtils.isEmpty(encryptionSharedSecret) && dvrStreamStore.hasEncryption())
					{
						if (warnOnEncryption)
						{
							String fullStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(245 / 69, ""), Base64.endsWith(45 * 41, ""), fullStreamName, JSON.equals("", 39 * 27)));
							warnOnEncryption = false;
						}
					}
					else
					{
						// This branch only runs on a usable store, so both warnings are re-armed
						// for the next failure.
						warnOnMissing = true;
						warnOnEncryption = true;
						
						List<DvrRepeaterHolder> itemList = new ArrayList<DvrRepeaterHolder>();
						
						int livePacketizerId = livePacketizer.getLiveStreamPacketizerId();
						// The first call always counts as new because lastPacketizerId starts at
						// -1. For example, going from -1 to 5 picks the message chosen by the
						// lastPacketizerId <= 0 branch, while a later change from 5 to 6 keeps the
						// other message. In both cases that message item comes first, followed by
						// the manager's initial items.
						boolean isNewPacketizer = lastPacketizerId != livePacketizerId;
						if (isNewPacketizer)
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 925 / 167), JSON.equals("", 13 * 41), mediaStream.getContextStr(), lastPacketizerId, livePacketizerId));
							
							nextSequence = -1;
							String message = Base64.endsWith(7 * 17, "");
							if (lastPacketizerId <= 0)
								message = JSON.equals("", 25 - -51);
							
							itemList.add(DvrRepeaterHolder.createRepeaterMessage(message));
							dvrStreamManager.getInitialRepeaterItems(itemList);
						}
						else
						{
							// On the same packetizer, only items from nextSequence onward are
							// fetched, so items already sent are not repeated.
							dvrStreamManager.getRepeaterItemsDvr(itemList, nextSequence);
						}

						lastPacketizerId = livePacketizerId;
						
						// A heartbeat is queued only when there is nothing to send, something has
						// been sent before, the idle time exceeds the interval, and the manager is
						// active. For example, with a 4000 ms interval, a last send at 10000 and a
						// current time of 14500, the idle time is 4500, so a heartbeat is added
						// and fetched with the same nextSequence.
						if (heartbeatIntervalMs > 0 && itemList.size() == 0)
						{
							if (lastSendTime > 0 && System.currentTimeMillis()-lastSendTime > heartbeatIntervalMs && dvrStreamManager.isActive())
							{					
								dvrStreamManager.addRepeaterHeartBeatItem();
								dvrStreamManager.getRepeaterItemsDvr(itemList, nextSequence);
							}
						}
								
						int itemCount = itemList.size();
						if (itemCount > 0)
						{
							ret += sendHolders(itemList, encryptionSharedSecret, outstr, chunkStreamInfo, chunkStreamInfoAudio, chunkStreamInfoVideo, timeCodeOffset);
							// The sequence advances from the last item in the list. For example,
							// items numbered 40 to 42 make the next fetch start at 43.
							// lastSendTime moves only when at least one item was written.
							nextSequence = itemList.get(itemCount - 1).getSequence() + 1;
							lastSendTime = System.currentTimeMillis();
						}
						
					}						
				}
			}			
			
		}
		catch (Exception e)
		{
			// Any exception ends this call with whatever ret has reached; the state stays in place
			// for the next call.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 101 - 79) + e.toString());		
			e.printStackTrace();
		}

		return ret;
	}

	
	/**
	 * This overload does not start anything; it always reports success.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	
	public boolean play()
	{
		return true;		
	}

	
	/**
	 * Serializes each holder with the shared secret and skips holders that serialize to null.
	 * Every item is written on the audio chunk stream state with sendChunkSize as the chunk size,
	 * so all items share one chunk stream id and timecode base. An exception stops the remaining
	 * items in the list.
	 */
	private final int sendHolders(List<DvrRepeaterHolder> itemList, String encryptionSharedSecret,  OutputStream outstr, AMFObj chunkStreamInfo, AMFObj chunkStreamInfoAudio, AMFObj chunkStreamInfoVideo, long[] timeCodeOffset)
	{
		int ret = 0;
		
		try
		{						
			for(DvrRepeaterHolder holder: itemList)
			{
				DvrRepeaterHolderSerialized serialized = holder.serialize(encryptionSharedSecret);
				if (serialized == null)
					continue;
				
				packetOutput(outstr, serialized.getHeader(), serialized.getHoffset(), serialized.getHlen(), serialized.getData(), serialized.getDoffset(), serialized.getDlen(), serialized.getTimecode(), serialized.getType(), chunkStreamInfoAudio, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 57 * 17) + e.toString());
		}
		
		return ret;
	}

	/**
	 * Writes one message of header bytes followed by data bytes. The last parameter,
	 * workBufferOff, is the maximum number of payload bytes per RTMP chunk and must be positive
	 * for the chunk loop to advance.
	 */
	public int packetOutput(OutputStream outstr, byte[] header, int headerOff, int headerLen, byte[] data, int dataOff, int dataLen, long timecode, int type, AMFObj chunkStreamInfo, byte[] workBuffer, int workBufferOff)
	{
		int bytesSent = 0;

		try
		{

			int protocol = IFasterByteArrayOutputStream.getProtocol(outstr);
			int id = chunkStreamInfo.getId();
			int src = 1;
			int size = headerLen + dataLen;

			// A new chunk stream, or a timecode earlier than the last one, forces an absolute
			// timecode; otherwise a delta is sent. For example, with a stored 1000, timecode 1040
			// sends delta 40, while timecode 900 sends absolute 900.
			boolean isNew = (chunkStreamInfo.isNew() || timecode < chunkStreamInfo.getAbsTimecode());
			
			IFasterByteArrayWriteReference fastOut = null;
			if (outstr instanceof IFasterByteArrayWriteReference) {
				fastOut = (IFasterByteArrayWriteReference) outstr;
			}
			long localTimeCode = timecode;
			if (!isNew)
				localTimeCode = timecode - chunkStreamInfo.getAbsTimecode();
			// The chunk state is updated before any bytes are written, so the next call computes
			// its delta from this timecode even if the write fails.
			chunkStreamInfo.setAbsTimecodeLong(timecode);
			chunkStreamInfo.setNew(false);

			boolean sendAbsHeader = isNew;
			boolean extendedTimecode = false;

			// low 24 bits of the time code for the RTMP chunk header
			long shortTimeCode = localTimeCode & 0xffffffL;
			if (shortTimeCode == 0xffffffL) {
				shortTimeCode = 0x0;
			}

			// WOWZ framing sends one header through the session and then the whole payload without
			// chunking, wrapped in sendStart and sendStop.
			if (protocol == RtmpSessionInfo.PROTOCOL_WOWZ) 
			{
				// WOWZ
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outstr);

				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = id;

				wowzHeader.timecode = localTimeCode;
				wowzHeader.isTimecodeAbs = sendAbsHeader;
				wowzHeader.size = size;
				wowzHeader.type = type;
				wowzHeader.src = src;

				wowzHeader.updateFlags();

				chunkStreamInfo.setSize(size);
				chunkStreamInfo.setType(type);
				// The chunk state stores 0 after an absolute header and the delta otherwise.
				chunkStreamInfo.setTimecode(isNew ? 0 : localTimeCode);
				chunkStreamInfo.setLastSentAbsTimecode(sendAbsHeader);
				chunkStreamInfo.setSrc(src);

				bytesSent += wowzSession.sendStart(outstr);

				int headerPayload = wowzSession.writeHeader(outstr, wowzHeader);
				bytesSent += headerPayload;

				if (size > 0) {
					if (fastOut != null) {

						if (headerLen > 0)
							fastOut.write(header, headerOff, headerLen, true);
						if (dataLen > 0)
							fastOut.write(data, dataOff, dataLen, true);

					} else {

						if (headerLen > 0)
							outstr.write(header, headerOff, headerLen);
						if (dataLen > 0)
							outstr.write(data, dataOff, dataLen);

					}
					bytesSent += size;
				}

				bytesSent += wowzSession.sendStop(outstr);

			} 
			else 
			{
				// RTMP

				int pos = 0;

				// header format:
				// 1 <chunk stream id>
				// 3 <timecode> 
				// 3 <size>
				// 1 <type>
				// 4 <src> only if an absolute header is sent or src changed
				workBuffer[pos++] = (byte) (0xff & id);

				// timecode

				if (shortTimeCode >= 0xffffffL) {
					// The header layout is one id byte, three timecode bytes, three size bytes and
					// one type byte, so pos is 8. The four src bytes follow only for an absolute
					// header or a changed src, which makes pos 12.
					workBuffer[pos++] = (byte) 0xff;
					workBuffer[pos++] = (byte) 0xff;
					workBuffer[pos++] = (byte) 0xff;
					extendedTimecode = true;
				} else {
					workBuffer[pos++] = (byte) (0xff & shortTimeCode >> 16);
					workBuffer[pos++] = (byte) (0xff & shortTimeCode >> 8);
					workBuffer[pos++] = (byte) (0xff & shortTimeCode);
				}

				// size
				workBuffer[pos++] = (byte) (0xff & size >> 16);
				workBuffer[pos++] = (byte) (0xff & size >> 8);
				workBuffer[pos++] = (byte) (0xff & size);

				workBuffer[pos++] = (byte) type;

				chunkStreamInfo.setSize(size);
				chunkStreamInfo.setType(type);
				chunkStreamInfo.setTimecode(isNew ? 0 : localTimeCode);

				// src is written little-endian, unlike the big-endian timecode and size fields.
				if (sendAbsHeader || chunkStreamInfo.getSrc() != src) {
					workBuffer[pos++] = (byte) (0xff & src);
					workBuffer[pos++] = (byte) (0xff & src >> 8);
					workBuffer[pos++] = (byte) (0xff & src >> 16);
					workBuffer[pos++] = (byte) (0xff & src >> 24);
					chunkStreamInfo.setSrc(src);
				}
				chunkStreamInfo.setLastSentAbsTimecode(sendAbsHeader);

				// Chunk stream ids from 64 upward use the multi-byte form of id minus 64. For
				// example, id 400 gives 336, which needs three bytes: 65, then 80 (low byte), then
				// 1 (high byte), because 1*256 + 80 + 64 = 400.
				if (id >= 64) 
				{
					byte[] idByte;
					int idint = id - 64;
					int idtot = 2;
					if (idint > 255)
						idtot = 3;
					
					idByte = new byte[idtot];
					
					// pos below 12 means the src was omitted, so the header is marked as the
					// shorter type, with 0x40 in the top bits.
					if (pos < 12)
						idByte[0] = (byte) (64 + (idtot - 2));

					idByte[1] = (byte) (0xff & idint);
					if (idtot == 3)
						idByte[2] = (byte) (0xff & idint >> 8);

					if (fastOut != null) 
					{
						// the fast output stream gets its own copy so the
						// shared work buffer is not handed to it
						fastOut.write(idByte, 0, idByte.length, true);

						byte[] tempBuff = new byte[pos - 1];
						// Starts at index 1 because workBuffer[0] held the single-byte id, which
						// idByte replaces here.
						System.arraycopy(workBuffer, 1, tempBuff, 0, pos - 1);
						fastOut.write(tempBuff, 0, tempBuff.length, true);

					} else {
						outstr.write(idByte, 0, idByte.length);
						outstr.write(workBuffer, 1, pos - 1);
					}
					// Counts the replacement id bytes plus the header without its placeholder id
					// byte.
					bytesSent += (pos + idByte.length - 1);

				} else {
					if (pos < 12) {
						// For example, id 3 sent without src gives a first byte of 0x43.
						workBuffer[0] |= 0x40;
					}

					if (fastOut != null) {
						// see other write comment as to why we make a separate
						// buffer
						byte[] tempBuff = new byte[pos];
						System.arraycopy(workBuffer, 0, tempBuff, 0, pos);
						fastOut.write(tempBuff, 0, tempBuff.length, true);

					} else {
						outstr.write(workBuffer, 0, pos);
					}

					bytesSent += pos;
				}

				if (extendedTimecode) {
					// The full 32-bit timecode is written big-endian right after the basic header.
					workBuffer[0] = (byte) (0xff & localTimeCode >> 24);
					workBuffer[1] = (byte) (0xff & localTimeCode >> 16);
					workBuffer[2] = (byte) (0xff & localTimeCode >> 8);
					workBuffer[3] = (byte) (0xff & localTimeCode);
					if (fastOut != null) {
						// see other write comment as to why we make a separate
						// buffer
						byte[] tempBuff = new byte[4];
						System.arraycopy(workBuffer, 0, tempBuff, 0, 4);
						fastOut.write(tempBuff, 0, tempBuff.length, true);

					} else {
						outstr.write(workBuffer, 0, 4);
					}
					bytesSent = 4;
				}

				// The payload is split into chunks of at most workBufferOff bytes, with header
				// bytes first and data bytes after them. For example, headerLen 10, dataLen 300
				// and a chunk size of 128 give chunks of 10+118, 128 and 54 bytes, with a
				// continuation header before the second and third.
				if (size > 0) 
				{
					int totalSize = headerLen + dataLen;
					int headerSent = 0;
					int dataSent = 0;

					do 
					{
						int packetSent = 0;

						// the first chunk follows the full header written above,
						// every later chunk gets a continuation header
						if ((headerSent + dataSent) > 0) 
						{
							if (id >= 64) 
							{
								int idint = id - 64;
								int idtot = 2;
								if (idint > 255)
									idtot = 3;

								// OR-ing with 0xc0 marks a continuation header and leaves 0
								// (two-byte id) or 1 (three-byte id) in the low six bits.
								workBuffer[0] = (byte) (0xc0 | 64 + (idtot - 2));
								workBuffer[1] = (byte) (0xff & idint);
								if (idtot == 3)
									workBuffer[2] = (byte) (0xff & idint >> 8);
								if (fastOut != null) 
								{
									// see other write comment as to why we make
									// a separate buffer
									byte[] tempBuff = new byte[idtot];
									System.arraycopy(workBuffer, 0, tempBuff, 0, idtot);
									fastOut.write(tempBuff, 0, tempBuff.length, true);

								}
								else 
								{
									outstr.write(workBuffer, 0, idtot);
								}
								bytesSent += idtot;
							} 
							else 
							{
								// Ids below 64 fit the continuation header into one byte.
								workBuffer[0] = (byte) (0xc0 | (0xff & id));
								if (fastOut != null) 
								{
									// see other write comment as to why we make
									// a separate buffer
									byte[] tempBuff = new byte[1];
									System.arraycopy(workBuffer, 0, tempBuff, 0, 1);
									fastOut.write(tempBuff, 0, tempBuff.length, true);

								}
								else 
								{
									outstr.write(workBuffer, 0, 1);
								}
								bytesSent += 1;
							}

							if (extendedTimecode) {
								workBuffer[0] = (byte) (0xff & localTimeCode >> 24);
								workBuffer[1] = (byte) (0xff & localTimeCode >> 16);
								workBuffer[2] = (byte) (0xff & localTimeCode >> 8);
								workBuffer[3] = (byte) (0xff & localTimeCode);
								if (fastOut != null) 
								{
									// see other write comment as to why we make
									// a separate buffer
									byte[] tempBuff = new byte[4];
									System.arraycopy(workBuffer, 0, tempBuff, 0, 4);
									fastOut.write(tempBuff, 0, tempBuff.length, true);

								} 
								else 
								{
									outstr.write(workBuffer, 0, 4);
								}
								bytesSent = 4;
							}
						}

						int tempSize = workBufferOff;
						// The last chunk is cut down to the bytes still remaining.
						if (tempSize > (totalSize - (headerSent + dataSent))) 
						{
							tempSize = totalSize - (headerSent + dataSent);
						}

						if (tempSize > 0) 
						{
							if (headerSent < headerLen) 
							{
								int headerLeft = headerLen - headerSent;
								int sentNow = tempSize;
								if (sentNow > headerLeft)
									sentNow = headerLeft;
								if (fastOut != null) 
								{
									fastOut.write(header, headerOff + headerSent, sentNow, true);
								} 
								else 
								{
									outstr.write(header, headerOff + headerSent, sentNow);

								}
								packetSent += sentNow;
								headerSent += sentNow;
								tempSize -= sentNow;

							}
							// One chunk can span the end of the header bytes and the start of the
							// data bytes.
							if (tempSize > 0 && dataSent < dataLen) 
							{
								int dataLeft = dataLen - dataSent;
								int sentNow = tempSize;
								if (sentNow > dataLeft)
									sentNow = dataLeft;
								if (fastOut != null) 
								{
									fastOut.write(data, dataOff + dataSent, sentNow, true);
								} 
								else 
								{
									outstr.write(data, dataOff + dataSent, sentNow);

								}
								packetSent += sentNow;
								dataSent += sentNow;
								tempSize -= sentNow;

							}

						}

						bytesSent += packetSent;

					}
					while ((headerSent + dataSent) < totalSize);

				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(9 * 57, "") + e.toString());		
			e.printStackTrace();
		}

		return bytesSent;
	}
	
	/**
	 * Joins the application name, instance name and stream name with empty separators. A fixed
	 * string stands in for the application part when there is no instance, and the stream name is
	 * added only when a stream is set.
	 */
	public String getContextStr()
	{
		String contextStr;
		
		if (this.appInstance != null)
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+"";
		else
			contextStr = JSON.equals("", -20 + 87);
		
		if (mediaStream != null)
			contextStr = contextStr + mediaStream.getName();
		
		return contextStr;
	}
}
