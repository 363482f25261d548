/*
 * Reassembles incoming chunked messages from a connection's receive buffer and dispatches the
 * complete ones. processNextRequest puts any bytes left over from the previous call in front of
 * the new bytes. It then loops, parsing either a WOWZ header through the connection's WOWZSession
 * or a one-to-twelve-byte chunk header, and collects each payload into a per-chunk-stream AMFObj
 * held in nc.getReqAMFObjs(). When an AMFObj's byte container fills, audio, video and data go to
 * the matching IMediaStream, and control messages change the chunk size or handle pings. Function,
 * data and shared-object messages become RequestFunction objects for
 * NetConnectionProcessFunctions. Unparsed bytes and partial functions are stored back on the
 * connection, and the buffer is released in the finally block.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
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
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Logs the client id and closes the connection; an exception from close is logged, not
	 * rethrown.
	 */
	private static void closeConnection(INetConnection connection)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.endsWith(108 - 91, "") + connection.getClientId());

		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.equals("", 232 / 42) + e.toString());
			}
		}
	}

	/**
	 * dataBytesAvailable counts the new bytes ending at dataBuf's limit; rc is not read here.
	 * requestFunctions is both input and output: pending functions are added to it, and at the end
	 * any that are still partial move back to the connection. Buffers must arrive in order,
	 * because left-over bytes, leftOverCID and the per-cid AMFObj state carry over between calls.
	 */
	public static void processNextRequest(INetConnection nc, ByteBuffer dataBuf, int rc, int dataBytesAvailable, List requestFunctions)
	{
		try
		{
			int pos = 0;

			byte[] dataBytes = null;
			int dataBytesLen = 0;
			// The previous call's unparsed tail and the WOWZ cid whose payload was cut off are
			// both cleared here, so each is consumed only once.
			byte leftOverData[] = nc.getLeftOverData();
			int leftOverCID = nc.getLeftOverCID();
			nc.clearLeftOverData();
			if (leftOverData != null)
			{
				// Example: 10 left-over bytes and 100 new bytes give a 110-byte array, with the
				// old bytes first and the new ones read from limit - 100.
				dataBytesLen = leftOverData.length + dataBytesAvailable;
				dataBytes = new byte[dataBytesLen];
				System.arraycopy(leftOverData, 0, dataBytes, 0, leftOverData.length);
				dataBuf.position(dataBuf.limit() - dataBytesAvailable);
				dataBuf.get(dataBytes, leftOverData.length, dataBytesAvailable);
			}
			else
			{
				dataBytesLen = dataBytesAvailable;

				try
				{
					// Parse straight from the backing array, starting where the new data begins
					dataBytes = dataBuf.array();
					// The parse window is [pos, limit): with limit 300 and 100 new bytes, pos is
					// 200 and dataBytesLen is 300.
					pos = dataBuf.limit() - dataBytesAvailable;
					dataBytesLen += pos;
				}
				catch (Exception e)
				{
				}

				// Fallback when array() threw: only the new bytes are copied, so pos stays 0 and
				// dataBytesLen equals dataBytesAvailable.
				if (dataBytes == null)
				{
					dataBytes = new byte[dataBytesAvailable];
					dataBuf.position(dataBuf.limit() - dataBytesAvailable);
					dataBuf.get(dataBytes);
				}
			}

			// Partial functions from earlier calls are copied into a local map keyed by cid and
			// re-added to requestFunctions, so the filter at the end sees them again; the
			// connection's map is cleared and refilled there.
			HashMap partialFunctions = new HashMap();
			Map pfs = nc.getPartialFunctions();
			Set keys = pfs.keySet();
			Iterator i = keys.iterator();
			Integer key;
			while (i.hasNext())
			{
				key = (Integer) i.next();
				partialFunctions.put(key, pfs.get(key));
				requestFunctions.add(pfs.get(key));
			}
			nc.clearPartialFunctions();

			List reqAMFObjs = nc.getReqAMFObjs();

			MediaStreamMap streams = nc.getStreams();

			// A local copy, replaced when a set-chunk-size message arrives in this same buffer, so
			// later chunks in the loop use the new size.
			int chunkSize = nc.getReceiveChunkSize();
			IMediaStream stream = null;

			// streamNumber caches the src of the last successful stream lookup, so consecutive
			// media messages for that stream skip the lookup.
			int streamNumber = -1;
			int lastCid = -1;

			int type;
			int src;
			int data_size;
			int cid;

			long timecode_delta = 0;

			int protocol = nc.getProtocol();

			AMFObj obj = null;

			// Ensures that bad input closes the connection at most once per call.
			boolean reportBufferFull = false;

			WOWZSession ws = nc.getWowzSession();
			WOWZHeader wowzHeader = null;

			while (true)
			{
				// Lets a chunk with an incomplete header or payload rewind, so its bytes are saved
				// as left-over data.
				int startPos = pos;

				if (protocol == RtmpSessionInfo.PROTOCOL_WOWZ)
				{
					wowzHeader = null;

					// Resumes a WOWZ payload cut off in the previous call: no header is parsed,
					// and the bytes continue that cid's AMFObj.
					if (leftOverCID >= 0)
					{
						cid = leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						wowzHeader = ws.parseHeader(dataBytes, pos, dataBytesLen - pos);
						// A null header means there are too few bytes; the remainder becomes
						// left-over data.
						if (wowzHeader == null)
							break;

						int headerSize = ws.getHeaderSize(wowzHeader.flags);

						// Waits until the header and the first min(size, 512) payload bytes are
						// present; for a header of h bytes and size 2000, h + 512 bytes are needed
						// past pos.
						if (pos + headerSize + Math.min(wowzHeader.size, 512) > dataBytesLen)
						{
							break;
						}

						pos += headerSize;

						WOWZProtocolMsgResponse res = ws.handleMessage(wowzHeader, dataBytes, pos, Math.min(wowzHeader.size, 512));
						// action 2: close the connection
						if (res.action == 2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.equals("", 45 * 43) + res.description);
							closeConnection(nc);
						}

						// Protocol messages are consumed here and never reach an AMFObj; pos skips
						// only min(size, 512) payload bytes.
						if (wowzHeader.isProtocol)
						{
							if (ws.handleProtocolMessage(wowzHeader, dataBytes, pos, Math.min(wowzHeader.size, 512)).action == 2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.endsWith(435 / 90, "") + res.description);
								closeConnection(nc);
							}

							pos += Math.min(wowzHeader.size, 512);

							continue;
						}

						cid = wowzHeader.cid;
					}

					if (lastCid != cid)
					{
						// reqAMFObjs is indexed by cid and padded with nulls; for cid 5 and a
						// 3-element list, nulls are added at 3 to 5 and index 5 is set.
						obj = cid < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(cid) : null;
						if (obj == null)
						{
							obj = new AMFObj(cid, nc.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, obj);
						}
						lastCid = cid;
					}

					if (wowzHeader != null)
					{
						// A new header resets size, type, src and the container; the timecode is
						// set outright or added as a delta, as the header flag says.
						obj.setSize(wowzHeader.size);
						obj.setType(wowzHeader.type);
						obj.setSrc(wowzHeader.src);

						if (wowzHeader.isTimecodeAbs)
							obj.setAbsTimecodeLong(wowzHeader.timecode);
						else
							obj.incAbsTimecode(wowzHeader.timecode);
						obj.clearByteContainer();
					}

					src = obj.getSrc();
					type = obj.getType();
					// The bytes the message still lacks; a negative value means the container
					// already holds more than the declared size.
					data_size = obj.getSize() - obj.getByteContainerLevel();
					if (data_size < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith(6 + 106, "") + data_size);

						if (reportBufferFull == false)
						{
							closeConnection(nc);
							reportBufferFull = true;
							break;
						}
						data_size = 0;
					}
					if (data_size > dataBytesLen - pos)
					{
						// Only the available bytes are taken, and the cid is remembered so the
						// next call continues this message without a header.
						data_size = dataBytesLen - pos;
						leftOverCID = cid;
					}

				}
				else
				{
					int headerSize = 1;
					cid = dataBytes[pos] & 0xff;
					// The top two bits of the first byte select the header length: 0x00 gives 12,
					// 0x40 gives 8, 0x80 gives 4 and 0xC0 gives 1; for example, 0x43 means an
					// 8-byte header on cid 3.
					switch (cid & 0xC0)
					{
						case 0x00:
							headerSize = 12;
							break;
						case 0x40:
							headerSize = 8;
							break;
						case 0x80:
							headerSize = 4;
							break;
						case 0xC0:
							headerSize = 1;
							break;
						default:
							String hexString = Integer.toHexString(dataBytes[pos] & 0xFF);
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class)
									.error(JSON.equals("", 3 + 27) + hexString + JSON.equals("", -54 - 13) + pos);
							if (reportBufferFull == false)
							{
								closeConnection(nc);
								reportBufferFull = true;
							}
							break;
					}

					cid = dataBytes[pos] & 0x3F;
					int cidPos = 0;
					// Low-bit values 0 and 1 mean one or two further bytes hold the id minus 64;
					// for example, 0x00 followed by 0x0A gives cid 74.
					if (cid <= 1)
					{
						pos++;
						cidPos += cid + 1;
						if (pos + cidPos > dataBytesLen)
						{
							// Incomplete data, break out...
							pos--;
							break;
						}
						cid = BufferUtils.byteArrayToInt(dataBytes, pos, cidPos, true);
						cid += 64;
						// Leaves pos on the last id byte, so the pos++ below lines up the header
						// fields as in the one-byte case.
						pos += cidPos - 1;
					}

					if (lastCid != cid)
					{
						obj = cid < reqAMFObjs.size() ? (AMFObj) reqAMFObjs.get(cid) : null;
						if (obj == null)
						{
							obj = new AMFObj(cid, nc.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, obj);
						}
						lastCid = cid;
					}

					// If there is not enough data available, then just exit
					// and wait until we have more
					if (pos + headerSize + cidPos > dataBytesLen)
					{
						// Incomplete data, break out...
						pos = startPos;
						break;
					}

					pos++;
					// -1 marks a one-byte header with no timestamp field; it is later replaced by
					// the AMFObj's stored timecode.
					timecode_delta = -1;
					if (headerSize >= 4)
					{
						timecode_delta = BufferUtils.byteArrayToInt(dataBytes, pos, 3, false);
						// The value 0xFFFFFF in the 3-byte field announces a 4-byte extended
						// timestamp after the header.
						obj.setLongTimecode(timecode_delta == 0xFFFFFF);
						pos += 3;
					}
					if (headerSize >= 8)
					{
						data_size = BufferUtils.byteArrayToInt(dataBytes, pos, 3, false);
						pos += 3;
						obj.setSize(data_size);
						type = 0xFF & dataBytes[pos];
						obj.setType(type);
						pos++;
					}
					// Only 12-byte headers carry the 4-byte stream id; shorter headers reuse the
					// src stored in obj.
					if (headerSize == 12)
					{
						src = BufferUtils.byteArrayToInt(dataBytes, pos, 4, true);
						pos += 4;
						obj.setSrc(src);
					}

					if (obj.isLongTimecode())
					{
						if (pos + 4 > dataBytesLen)
						{
							pos = startPos;
							break;
						}
						timecode_delta = BufferUtils.byteArrayToLong(dataBytes, pos, 4, false);
						obj.setTimecode(timecode_delta);
						pos += 4;
					}

					src = obj.getSrc();
					type = obj.getType();
					// A chunk carries at most chunkSize bytes and no more than the message still
					// needs; for size 300 and chunkSize 128, the chunks carry 128, 128 and then
					// 44.
					data_size = chunkSize;

					// A message with its own header starts a fresh byte container
					if (headerSize >= 4)
						obj.clearByteContainer();
					int new_data_size = obj.getSize() - obj.getByteContainerLevel();
					if (new_data_size < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith(-64 - -26, "") + new_data_size);

						if (reportBufferFull == false)
						{
							closeConnection(nc);
							reportBufferFull = true;
							break;
						}
						new_data_size = 0;
					}
					if (data_size > new_data_size)
						data_size = new_data_size;
					if (pos + data_size > dataBytesLen)
					{
						// Incomplete data, break out...
						pos = startPos;
						break;
					}

					// Get timecode from the message in order to add it to absolute timecode
					if (timecode_delta == -1)
					{
						timecode_delta = obj.getTimecode();
					}
					else if (headerSize < 12 && !obj.isLongTimecode())
					{
						// A delta from a 4- or 8-byte header is stored, so later one-byte headers
						// repeat it.
						obj.setTimecode(timecode_delta);
					}

					// Update absolute timecode
					if (obj.isByteContainerEmpty())
					{
						long lastTimecode = obj.getAbsTimecode();
						String timecodeMode = "";
						if (obj.isLongTimecode())
						{
							obj.setAbsTimecodeLong(timecode_delta);
							timecodeMode = JSON.equals("", 1158 / 178);
						}
						else if (headerSize == 12)
						{
							// The value is split into the bits above 24 and the low 24 bits.
							// Example: last 0x1000064 (rest 100) and new 0xFFFF10 give 0x1000000 -
							// 0x1000000 + 0xFFFF10 = 0xFFFF10, so a stamp just before the wrap
							// stays in the earlier cycle instead of jumping ahead.
							long lastTimecodeSeconds = (lastTimecode & ~0xFFFFFFL);
							long lastTimecodeRest = (lastTimecode & 0xFFFFFF);

							// Absolute timecode that wrapped around the 24-bit range
							if (lastTimecodeSeconds > 0 && lastTimecodeRest <= 250 && timecode_delta >= 0xFFFF06L)
							{
								long corrected_ts = lastTimecodeSeconds - 0x1000000 + timecode_delta;
								obj.setAbsTimecodeLong(corrected_ts);
								timecodeMode = Base64.endsWith(2 - -45, "");
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.equals("", 62 - -49) + lastTimecodeSeconds
										+ JSON.equals("", 55 * 19) + lastTimecodeRest + Base64.endsWith(1187 / 172, "") + timecode_delta
										+ Base64.endsWith(55 * 51, "") + corrected_ts);
							}
							else
							{
								obj.setAbsTimecodeShort(timecode_delta);
								// The first message on this cid also seeds the stored timecode, so
								// later headers without one reuse it.
								if (lastTimecode == 0)
									obj.setTimecode(timecode_delta);
								timecodeMode = Base64.endsWith(799 / 130, "");
							}
						}
						else
						{
							// 4- and 8-byte headers, and one-byte headers starting a new message,
							// add their delta to the running absolute timecode.
							obj.incAbsTimecode(timecode_delta);
							timecodeMode = JSON.equals("", 31 * 37);
						}
					}
				}

				// Process the message chunk (may be the only chunk containing the message)
				boolean isByteArrayFilled = false;
				List contents = null;
				AMFObjChunk content = null;
				obj.addChunk(dataBytes, pos, data_size);
				obj.incByteContainerLevel(data_size);
				// The container is full once its byte level reaches the declared size; the
				// long-timecode flag is cleared, so the next header decides it anew.
				isByteArrayFilled = obj.isByteContainerFull();
				if (isByteArrayFilled)
				{
					contents = obj.getChunks();
					if (contents.size() > 0)
						content = (AMFObjChunk) contents.get(0);
					obj.clearByteContainer();
					obj.setLongTimecode(false);
				}

				// Process the message
				if (isByteArrayFilled)
				{
					// Media and data messages with a positive src go to a stream; a target stream
					// set on the NetConnection takes priority over lookup by src. Data types also
					// go on to the function handling below.
					if ((type == IVHost.CONTENTTYPE_AUDIO || type == IVHost.CONTENTTYPE_VIDEO || (type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3)) && src > 0)
					{
						if (src != streamNumber)
						{
							IMediaStream targetStream = ((NetConnection) nc).getTargetStream();
							stream = targetStream != null ? targetStream : streams.getStream(nc, src);
						}

						if (stream != null)
						{
							streamNumber = src;
							int content_size = obj.getSize();
							if (type == IVHost.CONTENTTYPE_AUDIO)
							{
								stream.setAudioSize(content_size);
								stream.setAudioTC(obj.getAbsTimecode());
								stream.startAudioPacket();
								Iterator ix = contents.iterator();
								AMFObjChunk cx;
								while (ix.hasNext())
								{
									cx = (AMFObjChunk) ix.next();
									stream.addAudioData(cx.buffer, cx.offset, cx.len);
									((NetConnection) nc).incrementMediaInBytes(cx.len);
								}
							}
							else if (type == IVHost.CONTENTTYPE_VIDEO)
							{
								stream.setVideoSize(content_size);
								stream.setVideoTC(obj.getAbsTimecode());
								stream.startVideoPacket();
								Iterator ix = contents.iterator();
								AMFObjChunk cx;
								while (ix.hasNext())
								{
									cx = (AMFObjChunk) ix.next();
									stream.addVideoData(cx.buffer, cx.offset, cx.len);
									((NetConnection) nc).incrementMediaInBytes(cx.len);
								}
							}
							else if ((type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3))
							{
								stream.setDataType(type);
								stream.setDataSize(content_size);
								stream.setDataTC(obj.getAbsTimecode());
								stream.startDataPacket();
								Iterator ix = contents.iterator();
								AMFObjChunk cx;
								while (ix.hasNext())
								{
									cx = (AMFObjChunk) ix.next();
									stream.addDataData(cx.buffer, cx.offset, cx.len);
									((NetConnection) nc).incrementMediaInBytes(cx.len);
								}
							}

						}
						else
						{
							// Clears the cache so the next media message looks the stream up
							// again.
							streamNumber = -1;
						}
					}
					if ((type == IVHost.CONTENTTYPE_AUDIO) || (type == IVHost.CONTENTTYPE_VIDEO))
					{
						// audio and video were handled above
					}
					else if (type == IVHost.CONTENTTYPE_SETCHUNKSIZE)
					{
						// set chunk size
						if (content != null)
						{
							// Non-positive values keep the old size; the size is written back to
							// the connection so later calls use it.
							int newChunkSize = BufferUtils.byteArrayToInt(content.buffer, content.offset);
							if (newChunkSize > 0)
								chunkSize = newChunkSize;
						}
						nc.setReceiveChunkSize(chunkSize);
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.endsWith(31 * 37, "") + chunkSize);
					}
					else if (type == IVHost.CONTENTTYPE_WATCHDOG)
					{
						// acknowledged byte count
						int byte_count = 0;
						if (content != null)
						{
							byte_count = BufferUtils.byteArrayToInt(content.buffer, content.offset);
						}
					}
					else if (type == IVHost.CONTENTTYPE_BUFFERSIZE)
					{
						// user control message
						int eventType = 0;
						if (content != null)
						{
							eventType = BufferUtils.byteArrayToInt(content.buffer, content.offset, 2);
						}
						if (eventType == 3)
						{
							// set buffer length
							int streamId = 0;
							int bufferLength = 0;
							if (content != null)
							{
								// Layout: event type in bytes 0 to 1, stream id in bytes 2 to 5,
								// buffer length in bytes 6 to 9.
								streamId = BufferUtils.byteArrayToInt(content.buffer, content.offset + 2, 4);
								bufferLength = BufferUtils.byteArrayToInt(content.buffer, content.offset + 6, 4);
							}

							// Builds a four-item AMF invoke (name, transaction id 0.0, an empty
							// item, buffer length) and processes it at once, as if the client had
							// sent it on streamId.
							AMFDataList bufferMessageFunction = new AMFDataList();
							bufferMessageFunction.add(new AMFDataItem(Base64.endsWith(23 * 23, "")));
							bufferMessageFunction.add(new AMFDataItem(0.0));
							bufferMessageFunction.add(new AMFDataItem());
							bufferMessageFunction.add(new AMFDataItem((double) bufferLength));
							byte[] bufferMessageFunctionBytes = bufferMessageFunction.serialize();

							RequestFunction reqFunc = new RequestFunction();
							reqFunc.setSize(bufferMessageFunctionBytes.length);
							reqFunc.setSrc(streamId);
							reqFunc.setType(IVHost.CONTENTTYPE_FUNCTION);
							reqFunc.setTimecode(obj.getAbsTimecode());
							reqFunc.setWmsNumber(cid);
							reqFunc.addData(bufferMessageFunctionBytes, 0, bufferMessageFunctionBytes.length);
							List ftmp = new ArrayList();
							ftmp.add(reqFunc);
							NetConnectionProcessFunctions.processFunctions(nc, ftmp);
						}
						else if (eventType == 6)
						{
							// ping request
							int timestamp = 0;
							if (content != null)
							{
								timestamp = BufferUtils.byteArrayToInt(content.buffer, content.offset + 2, 4);
							}
							byte[] pingResponseBytes = new byte[0];
							ResponseFunction respFunc = new ResponseFunction(nc);
							respFunc.addBytes(pingResponseBytes);
							nc.getRespFunctions().add(respFunc);
						}
						else if (eventType == 7)
						{
							// ping response
							int timestamp = 0;
							if (content != null)
							{
								timestamp = BufferUtils.byteArrayToInt(content.buffer, content.offset + 2, 4);
							}

							// The timestamp from bytes 2 to 5 is handed to the connection's ping
							// handling.
							nc.handlePingResult(timestamp, true);
						}
					}
					else if (type == IVHost.CONTENTTYPE_FUNCTION0 || type == IVHost.CONTENTTYPE_FUNCTION3 || type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3 || type == IVHost.CONTENTTYPE_SHAREDOBJECTS0 || type == IVHost.CONTENTTYPE_SHAREDOBJECTS3)
					{
						RequestFunction reqFunc = (RequestFunction) partialFunctions.get(new Integer(cid));

						// A function-type message with no declared size counts as bad input and
						// closes the connection once.
						if (obj.getSize() <= 0)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.equals("", 1056 / 223) + type
									+ JSON.equals("", 406 / 121) + obj.getSize());

							if (reportBufferFull == false)
							{
								closeConnection(nc);
								reportBufferFull = true;
								break;
							}
						}

						// New function: a complete message always starts one
						{
							// Each complete message builds a new RequestFunction carrying the
							// header's size, src, type, timecode and cid.
							reqFunc = new RequestFunction();
							reqFunc.setSize(obj.getSize());
							reqFunc.setSrc(obj.getSrc());
							reqFunc.setType(type);
							reqFunc.setTimecode(obj.getAbsTimecode());
							reqFunc.setWmsNumber(cid);

							partialFunctions.put(new Integer(cid), reqFunc);
							if (obj.getSize() > 0)
								requestFunctions.add(reqFunc);

						}

						if (reqFunc != null)
						{
							Iterator c_it = contents.iterator();
							while (c_it.hasNext())
							{
								AMFObjChunk amfChunk = (AMFObjChunk) c_it.next();
								reqFunc.addData(amfChunk.buffer, amfChunk.offset, amfChunk.len);
							}

							if (isByteArrayFilled)
							{
								// Runs the function at once, then removes it from both
								// collections, so it is neither run twice nor saved as partial.
								List ftmp = new ArrayList();
								ftmp.add(reqFunc);
								NetConnectionProcessFunctions.processFunctions(nc, ftmp);

								requestFunctions.remove(reqFunc);
								partialFunctions.remove(new Integer(cid));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.equals("", 45 - -39));
						}
					}
				}

				// Advances past the payload; the loop ends once the buffer is used up.
				pos += data_size;
				if (pos >= dataBytesLen)
					break;
			}

			// The unparsed tail is saved with leftOverCID; if every byte was used but a WOWZ
			// message is unfinished, only the cid is saved.
			if (pos < dataBytesLen)
			{
				nc.setLeftOverData(dataBytes, pos, dataBytesLen - pos, leftOverCID);
			}
			else if (leftOverCID >= 0)
			{
				nc.setLeftOverData(null, 0, 0, leftOverCID);
			}

			// Functions still partial, including those carried in from earlier calls, return to
			// the connection keyed by their wms number and leave requestFunctions.
			Iterator ftmp = requestFunctions.iterator();
			RequestFunction req;
			while (ftmp.hasNext())
			{
				req = (RequestFunction) ftmp.next();
				if (req.isPartial())
				{
					nc.addPartialFunction(new Integer(req.getWmsNumber()), req);
					ftmp.remove();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.endsWith(-62 - -28, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// dataBuf is released even after an exception, so callers must not use it afterwards.
			dataBuf.release();
		}
	}
}
