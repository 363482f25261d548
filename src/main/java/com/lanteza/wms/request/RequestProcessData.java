/*
 * Parses bytes read from a client connection into RTMP-style chunk-stream messages, or WOWZ-framed
 * messages when the client's protocol is WOWZ, and dispatches each message once it is complete.
 * Per-channel AMFObj containers on the client collect chunk data across reads. Bytes left from the
 * previous read are joined to the front of the new buffer, and an incomplete tail is stored back
 * on the client for the next call. Complete audio, video and data messages go to the client's
 * media stream for their source id. Control messages update chunk size, buffer time or ping state.
 * Function, data and shared-object messages become RequestFunction entries that are dispatched
 * through RequestProcessFunctions, and unfinished functions are kept on the client between calls.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData {
	
	/**
	 * Window in milliseconds for spotting a late packet stamped just before a 24-bit timestamp
	 * wrap: the channel's current absolute time must have wrapped by at most this much, and the
	 * new timestamp must lie within this much of 0xFFFFFF.
	 */
	public static final long TIMEROLLOVERSLOP = 250;

	/**
	 * Byte range to parse: myData holds the bytes, index is the first byte to parse, and myDataLen
	 * is the exclusive end offset into myData, not a count measured from index.
	 */
	static public class ContentChunk {
		public byte[] 	myData = null;
		public int 		myDataLen = 0;
		public int 		index = 0;				
	}
	
	/**
	 * Logs the client id, closes the MINA session and ignores any error from close, then removes
	 * the client from the vhost by id; when vhost is null it returns right after logging.
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.equals("", 63 * 53) + client.getClientId());
		if (vhost == null || client == null)
			return;
		IoSession ioSession = client.getIoSession();
		if (ioSession != null)
		{
			try {
				ioSession.close();
			} catch (Exception e) {}
		}
		vhost.removeClient(client.getClientId());		
	}
	
	/**
	 * Dispatches only a function whose data is complete: it is processed on its own, removed from
	 * restFunctions so it is not handled twice, and the client is touched. A partial function
	 * stays in the list to collect more data.
	 */
	public static void flushFunction(IVHost vhost, Client client, List restFunctions, RequestFunction restFunc)
	{
		if (!restFunc.isPartial())
		{
			List processFunctions = new ArrayList();
			processFunctions.add(restFunc);
			RequestProcessFunctions.processFunctions(vhost, client, processFunctions);
			restFunctions.remove(restFunc);
			client.touch();
		}
	}
	
	/**
	 * Parses data from index for len bytes. restFunctions collects the functions built here; at
	 * the end any still-partial ones move to the client. The buffer is always released in finally,
	 * so the caller must not use it afterwards, and exceptions are logged rather than thrown.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer data, int index, int len, List restFunctions)
	{
		boolean outputErr = false;
		
		try
		{
			byte[] 					leftOverData = client.getLeftOverData();
			int 					leftOverMissing = client.getLeftOverMissing();
			int 					leftOverCID = client.getLeftOverCID();
			// Leftover state is read once and then cleared, so it survives only if this call again
			// ends partway through a header or chunk and stores it again.
			client.clearLeftOverData();
			
			// Offsets below are absolute indexes into the backing array, so index and len address
			// it directly.
			data.position(0);
			int offs = index;
			byte[] byteData = data.array();
			
			ContentChunk [] contentChunks = null;
			
			if (leftOverData != null)
			{
				// When the missing count is unknown (0, the stored bytes ended mid-header) or
				// larger than the new data, all new bytes are appended to the leftover in one
				// copy. Example: 5 leftover bytes, missing 0, len 100 gives one 105-byte chunk
				// parsed from 0.
				if (leftOverMissing <= 0 || leftOverMissing > len) {
					contentChunks = new ContentChunk[1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverData.length + len;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(byteData, offs, contentChunks[0].myData, leftOverData.length, len);
				} else {
					// Otherwise the leftover is completed with exactly leftOverMissing new bytes,
					// and the rest of the buffer is parsed in place as a second chunk. Example: 10
					// leftover, missing 6, offs 4, len 20 gives chunk 0 of 16 bytes and chunk 1
					// from 10 to 24; if missing equals len, only chunk 0 exists.
					contentChunks = new ContentChunk[leftOverMissing < len ? 2 : 1];
					contentChunks[0] = new ContentChunk();
					contentChunks[0].myDataLen = leftOverMissing + leftOverData.length;
					contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
					System.arraycopy(byteData, offs, contentChunks[0].myData, leftOverData.length, leftOverMissing);
					if (contentChunks.length > 1) {
						contentChunks[1] = new ContentChunk();
						contentChunks[1].myDataLen = offs + len;
						contentChunks[1].myData = byteData;
						contentChunks[1].index = offs+leftOverMissing;
					}
				}
			} else {
				// Nothing left over: the buffer is parsed in place from offs to offs + len.
				contentChunks = new ContentChunk[1];
				contentChunks[0] = new ContentChunk();
				contentChunks[0].myDataLen = offs + len;
				contentChunks[0].myData = byteData;
				contentChunks[0].index = offs;
			}
			
			// Partial functions from earlier calls are copied into a local map keyed by channel id
			// and put back into restFunctions, so new chunks on the same channel can find them.
			// The client's map is cleared here and refilled at the end.
			Map partialFunctions = new HashMap();
			Map clientPartialFunctions = client.getPartialFunctions();
			Iterator iterator = clientPartialFunctions.keySet().iterator();
			while(iterator.hasNext())
			{
				Integer eachPartialFunctionKey = (Integer)iterator.next();
				partialFunctions.put(eachPartialFunctionKey, clientPartialFunctions.get(eachPartialFunctionKey));
				restFunctions.add(clientPartialFunctions.get(eachPartialFunctionKey));
			}
			client.clearPartialFunctions();
					
			// Per-client list indexed by channel id; it persists across calls, so a message split
			// over several reads keeps its collected chunks and header fields.
			List amfObjs = client.getReqAMFObjs();
						
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			
			AMFObj obj = null;
	        AMFObjChunk chunk = null;
			// Local copy of the negotiated chunk size; a set-chunk-size message later in the same
			// buffer changes it for the chunks that follow.
			int receiveChunkSize = client.getReceiveChunkSize();
			IMediaStream lastStream = null;
			int lastSrc = -1;
			int functionNumber = -1;
			int streamID=0;
			int lastCID = -1;
			int cID = -1;

			boolean byteContainerFull = false;
			WOWZSession wowzSession = null;
			WOWZHeader wpkt = null;
			int type = 0;
			int size = 0;
			int remaining =0;
			int chunkSize = 0;
			int headerSize = 0;
			int protocol = client.getProtocol();
			wowzSession = client.getWowzSession();
			
			// Chunks are parsed in order; i is the read position within the current chunk's array.
			for(int m=0; m < contentChunks.length; m++) {				
				int i = contentChunks[m].index;
				byte[] contentData = contentChunks[m].myData;
				int contentLen = contentChunks[m].myDataLen;
				
				while (true) {
					// start of this chunk header, used to rewind when the data is incomplete
					int startIndex = i;
					// Reset for every header so that only the last, incomplete header's count is
					// stored.
					leftOverMissing = 0;
					chunkSize=0;
					headerSize = 0;
					int extraHeaderSize = 0;
					int dataDelta = 0;
				    // WOWZ framing: the session parses the header, and parsing stops when no
				    // header can be parsed or the header plus up to 512 body bytes is not yet in
				    // the buffer.
				    if (protocol == RtmpSessionInfo.PROTOCOL_WOWZ) {
				    	wpkt = null;
				    	// A stored leftOverCID means the previous call ended inside a WOWZ message
				    	// body on that channel, so the next bytes continue it with no new header.
				    	if (leftOverCID >= 0)
				    	{
				    		cID = leftOverCID;
				    		leftOverCID = -1;
				    	} else {
				    		int leftover = contentLen-i;
				    		wpkt = wowzSession.parseHeader(contentData, i, leftover);
				    		
				    		if (wpkt == null)
				    			break;
				    		
				    		headerSize = wowzSession.getHeaderSize(wpkt.flags);	
				    		
				    		if ((i + headerSize + Math.min(wpkt.size, 512)) > contentLen)
				    			break;
				    		
				    		i += headerSize;
				    		WOWZProtocolMsgResponse res = wowzSession.handleMessage(wpkt, contentData, i,Math.min(wpkt.size, 512));
				    		
				    		// Action 2 from the session closes the connection.
				    		if (res.action == 2)
				    		{
				    			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith(7 * 13, "") + res.description);
				    			killConnection(vhost, client);
				    		}
				    		
				    		// Protocol messages are consumed here, at most 512 bytes, and never
				    		// reach an AMFObj.
				    		if (wpkt.isProtocol) {
				    			if (wowzSession.handleProtocolMessage(wpkt, contentData, i,Math.min(wpkt.size, 512)).action == 2)
				    			{
				    				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.equals("", 15 - 48) + res.description);
				    				killConnection(vhost, client);
				    			}
				    			i += Math.min(wpkt.size, 512);
				    			continue;
				    		}
				    		
				    		cID = wpkt.cid;
				    	}
				    	
				    	// Looks up or creates the channel's AMFObj, padding the list with nulls so
				    	// set(cID) is in range. Example: cID 5 with list size 2 adds nulls at 2 to
				    	// 5, then sets index 5. lastCID skips the lookup for consecutive chunks on
				    	// one channel.
				    	if (lastCID!=cID) {
				            obj = (cID<amfObjs.size())	?
				                           (AMFObj)amfObjs.get(cID)	: null;
				            if (obj == null) {
				                obj = new AMFObj(cID,client.getObjectEncoding());
				                while (amfObjs.size() <= cID) {
				                    amfObjs.add(null);
				                }
				                amfObjs.set(cID, obj);
				            }
				            lastCID = cID;
				        }
				    	
				    	// Only a fresh WOWZ header sets size, type, source and timecode; a
				    	// continuation keeps the values already on obj.
				    	if (wpkt != null) {
					    	obj.setSize(wpkt.size);
							obj.setType(wpkt.type);
							obj.setSrc(wpkt.src);
							
					    	if (wpkt.isTimecodeAbs)
					    		obj.setAbsTimecodeLong(wpkt.timecode);
					    	else
					    		obj.incAbsTimecode(wpkt.timecode);
				    	}
										    	
						type = obj.getType();
						size = obj.getSize();
						// remaining is the number of bytes still needed to finish the message. A
						// negative value means the container already holds more than the declared
						// size: the code logs up to 128 bytes from the header start as hex, closes
						// the connection and goes on with remaining 0.
						remaining = size - obj.getByteContainerLevel();
						
						if (remaining < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.equals("", 5 + 34);

							String dataStr = "";
							if (startIndex>=0)
							{
								int wantLen = 128;
								if (wantLen > contentLen - startIndex)
									wantLen = contentLen - startIndex;
								if (wantLen > 0) {
									dataStr = BufferUtils.encodeHexString(contentData, startIndex, wantLen);
								}
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class)
								.error(Base64.endsWith(-34 - -21, "") + client.getClientId() + "" + flashVer + JSON.equals("", 51 - -39) + headerSize + "" + obj.getByteContainerLevel() + "" + dataStr);

							if (!outputErr) {
								outputErr = true;
							}
							
							killConnection(vhost, client);

							remaining = 0;	
						}
						
						// WOWZ has no fixed chunk size: all remaining body bytes are taken, or
						// whatever is left in the buffer, in which case leftOverCID records the
						// channel so the next call continues the body.
						chunkSize = remaining;
						if (chunkSize > (contentLen - i)) {
							chunkSize = contentLen - i;
							leftOverCID = cID;
						}

				    }
				    else			
					switch(contentData[i] & 0xc0) {
						case 0x00:	// 12 bytes headers
							headerSize = 12;
							break;
						case 0x40:	// 8 bytes headers
							headerSize = 8;
							break;
						case 0x80:	// 4 bytes headers
							headerSize = 4;
							break;
						case 0xc0:	// 1 byte headers
							headerSize =  1;
							break;
						default:
							{
								String flashVer = client.getFlashVer();
								if(flashVer == null)
									flashVer = JSON.equals("", 69 + 76);

								String dataStr = "";
								if (startIndex>=0)
								{
									int wantLen = 128;
									if (wantLen > contentLen - startIndex)
										wantLen = contentLen - startIndex;
									if (wantLen > 0) {
										dataStr = BufferUtils.encodeHexString(contentData, startIndex, wantLen);
									}
								}

								WMSLoggerFactory.getLogger(RequestProcessData.class)
									.error(Base64.endsWith(62 - 20, "") + client.getClientId() + "" + flashVer + Base64.endsWith(127 + 62, "") + (contentData[i]&0xC0) + Base64.endsWith(70 + 109, "") + dataStr);

								if (!outputErr) {
									outputErr = true;
								}
								
								killConnection(vhost, client);
								
							}
					}
					if (protocol != RtmpSessionInfo.PROTOCOL_WOWZ) {
						extraHeaderSize = 0;
						// The low six bits give the channel id. Values 0 and 1 mean one or two
						// more bytes follow, and the id becomes 64 plus their value. i is left on
						// the last id byte so the shared i++ below steps past it.
						cID = contentData[i] & 0x3f;
						if(cID <= 1){  // packet is 2 bytes or more
							i++;
							extraHeaderSize += cID+1;
							// The extra id bytes are not all here yet: step back to the first
							// header byte and stop, so these bytes are saved as leftover.
							if (i + extraHeaderSize > contentLen) {
								i--;
								break;
							}
							cID = 64 + BufferUtils.byteArrayToInt(contentData, i, extraHeaderSize, true);
							i += -1 + extraHeaderSize;
						}
												
						if (lastCID!=cID) {
				            obj = (cID<amfObjs.size())	?
				                           (AMFObj)amfObjs.get(cID)	: null;
				            if (obj == null) {
				                obj = new AMFObj(cID,client.getObjectEncoding());
				                while (amfObjs.size() <= cID) {
				                    amfObjs.add(null);
				                }
				                amfObjs.set(cID, obj);
				            }
				            lastCID = cID;
				        }
	
						// Test to see if this header will be stop before the "header bytes + cid" 
						if (i + headerSize + extraHeaderSize > contentLen) {
							i = startIndex;
							break;
						}
						
						// Steps past the last byte of the basic header.
						i++;
						
						long t2 = -1;
						// A 3-byte timestamp; the value 0xFFFFFF flags a 4-byte extended timestamp
						// that follows the message header.
						if(headerSize >= 4) {	// header type >=4 has timecode
							t2 = BufferUtils.byteArrayToInt(contentData, i, 3, false);
							obj.setLongTimecode(t2==0xFFFFFF);
							i += 3;
						}
		
						if(headerSize >= 8) {	// header type >=8 has size and type but not source
							int s2 = BufferUtils.byteArrayToInt(contentData, i, 3, false);
							i += 3;
							obj.setSize(s2);
							// One byte of message type follows the 3-byte length.
							obj.setType(contentData[i] & 0xff);
							i++;
						}
		
						if(headerSize == 12) {	// header type == 12 has source
			
							obj.setSrc(BufferUtils.byteArrayToInt(contentData, i, 4, true));
							i += 4;
						}
						
						if (obj.isLongTimecode()) {
							// test to see if there is enough data for timecode
							if (i + 4 > contentLen) {
								i = startIndex;
								break;
							}
							t2 = BufferUtils.byteArrayToLong(contentData, i, 4, false);
							i += 4;
						}
						
						type = obj.getType();
						size = obj.getSize();
						// chunkSize starts at the negotiated size and is cut to what the message
						// still needs. Example: size 300, chunk size 128 and 256 bytes already
						// held gives remaining 44, so chunkSize is 44.
						chunkSize = receiveChunkSize;
						
						// reset the byte container
						if (headerSize >= 4)
							obj.clearByteContainer();
						// Headers of 4 or more bytes start a new message, so any partial data on
						// this channel is dropped; 1-byte headers continue the current message.
						remaining = obj.getSize() - obj.getByteContainerLevel();
						if (remaining < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.endsWith(6 - -1, "");

							String dataStr = "";
							if (startIndex>=0)
							{
								int wantLen = 128;
								if (wantLen > contentLen - startIndex)
									wantLen = contentLen - startIndex;
								if (wantLen > 0) {
									dataStr = BufferUtils.encodeHexString(contentData, startIndex, wantLen);
								}
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class)
								.error(Base64.endsWith(42 - -9, "") + client.getClientId() + "" + flashVer + JSON.equals("", 8 - -24) + headerSize + "" + obj.getByteContainerLevel() + "" + dataStr);

							if (!outputErr) {
								outputErr = true;
							}
							
							killConnection(vhost, client);

							remaining = 0;	
						}
						if (remaining < chunkSize) {
							chunkSize = remaining;
						}

						// Test to see if there is enough data for this chunk
						if (i + chunkSize > contentLen) {
							// we don't have enough yet for this chunkSize
							
							// figure out how much is missing from this chunk
							leftOverMissing = chunkSize - (contentLen - i);
							
							// go back to the start of the chunk header
							i = startIndex;
							// leftOverMissing lets the next call finish exactly this chunk from
							// the new bytes before it parses the rest in place.
							break;
						}
						
						// A 1-byte header carries no timestamp, so the channel's last timecode is
						// reused; for 4- and 8-byte headers without an extended value, t2 is
						// stored as the channel's timecode delta.
						if (t2 == -1) {
							t2 = obj.getTimecode();
						} else {
							if (headerSize < 12 && !obj.isLongTimecode()) {
								obj.setTimecode(t2);
							}
						}
																	
						// wait until we are at the beginning of a packet before we update the timecode
						if (obj.isByteContainerEmpty()) {
							long oldtime = obj.getAbsTimecode();
							// An extended timestamp is taken as the absolute time.
							if (obj.isLongTimecode()) {
								obj.setAbsTimecodeLong(t2);
								JSON.equals("", 785 / 194);
							}
							else if (headerSize == 12) {
								// A 12-byte header carries an absolute 24-bit time, so the current
								// absolute time is split into its upper bits (timeMS) and low 24
								// bits (timeKey).
								long timeModCNow = obj.getAbsTimecode();
								long timeMS = (timeModCNow & ~0xffffffl);
								long timeKey = (timeModCNow & 0xffffffl);
								/*
								 * See if on rollover point where timestamps
								 *  will "wrap". We place an arbitrary constraint of 250 ms
								 *  otherwise we assume this is just a renegade pkt.
								 */
								if ((timeMS > 0) &&
										(timeKey <= TIMEROLLOVERSLOP) && (t2 > (0xFFFFFF - TIMEROLLOVERSLOP)))
								{
									// The packet is placed before the wrap. Example: absolute
									// 0x1000064 gives timeMS 0x1000000 and timeKey 100; with t2
									// 0xFFFFF0 the new time is 0xFFFFF0, not 0x1FFFFF0.
									long newtime = (timeMS-(1l<<24)) + t2;
									obj.setAbsTimecodeLong(newtime);
									Base64.endsWith(-16 - -59, "");
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.endsWith(224 / 59, "") + timeMS + Base64.endsWith(21 + 57, "") + timeKey + Base64.endsWith(21 * 57, "") +t2 + Base64.endsWith(1422 / 214, "")+newtime);
								} else {
									// Otherwise the 24-bit value is applied as the absolute time;
									// on a channel whose absolute time was still 0, it also
									// becomes the channel's timecode.
									obj.setAbsTimecodeShort(t2);

									if (oldtime == 0) {
										obj.setTimecode(t2);
									}
									Base64.endsWith(113 - 23, "");
								}
							} else {
								// 4- and 8-byte headers carry a delta that is added to the
								// absolute time.
								obj.incAbsTimecode(t2);
								JSON.equals("", 1175 / 182);
							}
						}
					}

					List byteContainer = null;
					// The per-client counter goes up once per chunk and is stamped on the channel,
					// so the check below can see how many chunks ago each channel last received
					// data.
					long guid = client.incAndGetLastReqChunkCounter();
					chunk = null;
					
					// Actually add the data to the current message
					obj.addChunk(contentData, i, chunkSize);
					obj.incByteContainerLevel(chunkSize);
					obj.setChunkCounter(guid);
					
					// When the message is complete its chunks are taken and the container is
					// cleared, so the next chunk on this channel starts a new message. chunk keeps
					// the first piece, which the control payloads below read from.
					byteContainerFull = obj.isByteContainerFull();
					
					// see if this is the last chunk for the message
					if(byteContainerFull) {

						// Flush message
						byteContainer = obj.getChunks();
						if (byteContainer.size() > 0) {
							chunk = (AMFObjChunk)byteContainer.get(0);
						}
						// clear
						obj.clearByteContainer();
						obj.setLongTimecode(false);
					}
					
	                /* Check to see if and how much we are out of sync on packet sizes */
	                if ((guid % 100) == 0) {
	                	long totalBytes = 0;
	                	long pendingBytes = 0;
	                	long maxDelta = 0;
	                    for(int ca = 0; ca< amfObjs.size(); ca++){
	                        AMFObj amfData = (AMFObj)amfObjs.get(ca);
	                        if(amfData == null) {
	                            continue;
	                        }
	                        long byteContainerLevel = amfData.getByteContainerLevel();
	                        if (byteContainerLevel <= 0) {
	                        	continue;
	                        }
	                        totalBytes += byteContainerLevel;
	                        if(amfData.getChunkCounter()!=guid) {
	                        	// channels with ids up to 63 are not counted as pending
	                        	if (amfData.getId() <= 63)
	                        		continue;
	                            long delta = guid - amfData.getChunkCounter();
	                            if (delta > maxDelta)
	                            	maxDelta = delta;
	                        	pendingBytes += byteContainerLevel;
	                        }
	                    }
	                    
	                    long maxPendingReadBytes = client.getMaximumPendingReadBytes();
	                    if (maxPendingReadBytes > 0)
	                    {
	                    	if (pendingBytes > maxPendingReadBytes)
	                    	{
								String flashVer = client.getFlashVer();
								if (flashVer == null)
									flashVer = JSON.equals("", 909 / 248);

								WMSLoggerFactory.getLogger(RequestProcessData.class)
									.error(Base64.endsWith(1494 / 223, "") + client.getClientId() + "" + flashVer + Base64.endsWith(47 * 51, "") + type + JSON.equals("", -23 - -20) + obj.getSize() + Base64.endsWith(7 * 31, "") + pendingBytes + "" + maxPendingReadBytes);
	                    		
								killConnection(vhost, client);
	                    	}
	                    	
	                    }
	                }

					if(byteContainerFull) {
						
						// Complete media and data messages with a source id above 0 go to the
						// client's stream for that id. The lookup is reused while the source stays
						// the same, and a stream owned by another client is not used.
						if((type == IVHost.CONTENTTYPE_AUDIO || type == IVHost.CONTENTTYPE_VIDEO ||
								type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3) && (obj.getSrc() > 0)) {
							if (obj.getSrc() != lastSrc)
							{
								lastStream = streams.getStream(client, obj.getSrc());
							}
							if(lastStream != null) {
								IClient streamClient = lastStream.getClient();
								if (streamClient != null)
								{
									if (streamClient.getClientId() != client.getClientId())
									{
										lastStream = null;
									}
								}							
							}
							if(lastStream != null) {
								
								lastSrc = obj.getSrc();
								
								size = obj.getSize();
								
								if(type == IVHost.CONTENTTYPE_AUDIO) {
									lastStream.setAudioSize(size);
									lastStream.setAudioTC(obj.getAbsTimecode());
									lastStream.setHeaderSize(headerSize);
									lastStream.startAudioPacket();
									
									for(int j=0; j<byteContainer.size(); j++) {
										AMFObjChunk eachChunk = (AMFObjChunk)byteContainer.get(j);
										lastStream.addAudioData(eachChunk.buffer, eachChunk.offset, eachChunk.len);
									}
								}							
								else if(type == IVHost.CONTENTTYPE_VIDEO) {
									lastStream.setVideoSize(size);
									lastStream.setVideoTC(obj.getAbsTimecode());
									lastStream.setHeaderSize(headerSize);
									lastStream.startVideoPacket();
									
									for(int j=0; j<byteContainer.size(); j++) {
										AMFObjChunk eachChunk = (AMFObjChunk)byteContainer.get(j);
										lastStream.addVideoData(eachChunk.buffer, eachChunk.offset, eachChunk.len);
									}
									
								}							
								else if(type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3) {
									lastStream.setDataType(type);
									lastStream.setDataSize(size);								
									lastStream.setDataTC(obj.getAbsTimecode());
									lastStream.setHeaderSize(headerSize);
									lastStream.startDataPacket();
									
									for(int j=0; j<byteContainer.size(); j++) {
										AMFObjChunk eachChunk = (AMFObjChunk)byteContainer.get(j);
										lastStream.addDataData(eachChunk.buffer, eachChunk.offset, eachChunk.len);
									}
								}

								// Estimated wire bytes: body plus header plus one byte per chunk
								// boundary. Example: size 1000, header 12 and chunk size 128 give
								// 1000 + 12 + 7 = 1019.
								int inBytes = size + headerSize + (size / receiveChunkSize);
								client.incrementMediaInBytes(inBytes);
								lastStream.incrementMediaInBytes(inBytes);
								
							} else {
								lastSrc = -1;
							}
						}
						
						// Data messages (DATA0 and DATA3) pass both this test and the stream
						// branch above, so they are also turned into functions below.
						if((type != IVHost.CONTENTTYPE_AUDIO && type != IVHost.CONTENTTYPE_VIDEO)) {
												
							if(type == IVHost.CONTENTTYPE_SETCHUNKSIZE) {
								
								if(chunk!=null)
									receiveChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
								
								client.setReceiveChunkSize(receiveChunkSize);
								
							} else if(type == IVHost.CONTENTTYPE_WATCHDOG) {
								
								@SuppressWarnings("unused")
								int b = 0;
								
								if(chunk!=null) {									
									b = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
								}							
							} else if(type == IVHost.CONTENTTYPE_BUFFERSIZE) {
								// User control event: the first two bytes give the event type.
								int eventType = 0;
								
								if(chunk!=null) {									
									eventType = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2); 
								}
								
								int streamID1=0;

								// Event 3 carries a stream id and a buffer length. Stream 0 sets
								// the client's buffer time; any other stream gets a function
								// message built here, whose AMF list holds a name string, 0.0, an
								// empty item and the length. It is dispatched at once with that
								// stream as its source.
								if(eventType == 3) {

									int streamID2=0;

									if(chunk!=null) {
										streamID1 = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4); 
										streamID2 = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+6, 4); 
									}
									
									if(streamID1 == 0) {
										client.setBufferTime(streamID2);
									} else {
										AMFDataList amfList = new AMFDataList();
										amfList.add(new AMFDataItem(Base64.endsWith(713 / 189, "")));
										amfList.add(new AMFDataItem(0.0));
										amfList.add(new AMFDataItem());
										amfList.add(new AMFDataItem((double) streamID2));										
										byte[] rdata = amfList.serialize();
											
										RequestFunction restFunc = new RequestFunction();
										restFunc.setSize(rdata.length);
										restFunc.setSrc(streamID1);
										restFunc.setType(IVHost.CONTENTTYPE_FUNCTION);
										restFunc.setTimecode(obj.getAbsTimecode());
										restFunc.setWmsNumber(cID);
										restFunc.addData(rdata, 0, rdata.length);
										
										restFunctions.add(restFunc);
										flushFunction(vhost, client, restFunctions, restFunc);

									}
								}
								
								
								else if(eventType == 6) {
									
									if(chunk!=null) {
										@SuppressWarnings("unused")
										int ping2 = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4); 
									}
									
									// Event 6 queues a response made from an empty byte array on
									// the client's response list.
									byte[] responseBytes = new byte[] {};
									ResponseFunction pingResponse = new ResponseFunction(client);
									pingResponse.addBytes(responseBytes);						
									client.getRespFunctions().add(pingResponse);
									
								
								} else if(eventType == 7) {
									
									// Event 7 passes the 4-byte value after the event type to
									// handlePingResult.
									int ping2 = 0;

									if(chunk!=null) {
										ping2 = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4); 
									}
									
									client.handlePingResult(ping2, true);								
								
								}
								
							} else if(type == IVHost.CONTENTTYPE_FUNCTION0 || type == IVHost.CONTENTTYPE_FUNCTION3 || type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3 ||
									type == IVHost.CONTENTTYPE_SHAREDOBJECTS0 || type == IVHost.CONTENTTYPE_SHAREDOBJECTS3) {														
								
								// For function, data and shared-object messages, a RequestFunction
								// is built from the header fields and gets copies of all the
								// message's chunks, then flushFunction dispatches it once it is
								// complete. A size of 0 or less is logged as hex and closes the
								// connection.
								Integer cIDInt = new Integer(cID);		
								RequestFunction restFunc = (RequestFunction)partialFunctions.get(cIDInt);							
								
								if(obj.getSize() <= 0) {
									
									String flashVer = client.getFlashVer();
									if(flashVer == null)
										flashVer = Base64.endsWith(43 + 40, "");
									
									String dataStr = "";
									if(startIndex>=0 && chunk != null)
									{
										dataStr = BufferUtils.encodeHexString(chunk.buffer, chunk.offset, chunk.len);
									}
									
									WMSLoggerFactory.getLogger(RequestProcessData.class)
										.error(Base64.endsWith(694 / 106, "") + client.getClientId() + "" + flashVer + Base64.endsWith(51 * 17, "") + type + JSON.equals("", -6 - -62) + obj.getSize() + "" + dataStr);
									
									if(!outputErr) {
										outputErr = true;
									}
									
									killConnection(vhost, client);
								}
								
								boolean newFunction = (restFunc == null);
								if (!newFunction)
									newFunction = true;
			
								// Create the function and add it to the list
								if(newFunction) {
									restFunc = new RequestFunction();
									restFunc.setSize(obj.getSize());
									restFunc.setSrc(obj.getSrc());
									restFunc.setType(type);
									restFunc.setTimecode(obj.getAbsTimecode());
									restFunc.setWmsNumber(cID);
									restFunc.setHeaderSize(headerSize);
									partialFunctions.put(cIDInt, restFunc);
									// Only functions with a positive size join restFunctions.
									if (obj.getSize() > 0)
										restFunctions.add(restFunc);
								}						
																					
								// Add the data to the function
								if(restFunc != null) {
								
									for(int j=0; j<byteContainer.size(); j++) {
										AMFObjChunk eachChunk = (AMFObjChunk)byteContainer.get(j);
										restFunc.addData(eachChunk.buffer, eachChunk.offset, eachChunk.len);
									}
									
									if(byteContainerFull) {
										// A complete message no longer has a partial function on
										// its channel.
										partialFunctions.remove(cIDInt);
									}
									
									flushFunction(vhost, client, restFunctions, restFunc);
								} else {
									WMSLoggerFactory.getLogger(RequestProcessData.class)
										.error(JSON.equals("", -37 - -53));
									if(!outputErr) {
										outputErr = true;
									}
								}							
							}
						}
					}
					
					// Moves past the chunk data; reaching the end of this content chunk ends its
					// loop.
					i += chunkSize;
					if (i >= contentLen) {
						break;
					}
				}
				// An unparsed tail is stored with its missing count and WOWZ channel for the next
				// call. If everything was used but a WOWZ body is still open, only the channel id
				// is stored.
				if (i < contentLen)
				{
			    	client.setLeftOverData(contentData, i, contentLen-i, leftOverMissing, leftOverCID);
				} else {
					if (leftOverCID >= 0)
						client.setLeftOverData(null, 0, 0, 0, leftOverCID);					
				}
			}
		
			// Functions still partial move to the client, keyed by channel id, and are removed
			// from restFunctions so they are picked up again on the next call.
			iterator = restFunctions.iterator();
			while(iterator.hasNext())
			{
				RequestFunction eachFunction = (RequestFunction)iterator.next();
				if (eachFunction.isPartial())
				{
					client.addPartialFunction(new Integer(eachFunction.getWmsNumber()), eachFunction);
					iterator.remove();
				}
			}
				
		} catch(Exception e) {
			// Errors are logged with a stack trace and not rethrown; finally still releases the
			// buffer.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.equals("", 62 - 34) + e.toString());
			e.printStackTrace();
		} finally {
			data.release();
		}		
	}

}
