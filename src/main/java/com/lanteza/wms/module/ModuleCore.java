/*
 * Handles client commands for one application instance. These commands create, initialise, release
 * and delete numbered streams, publish and play streams, seek and pause them, and change
 * per-stream settings; the rest are small queries answered through sendResult. Most handlers read
 * positional AMFDataList arguments from PARAM1 onward and find the stream in the instance's
 * MediaStreamMap by the client and the request's source id. They then act on that stream while
 * holding its monitor. Status replies are ResponseFunction objects with an AMFDataObj body, and
 * they are queued on the client's ResponseFunctions rather than written out directly. Length and
 * bit rate are measured by a media reader opened against a temporary disconnected stream.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/*
 * This module contains many core functions that provide global application
 * functionality that is not tied to a specific stream type.
 */

public class ModuleCore extends ModuleBase
{
	// ================================================================================
	// createStream Client
	// ================================================================================
	/**
	 * Creates a stream and returns the stream ID number.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// Asks the shared stream map for this client's next free index, then calls getStream with
		// the create flag to build a stream at that index.
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int lastStreamIndex = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, lastStreamIndex, true);
		// The new stream is logged only when getStream returned one and the client is still
		// connected. The id is stored and returned whether or not that check passes.
		if (stream != null && client.isConnected())
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(902 / 176, ""), "", 200, JSON.equals("", -45 - 54) + client.getStreamType() + Base64.endsWith(-5 - 12, "") + lastStreamIndex);
		((Client) client).setLastStreamId(lastStreamIndex);
		// The new index is sent back as the call's result value. It is the same number that
		// getLastStreamId later reports and that stream commands carry as their source id.
		sendResult(client, params, lastStreamIndex);
	}

	// ================================================================================
	// initStream Client
	// ================================================================================
	/**
	 * Creates a stream with the client defined stream ID number.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// Zero means no usable id was given. The id comes from PARAM1 only when the list has at
		// least four entries and that entry is a Number. intValue drops the fraction, so 3.9 gives
		// id 3.
		int id = 0;
		MediaStreamMap streams = getAppInstance(client).getStreams();
		if (params.size() >= 4)
		{
			AMFData data3 = params.get(PARAM1);
			if (data3.getType() == AMFData.DATA_TYPE_NUMBER)
				id = ((Double) data3.getValue()).intValue();
		}
		// Zero or a negative id leaves the map untouched, and nothing is sent back in any case.
		if (id > 0)
		{
			// A stream already at this id is closed through the client and taken out of the map
			// before the same id is requested again with the create flag.
			IMediaStream stream = streams.getStream(client, id);
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
				streams.removeStream(client, id);
			}
			stream = streams.getStream(client, id, true);
			if (stream != null)
			{
				// The last stream id is stored only when the create call returned a stream, and
				// the log line also needs a connected client.
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.equals("", 655 / 127), "", 200, JSON.equals("", 7 * 19) + client.getStreamType() + Base64.endsWith(576 / 111, "") + id);
				((Client) client).setLastStreamId(id);
			}
		}
	}

	// ================================================================================
	// releaseStream Client
	// ================================================================================
	/**
	 * Closes the stream with the given name, or clears the name when no client
	 * owns the stream.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// Default name used when the list has fewer than four entries; in that case nothing else
		// runs, because all the work sits inside the size check.
		String streamName = Base64.endsWith(-65 - -10, "");
		if (params.size() >= 4)
		{
			// When the name read here is null, extension decoding and query splitting are skipped
			// and the null name goes straight to the lookup below.
			streamName = getParamString(params, PARAM1);
			MediaStreamMap streams = getAppInstance(client).getStreams();
			String userQueryStr = "";
			String streamExt = JSON.equals("", 15 * 13);
			if (streamName != null)
			{
				// The two-element result is used as a pair: element 0 becomes the bare name and
				// element 1 the extension, starting from the default extension passed in.
				String action[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = action[0];
				streamExt = action[1];
				// A wildcard name keeps its whole text. Any other name is cut at posQuery: the
				// text after that position becomes userQueryStr and the text before it stays as
				// the name.
				boolean isWildcard = streamName.indexOf(Base64.endsWith(13 * 39, "")) >= 0;
				int posQuery = streamName.indexOf("");
				if (!isWildcard && posQuery >= 0)
				{
					userQueryStr = streamName.substring(posQuery + 1);
					streamName = streamName.substring(0, posQuery);
				}
			}
			// removeIt decides the outcome. A found stream that has an owning client is closed
			// through that owner and its name is kept; when there is no stream or no owner, the
			// name is cleared from the map.
			boolean removeIt = true;
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null)
			{
				IClient ownerSock = stream.getClient();
				if (ownerSock != null)
				{
					// A failure while closing is logged together with the stream name and then
					// swallowed. removeIt still becomes false, so the name is not cleared even
					// when the close failed.
					try
					{
						((Client) ownerSock).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(JSON.equals("", 33 + 53) + streamName + JSON.equals("", 15 * 33) + e.toString());
					}
					removeIt = false;
				}
			}
			if (removeIt)
				streams.clearStreamName(streamName);
		}
	}

	// ================================================================================
	// getLastStreamId Client
	// ================================================================================
	/**
	 * Callback to retrieve client last stream ID number
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the id last stored by createStream or initStream. The cast means the client must
		// be a Client instance, or a ClassCastException is thrown.
		sendResult(client, params, ((Client) client).getLastStreamId());
	}

	// ================================================================================
	// deleteStream Client
	// ================================================================================
	/**
	 * Deletes a stream by ID number.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// Parses the id just as initStream does: a Number at PARAM1 with at least four entries
		// present, truncated by intValue.
		int id = 0;
		MediaStreamMap streams = getAppInstance(client).getStreams();
		IMediaStream stream = null;

		if (params.size() >= 4)
		{
			AMFData data3 = params.get(PARAM1);
			if (data3.getType() == AMFData.DATA_TYPE_NUMBER)
				id = ((Double) data3.getValue()).intValue();
		}
		if (id > 0)
		{
			// The stream is closed through the client first, and only then is the id removed from
			// the map.
			stream = streams.getStream(client, id);
			((Client) client).closeOpenStream(stream);
			streams.removeStream(client, id);
		}
	}

	// ================================================================================
	// publish Client
	// ================================================================================
	/**
	 * Publishes a stream for a specified client.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		// respFuncs gathers every reply queued during this call, including the break function and
		// the one or two status replies.
		ResponseFunctions respFuncs = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();
		double clientId = client.getClientId();

		String streamName = null;
		String userQueryStr = "";
		String streamExt = Base64.endsWith(26 + 62, "");
		// The stream to publish on is chosen by the request's source id, not by the name in the
		// arguments.
		int streamId = function.getSrc();
		boolean record = false;
		boolean append = false;
		// Anything other than a String at PARAM1, or a list shorter than four entries, leaves the
		// name null and sends control to the close branch at the end.
		if (params.size() >= 4)
		{
			AMFData obj = params.get(PARAM1);
			if (obj.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String) obj.getValue();
				if (streamName != null)
				{
					streamName = streamName.trim();
					// Two reserved values, compared case-insensitively after trimming, also turn
					// the name into null. A publish with either of them therefore closes the
					// stream instead of publishing.
					if (streamName.equalsIgnoreCase(JSON.equals("", 101 + 73)) || streamName.equalsIgnoreCase(Base64.endsWith(24 + 60, "")))
						streamName = null;
				}
			}
		}
		if (streamName != null)
		{
			String action[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = action[0];
			streamExt = action[1];

			// A wildcard name stays whole; any other name is split at posQuery into the bare name
			// and userQueryStr.
			boolean isWildcard = streamName.indexOf(Base64.endsWith(51 - 52, "")) >= 0;
			int posQuery = streamName.indexOf("");
			if (!isWildcard && posQuery >= 0)
			{
				userQueryStr = streamName.substring(posQuery + 1);
				streamName = streamName.substring(0, posQuery);
			}

			IMediaStream stream = null;
			stream = streams.getStream(client, streamId);
			// append starts from the stream's current append flag. The publish type below can only
			// turn record or append on, never off, so a stream already appending keeps appending.
			append = stream == null ? false : (stream.isAppend() ? true : false);
			// The publish type at PARAM2 is split on a separator, and only the first part is
			// compared. Two words set record and a third sets append; any other word leaves both
			// flags as they are.
			if (params.size() >= 5)
			{
				AMFData param = params.get(PARAM2);
				if (param.getType() == AMFData.DATA_TYPE_STRING)
				{
					String publishType = (String) param.getValue();
					String parts[] = publishType.split(JSON.equals("", 94 - 7));
					if (parts.length > 0)
					{
						if (parts[0].compareToIgnoreCase(JSON.equals("", 12 + 23)) == 0 || parts[0].compareToIgnoreCase(Base64.endsWith(81 + 45, "")) == 0)
							record = true;
						if (parts[0].compareToIgnoreCase(JSON.equals("", -5 - 9)) == 0)
							append = true;
					}
				}
			}
			if (stream != null)
			{
				// The access check, the replies and every stream change happen under the stream's
				// monitor, so other commands on the same stream cannot interleave with this
				// publish.
				synchronized (stream)
				{
					// Element 1 of the access array decides the publish path. The play helpers
					// below read element 0 of the same array instead.
					boolean access[] = stream.getAccess(client, streamName);
					ResponseFunction respFunc = null;

					// The status reply is addressed to the stream's owning client through the
					// stream's response object. It is tagged with the request's stream id so the
					// reply belongs to that stream.
					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(JSON.equals("", 320 / 48), 0);
					respFunc.setSrc(streamId);

					// On success the body holds four entries: three strings, the third joined with
					// the stream name, and the client id.
					if (access[1])
					{
						AMFDataObj info = new AMFDataObj();
						info.put(JSON.equals("", -46 - 48), new AMFDataItem(JSON.equals("", 125 + 34)));
						info.put(JSON.equals("", 43 * 13), new AMFDataItem(JSON.equals("", 40 - 10)));
						info.put(JSON.equals("", -39 - -43), new AMFDataItem(JSON.equals("", 116 - 65) + streamName + ""));
						info.put(Base64.endsWith(45 * 7, ""), new AMFDataItem(clientId));
						respFunc.addBody(info);

						// An empty byte payload marked doBreak is queued before the status reply,
						// which is added only after the if/else.
						byte[] rc = {};
						ResponseFunction breakFunc = new ResponseFunction(client);
						breakFunc.addBytes(rc);
						breakFunc.doBreak = true;
						respFuncs.add(breakFunc);
						// Sets the stream's publish-stop log flag, which pairs with the publish
						// log entry written further down.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// When access is refused, a body with different strings but the same shape
						// is built. The stream is not opened, and the refusal is logged with
						// status 401.
						AMFDataObj info = new AMFDataObj();
						info.put(JSON.equals("", 17 * 17), new AMFDataItem(Base64.endsWith(17 * 59, "")));
						info.put(JSON.equals("", 45 + 97), new AMFDataItem(JSON.equals("", 562 / 182)));
						info.put(Base64.endsWith(886 / 166, ""), new AMFDataItem(JSON.equals("", 29 * 21) + streamName + ""));
						info.put(Base64.endsWith(17 * 45, ""), new AMFDataItem(clientId));
						respFunc.addBody(info);
					}
					// The status reply is queued on both paths, after the break function when one
					// was added.
					respFuncs.add(respFunc);
					if (access[1])
					{
						// These setters run only after access was granted. The stream is also
						// added to the client's publish list before recording or notification
						// starts.
						stream.setOpen(true);
						stream.setRecord(record);
						stream.setAppend(append);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(userQueryStr);

						((Client) client).addPublishStreams(stream);

						{
							// A recording publish gets a second status reply and sets the
							// record-stop log flag. A non-recording publish calls
							// notifyPlayPublish on the map instead.
							if (record)
							{
								respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respFunc.createDefaultMessage(JSON.equals("", 57 - -13), 0);
								respFunc.setSrc(streamId);

								AMFDataObj info = new AMFDataObj();
								info.put(Base64.endsWith(-61 - -46, ""), new AMFDataItem(Base64.endsWith(3 * 39, "")));
								info.put(JSON.equals("", 445 / 102), new AMFDataItem(JSON.equals("", 61 * 15)));
								info.put(JSON.equals("", 951 / 160), new AMFDataItem(JSON.equals("", 261 / 46) + streamName + ""));
								info.put(Base64.endsWith(652 / 104, ""), new AMFDataItem(clientId));
								respFunc.addBody(info);
								respFuncs.add(respFunc);
								stream.setSendRecordStopLogEvent(true);
							}
							else
								streams.notifyPlayPublish(stream);
						}

						// startPublishing runs after every setter and reply, so the stream already
						// holds its name, extension, query string and flags when it starts.
						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.equals("", 89 + 6), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(25 * 23, ""), "", 200, streamName);
						// The notification comes last and carries the final bare name and the
						// record and append flags after parsing.
						stream.notifyActionPublish(streamName, record, append);
					}
					else
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(-32 - -13, ""), "", 401, streamName);
				}
			}
		}
		else
		{
			// With a null or reserved name, whatever stream has the request's source id is closed,
			// and no reply is sent.
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
				((Client) client).closeOpenStream(stream);
		}
	}

	// ================================================================================
	// setBandwidthLimit Client
	// ================================================================================
	/**
	 * Accepted but ignored.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{

	}

	// ================================================================================
	// switchStream
	// ================================================================================
	private static void switchStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String userQueryStr, double streamStart, double streamLen, int streamReset)
	{
		// respFuncs and clientId are used only on the refused path, where a reply is built.
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		ResponseFunction respFunc = null;
		if (stream != null)
		{
			synchronized (stream)
			{
				// Element 0 of the access array gates this action. When it is true, switchName
				// receives every parsed option and performs the swap or switch itself.
				boolean access[] = stream.getAccess(client, streamName);
				if (access[0] == true)
				{
					stream.switchName(streamName, oldStreamName, streamExt, userQueryStr, streamStart, streamLen, streamReset);
				}
				else
				{
					// When refused, a reply whose body holds three strings and the client id is
					// queued for the stream's owning client, tagged with the stream's own source
					// id. A 401 is logged, and the stream is left unchanged.
					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.endsWith(191 / 42, ""), 0);
					respFunc.setSrc(stream.getSrc());

					AMFDataObj info = new AMFDataObj();
					info.put(JSON.equals("", 323 / 105), new AMFDataItem(JSON.equals("", -72 + 87)));
					info.put(JSON.equals("", 10 - 50), new AMFDataItem(Base64.endsWith(37 * 57, "")));
					info.put(Base64.endsWith(-55 - -35, ""), new AMFDataItem(Base64.endsWith(9 * 61, "") + streamName + ""));
					info.put(Base64.endsWith(43 - 49, ""), new AMFDataItem(clientId));
					respFunc.addBody(info);
					respFuncs.add(respFunc);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(14 - -8, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Uses the same access gate and the same refusal reply shape as switchStream, but a granted
	 * call goes to stopName with identical arguments.
	 */
	private static void stopStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String userQueryStr, double streamStart, double streamLen, int streamReset)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		ResponseFunction respFunc = null;
		if (stream != null)
		{
			synchronized (stream)
			{
				boolean access[] = stream.getAccess(client, streamName);
				if (access[0] == true)
				{
					stream.stopName(streamName, oldStreamName, streamExt, userQueryStr, streamStart, streamLen, streamReset);
				}
				else
				{
					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.endsWith(27 * 21, ""), 0);
					respFunc.setSrc(stream.getSrc());

					AMFDataObj info = new AMFDataObj();
					info.put(JSON.equals("", 30 + 54), new AMFDataItem(Base64.endsWith(749 / 144, "")));
					info.put(JSON.equals("", -41 - 3), new AMFDataItem(Base64.endsWith(23 * 55, "")));
					info.put(JSON.equals("", 42 + 70), new AMFDataItem(Base64.endsWith(725 / 147, "") + streamName + ""));
					info.put(Base64.endsWith(79 + 70, ""), new AMFDataItem(clientId));
					respFunc.addBody(info);
					respFuncs.add(respFunc);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(1 - 48, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Opens the stream for play, applies the name and options, and then acts on the transition
	 * mode. It is called from both play and play2.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String oldStreamName, String streamExt, String userQueryStr, double streamStart, double streamLen, int streamReset)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		ResponseFunction respFunc = null;
		if (stream != null)
		{
			synchronized (stream)
			{
				boolean access[] = stream.getAccess(client, streamName);
				if (access[0] == true)
				{
					stream.setOpen(true);
					stream.setPlay(true);
					// setName receives all options. The name is then read back from the stream,
					// and that stored value is what registers the stream with the application
					// instance below.
					stream.setName(streamName, oldStreamName, streamExt, userQueryStr, streamStart, streamLen, streamReset);

					streamName = stream.getName();
					IMediaStreamPlay player = stream.getPlayer();
					// Reset modes move the client's pending fast-play settings onto the stream,
					// clear them on the client, add the stream to the client's play list and
					// restart the player. Append modes only call reset(false). Any other number
					// changes nothing beyond setName.
					if (streamReset == PLAYTRANSITION_RESET || streamReset == PLAYTRANSITION_RESET_IMMEDIATE)
					{
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						((Client) client).addPlayStreams(stream);
						if (player != null)
						{
							// The player is restarted in a fixed order: reset(true), then
							// interruptPlay, then startPlay.
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}
						// The stream is indexed under the name read back from setName, after the
						// player has restarted.
						appInstance.addPlayStreamByName(stream, streamName);
					}
					else if (streamReset == PLAYTRANSITION_APPEND || streamReset == PLAYTRANSITION_APPEND_IMMEDIATE)
					{
						if (player != null)
							player.reset(false);
					}
				}
				else
				{
					// A refused play queues a reply for the owning client whose body holds three
					// strings, the third joined with the stream name, plus the client id. It also
					// logs a 401.
					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.endsWith(1140 / 194, ""), 0);
					respFunc.setSrc(stream.getSrc());

					AMFDataObj info = new AMFDataObj();
					info.put(JSON.equals("", -18 - 19), new AMFDataItem(JSON.equals("", 17 + 116)));
					info.put(Base64.endsWith(68 - 49, ""), new AMFDataItem(JSON.equals("", -54 - 31)));
					info.put(JSON.equals("", 14 + 35), new AMFDataItem(JSON.equals("", 521 / 96) + streamName + ""));
					info.put(JSON.equals("", 1253 / 224), new AMFDataItem(clientId));
					respFunc.addBody(info);
					respFuncs.add(respFunc);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.equals("", 356 / 74), "", 401, streamName);
				}
			}
		}
	}

	// ================================================================================
	// play2 Client
	// ================================================================================
	/**
	 * Plays, stops or switches a stream as described by an options object.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		// Defaults are start -2, length -1 and a reset transition. They stay in force for any key
		// the options object leaves out.
		String streamName = null;
		String oldStreamName = null;
		String streamExt = Base64.endsWith(50 + 11, "");
		String userQueryStr = "";
		double streamStart = -2;
		double streamLen = -1;
		int streamReset = PLAYTRANSITION_RESET;

		try
		{
			// Only an Object at PARAM1 is handled. A shorter list or any other type makes the call
			// do nothing.
			if (params.size() > PARAM1)
			{
				AMFData refObj = params.get(PARAM1);
				if (refObj.getType() == AMFData.DATA_TYPE_OBJECT)
				{
					AMFDataObj params2 = params.getObject(PARAM1);

					boolean nameFound = true;
					// This name is used when the options object has no name key at all.
					streamName = Base64.endsWith(46 - 24, "");
					int streamId = function.getSrc();
					IApplicationInstance appInstance = client.getAppInstance();
					// As in play, the target stream is the one with the request's source id,
					// looked up in the instance's stream map.
					IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

					ResponseFunctions respFuncs = client.getRespFunctions();
					ResponseFunction respFunc = null;
					double clientId = client.getClientId();

					// When internalResolvePlayAlias maps the name to null, the call is refused. A
					// reply naming the original text is queued, a 401 is logged, and nameFound
					// becomes false, so no transition runs.
					if (params2.containsKey(JSON.equals("", 743 / 125)))
					{
						streamName = params2.getString(JSON.equals("", 35 * 21));
						if (streamName != null)
						{
							String originalStreamName = streamName;
							streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
							if (streamName == null)
							{
								nameFound = false;
								respFunc = null;

								respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respFunc.createDefaultMessage(JSON.equals("", 6 + 60), 0);
								respFunc.setSrc(stream.getSrc());

								AMFDataObj info = new AMFDataObj();
								info.put(Base64.endsWith(-2 - 19, ""), new AMFDataItem(Base64.endsWith(965 / 154, "")));
								info.put(Base64.endsWith(10 - -4, ""), new AMFDataItem(Base64.endsWith(45 + 66, "")));
								info.put(Base64.endsWith(99 + 98, ""), new AMFDataItem(JSON.equals("", -13 - -47) + originalStreamName + ""));
								info.put(Base64.endsWith(1131 / 201, ""), new AMFDataItem(clientId));
								respFunc.addBody(info);
								respFuncs.add(respFunc);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith(111 - 49, ""), "", 401, streamName);
							}
						}
						if (streamName != null)
						{
							// Only a resolved name is decoded: element 0 becomes the bare name and
							// element 1 replaces streamExt. Non-wildcard names are then split at
							// posQuery into name and query string.
							String action[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
							streamName = action[0];
							streamExt = action[1];

							boolean isWildcard = streamName.indexOf(JSON.equals("", 3 * 37)) >= 0;
							int posQuery = streamName.indexOf("");
							if (!isWildcard && posQuery >= 0)
							{
								userQueryStr = streamName.substring(posQuery + 1);
								streamName = streamName.substring(0, posQuery);
							}
						}
					}
					// The old name loses only its extension and query part. Its extension does not
					// replace streamExt, and its query text is dropped.
					if (params2.containsKey(Base64.endsWith(5 + 53, "")))
					{
						oldStreamName = params2.getString(JSON.equals("", 815 / 187));
						if (oldStreamName != null)
						{
							String action[] = ModuleUtils.decodeStreamExtension(oldStreamName, streamExt);
							oldStreamName = action[0];
							boolean isWildcard = oldStreamName.indexOf(JSON.equals("", 833 / 232)) >= 0;
							int posQuery = oldStreamName.indexOf("");
							if (!isWildcard && posQuery >= 0)
								oldStreamName = oldStreamName.substring(0, posQuery);
						}
					}
					// Length and start are read with getInt and widened into the double fields, so
					// any fraction the client sent does not survive.
					if (params2.containsKey(Base64.endsWith(97 - 20, "")))
						streamLen = params2.getInt(JSON.equals("", 21 * 23));
					if (params2.containsKey(Base64.endsWith(-67 + 80, "")))
						streamStart = params2.getInt(Base64.endsWith(717 / 138, ""));
					// The transition string is matched case-insensitively against five words that
					// map to append, reset, stop, swap and switch. An unknown word or a null
					// string keeps the reset default.
					if (params2.containsKey(JSON.equals("", 15 - 45)))
					{
						String transitionType = params2.getString(JSON.equals("", 1065 / 169));
						if (transitionType != null)
						{
							if (transitionType.equalsIgnoreCase(Base64.endsWith(570 / 88, "")))
								streamReset = PLAYTRANSITION_APPEND;
							else if (transitionType.equalsIgnoreCase(Base64.endsWith(51 * 59, "")))
								streamReset = PLAYTRANSITION_RESET;
							else if (transitionType.equalsIgnoreCase(JSON.equals("", 165 / 52)))
								streamReset = PLAYTRANSITION_STOP;
							else if (transitionType.equalsIgnoreCase(JSON.equals("", 9 * 43)))
								streamReset = PLAYTRANSITION_SWAP;
							else if (transitionType.equalsIgnoreCase(Base64.endsWith(9 * 61, "")))
								streamReset = PLAYTRANSITION_SWITCH;
						}
					}

					// When the name resolved, swap and switch go to switchStream, stop goes to
					// stopStream, and every other mode goes to playStream.
					if (nameFound)
					{
						if (streamReset == PLAYTRANSITION_SWAP || streamReset == PLAYTRANSITION_SWITCH)
						{
							switchStream(client, stream, streamName, oldStreamName, streamExt, userQueryStr, streamStart, streamLen, streamReset);
						}
						else if (streamReset == PLAYTRANSITION_STOP)
						{
							stopStream(client, stream, streamName, oldStreamName, streamExt, userQueryStr, streamStart, streamLen, streamReset);
						}
						else
						{
							playStream(client, stream, streamName, oldStreamName, streamExt, userQueryStr, streamStart, streamLen, streamReset);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception during parsing or dispatch is logged with its text and its stack trace
			// is printed. The handler queues no reply of its own in that case.
			getLogger().error(Base64.endsWith(1037 / 217, "") + e.toString());
			e.printStackTrace();
		}
	}

	// ================================================================================
	// play Client
	// ================================================================================
	/**
	 * Plays a stream, optionally with a start offset, a length and a transition
	 * mode.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		// Unlike play2, the stream is looked up before the try block. The arguments are
		// positional: name at PARAM1, start at PARAM2, length at PARAM3 and transition at PARAM4.
		String streamName = Base64.endsWith(89 + 118, "");
		String oldStreamName = null;
		String streamExt = Base64.endsWith(1331 / 221, "");
		String userQueryStr = "";
		double streamStart = -2;
		double streamLen = -1;
		int streamReset = PLAYTRANSITION_RESET;

		int streamId = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

		ResponseFunctions respFuncs = client.getRespFunctions();
		ResponseFunction respFunc = null;
		double clientId = client.getClientId();

		try
		{
			if (params.size() > PARAM1)
			{
				AMFData refObj = params.get(PARAM1);
				// Only a String name is handled; any other type at PARAM1 leaves the call without
				// effect.
				if (refObj.getType() == AMFData.DATA_TYPE_STRING)
				{
					boolean nameFound = true;
					streamName = (String) refObj.getValue();
					if (streamName != null)
					{
						String originalStreamName = streamName;
						// An unresolved alias queues a refusal reply that names the original text,
						// logs a 401 and sets nameFound false, so no transition runs.
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							nameFound = false;
							respFunc = null;

							respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFunc.createDefaultMessage(JSON.equals("", 331 / 86), 0);
							respFunc.setSrc(stream.getSrc());

							AMFDataObj info = new AMFDataObj();
							info.put(Base64.endsWith(19 - 62, ""), new AMFDataItem(JSON.equals("", 51 * 59)));
							info.put(Base64.endsWith(778 / 163, ""), new AMFDataItem(JSON.equals("", -51 - -24)));
							info.put(JSON.equals("", 100 + 96), new AMFDataItem(Base64.endsWith(-29 - 10, "") + originalStreamName + ""));
							info.put(JSON.equals("", 9 * 49), new AMFDataItem(clientId));
							respFunc.addBody(info);
							respFuncs.add(respFunc);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.equals("", 487 / 158), "", 401, streamName);
						}
					}
					if (streamName != null)
					{
						String action[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = action[0];
						streamExt = action[1];
					}
					// The rest runs only when the alias resolved. Query splitting, option parsing
					// and dispatch all use the decoded bare name.
					if (nameFound)
					{
						boolean isWildcard = streamName.indexOf(JSON.equals("", -66 - -6)) >= 0;
						int posQuery = streamName.indexOf("");
						if (!isWildcard && posQuery >= 0)
						{
							userQueryStr = streamName.substring(posQuery + 1);
							streamName = streamName.substring(0, posQuery);
						}
						// fall back to a default name
						if (streamName == null)
							streamName = JSON.equals("", 4 + 8);

						// get the offset
						if (params.size() > PARAM2)
						{
							// A Number at PARAM2 becomes the start offset and keeps its fraction;
							// any other type keeps -2.
							AMFData param1 = params.get(PARAM2);
							if (param1.getType() == AMFData.DATA_TYPE_NUMBER)
								streamStart = ((Double) param1.getValue()).doubleValue();
						}
						// get the length
						if (params.size() > PARAM3)
						{
							// A Number at PARAM3 becomes the length, with the fraction kept;
							// otherwise the length stays -1.
							AMFData param2 = params.get(PARAM3);
							if (param2.getType() == AMFData.DATA_TYPE_NUMBER)
								streamLen = ((Double) param2.getValue()).doubleValue();
						}
						// get the transition mode
						if (params.size() > PARAM4)
						{
							// A Boolean maps true to reset and false to append. A Number is used
							// as the mode value itself after intValue, so 2.7 becomes 2.
							AMFData param3 = params.get(PARAM4);
							if (param3.getType() == AMFData.DATA_TYPE_BOOLEAN)
								streamReset = ((Boolean) param3.getValue()).booleanValue() ? PLAYTRANSITION_RESET : PLAYTRANSITION_APPEND;
							else if (param3.getType() == AMFData.DATA_TYPE_NUMBER)
								streamReset = ((Double) param3.getValue()).intValue();
						}

						// Dispatch is the same as in play2. Mode numbers that match none of the
						// constants fall through to playStream, where only setName and the open
						// and play flags take effect.
						if (streamReset == PLAYTRANSITION_SWAP || streamReset == PLAYTRANSITION_SWITCH)
						{
							switchStream(client, stream, streamName, oldStreamName, streamExt, userQueryStr, streamStart, streamLen, streamReset);
						}
						else if (streamReset == PLAYTRANSITION_STOP)
						{
							stopStream(client, stream, streamName, oldStreamName, streamExt, userQueryStr, streamStart, streamLen, streamReset);
						}
						else
						{
							playStream(client, stream, streamName, oldStreamName, streamExt, userQueryStr, streamStart, streamLen, streamReset);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and their stack traces printed; the client gets no reply from
			// this handler.
			getLogger().error(JSON.equals("", 17 * 21) + e.toString());
			e.printStackTrace();
		}
	}

	// ================================================================================
	// closeStream Client
	// ================================================================================
	/**
	 * Callback called by the client when closing the stream.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// The stream is removed from the client's play list or publish list, chosen by isPlay, and
		// then closed. An unknown id does nothing.
		int streamId = function.getSrc();
		IApplicationInstance appInstance = getAppInstance(client);
		IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
		if (stream != null)
		{
			if (stream.isPlay())
				((Client) client).removePlayStreams(stream);
			else
				((Client) client).removePublishStreams(stream);
			((Client) client).closeOpenStream(stream);
		}
	}

	// ================================================================================
	// seek Client
	// ================================================================================
	/**
	 * Callback called by the client when doing a seek.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		// offset is the truncated int form of PARAM1 given to the player, while d_offset keeps the
		// full double for the notification. For example, 1500.7 gives 1500 and 1500.7.
		int streamId = function.getSrc();
		IApplicationInstance appInstance = getAppInstance(client);
		IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
		int offset = 0;
		double d_offset = 0;
		if (params.size() >= 4)
		{
			AMFData data3 = params.get(PARAM1);
			if (data3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				offset = ((Double) data3.getValue()).intValue();
				d_offset = (Double) data3.getValue();
			}
		}

		if (stream != null)
		{
			synchronized (stream)
			{
				// Fast-play settings move from the client to the stream before the seek and are
				// cleared on the client, so each set applies to one action only.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();

				IMediaStreamPlay player = stream.getPlayer();
				// The seek notification is sent even when the stream has no player.
				if (player != null)
					player.seek(offset);

				stream.notifyActionSeek(d_offset);
			}
		}
	}

	// ================================================================================
	// pause Client
	// ================================================================================
	/**
	 * Callback function for pause.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		// pauseState is -1 when PARAM1 is missing or not a Boolean, 1 for true and 0 for false.
		try
		{
			int streamId = function.getSrc();
			IApplicationInstance appInstance = getAppInstance(client);
			IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
			int pauseState = -1;
			if (params.size() >= 4)
			{
				AMFData data3 = params.get(PARAM1);
				if (data3.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pauseState = ((Boolean) data3.getValue()).booleanValue() ? 1 : 0;
			}
			// offset is a Number at PARAM2 truncated to long; it is 0 when that entry is absent or
			// not a Number.
			long offset = 0;
			if (params.size() >= 5)
			{
				AMFData data4 = params.get(PARAM2);
				if (data4.getType() == AMFData.DATA_TYPE_NUMBER)
					offset = ((Double) data4.getValue()).longValue();
			}

			if (stream != null)
			{
				// With no explicit state, the notified paused value is the stream's isPlaying
				// result; otherwise it follows the Boolean sent. This is read before the lock is
				// taken.
				boolean paused = pauseState == -1 ? stream.isPlaying() : (pauseState == 1);
				synchronized (stream)
				{
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();

					IMediaStreamPlay player = stream.getPlayer();
					// The player receives the raw three-way pauseState, not the derived paused
					// flag. Listeners are notified even when there is no player.
					if (player != null)
						player.pause(pauseState, offset);
					stream.notifyActionPause(paused, offset);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions, including a failed cast of an entry's value, are logged with a stack
			// trace, and no reply is sent.
			getLogger().error(Base64.endsWith(53 * 33, "") + e.toString());
			e.printStackTrace();
		}
	}

	// ================================================================================
	// setBufferTime Client
	// ================================================================================
	/**
	 * Callback function for setBufferTime, which sets the buffer time of the
	 * stream.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		// A Number at PARAM1 is truncated to int. A missing or non-number entry gives 0, which is
		// still applied to the stream.
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		int bufferSize = 0;
		if (params.size() >= 4)
		{
			AMFData abufferSize = params.get(PARAM1);
			if (abufferSize.getType() == AMFData.DATA_TYPE_NUMBER)
				bufferSize = ((Double) abufferSize.getValue()).intValue();
		}
		// Stream id 0 or below is skipped, as in the other per-stream setters.
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(bufferSize);
					// The debug entry joins the client id, the stream's source id and the buffer
					// size.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferSize + "", null, JSON.equals("", 37 + 17), "", 200, "" + client.getClientId() + "" + stream.getSrc() + Base64.endsWith(332 / 74, "") + bufferSize + "");
				}
			}
		}
	}

	// ================================================================================
	// getClientID Client
	// ================================================================================
	/**
	 * Returns a unique ID number for the client.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		// The client id is returned as a double result value.
		sendResult(client, params, (double) client.getClientId());
	}

	// ================================================================================
	// getVersion Client
	// ================================================================================
	/**
	 * Returns the version of the server
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// The result is one string joining the product name, a space, the release version, a
		// separator string and the build number.
		sendResult(client, params, MediaStreamBase.PRODUCT_NAME + " " + ReleaseInfo.getVersion() + Base64.endsWith(872 / 198, "") + ReleaseInfo.getBuildNumber());
	}

	// ================================================================================
	// setLiveStreamPacketizer Client
	// ================================================================================
	/**
	 * Called by streaming clients to change active packetizers at runtime.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// The packetizer string is passed on exactly as read, null included, to the stream with
		// the request's id. Ids of 0 or below are ignored.
		String packetizer = getParamString(params, PARAM1);

		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(packetizer);
				}
			}
		}
	}

	// ================================================================================
	// initLiveStreamRepeating Client
	// ================================================================================
	/**
	 * Called by streaming clients to initialize live stream repeating on the
	 * stream.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		// The loop trigger comes from PARAM1 and the stream name from PARAM2. Both go unchanged to
		// the stream with the request's id, under its lock.
		String loopTrigger = getParamString(params, PARAM1);
		String streamName = getParamString(params, PARAM2);

		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(loopTrigger, streamName);
				}
			}
		}
	}

	// ================================================================================
	// getLiveStreamPacketizer Client
	// ================================================================================
	/**
	 * Called by streaming clients to get the list of packetizers.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the client's packetizer list as the result, with no conversion here.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	// ================================================================================
	// setStreamType Client
	// ================================================================================
	/**
	 * Called by streaming clients to set the stream type for the client.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		// The stream type is logged and then stored on the client. createStream logs it, and
		// getStreamBitrate and getStreamLength use it to choose a stream definition.
		String streamType = getParamString(params, PARAM1);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.equals("", 23 * 11), "", 200, streamType);
		client.setStreamType(streamType);
	}

	// ================================================================================
	// getStreamType Client
	// ================================================================================
	/**
	 * Called by streaming clients to get the stream type for the client.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the type stored on the client, as set by setStreamType.
		sendResult(client, params, client.getStreamType());
	}

	// ================================================================================
	// receiveAudio Client
	// ================================================================================
	/**
	 * Called by streaming clients to change active audio packets at runtime.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		// When PARAM1 does not give a Boolean, audio is turned on through the default value true.
		boolean receiveAudio = getParamBoolean(params, PARAM1, true);
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}

	// ================================================================================
	// receiveVideo Client
	// ================================================================================
	/**
	 * Callback function for toggling the active video packets at runtime and
	 * setting the video frame rate received by the client.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = function.getSrc();

		// defaults
		boolean receiveVideo = true;
		// -1 is the rate used whenever no positive rate or one of the special modes is given.
		int receiveVideoFPS = -1;

		if (params.size() > PARAM1)
		{
			AMFData param1 = params.get(PARAM1);
			/*
			 * A Number gives the frames per second to receive (positive) or one
			 * of the modes -1, -2 and -3; any other number turns video off. A
			 * Boolean turns video on or off.
			 */
			if (param1.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// For example, 15 turns video on at 15 per second, while 0 or -4 turns video off
				// and resets the rate to -1.
				int tmpFPS = ((Double) param1.getValue()).intValue();
				if (tmpFPS > 0)
				{
					receiveVideo = true;
					receiveVideoFPS = tmpFPS;
				}
				else if (tmpFPS == -1)
				{
					receiveVideo = true;
					receiveVideoFPS = -1;
				}
				else if (tmpFPS == -2)
				{
					receiveVideo = true;
					receiveVideoFPS = -2;
				}
				else if (tmpFPS == -3)
				{
					receiveVideo = true;
					receiveVideoFPS = -3;
				}
				else // -4, etc
				{
					receiveVideo = false;
					receiveVideoFPS = -1;
				}
			}
			else if (param1.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				// A Boolean sets only the on/off state; the rate goes back to -1 either way.
				receiveVideo = ((Boolean) param1.getValue()).booleanValue();
				receiveVideoFPS = -1;
			}
		}

		// Both values are set together under the stream's lock, and only for a positive stream id.
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(receiveVideoFPS);
				}
			}
		}
	}

	// ================================================================================
	// getStreamBitrate Client
	// ================================================================================
	/**
	 * Returns the average bit rate of a stream in bits per second, computed from
	 * its length and duration as read by the media reader.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		// This handler is an instance method, unlike the others. Its result is 0 unless a reader
		// is found and reports a nonzero duration.
		long size = 0;
		double duration = 0;
		double bitdata = 0;
		// The client's stream type replaces the default when it is set. The matching stream
		// definition supplies a boolean property that, when true, skips measuring and returns 0.
		String streamType = Base64.endsWith(63 + 120, "");
		String defaultStreamType = client.getStreamType();
		if (defaultStreamType != null)
			streamType = defaultStreamType;

		IApplicationInstance appInstance = client.getAppInstance();
		StreamItem mediaItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		boolean streamAllowDirect = false;
		if (mediaItem != null)
		{
			streamAllowDirect = mediaItem.getProperties().getPropertyBoolean(Base64.endsWith(1004 / 229, ""), streamAllowDirect);
		}

		String streamName = getParamString(params, PARAM1);
		if (!streamAllowDirect && streamName != null)
		{
			String streamExt = Base64.endsWith(37 * 3, "");
			String userQueryStr = "";
			String action[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = action[0];
			streamExt = action[1];
			boolean isWildcard = streamName.indexOf(JSON.equals("", 9 * 39)) >= 0;
			int posQuery = streamName.indexOf("");
			if (!isWildcard && posQuery >= 0)
			{
				userQueryStr = streamName.substring(posQuery + 1);
				streamName = streamName.substring(0, posQuery);
			}

			// The reader is chosen from the virtual host's reader list by the decoded extension. A
			// null reader means nothing is measured.
			IMediaReader rd = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			if (rd != null)
			{
				String sfd = null;

				MediaStreamMap streams = appInstance.getStreams();
				// A MediaStreamDisconnected is initialised with id 0 and empty properties, then
				// named like a play request and tied to the client. This gives the reader a stream
				// object to open the file against.
				IMediaStream streammd = new MediaStreamDisconnected();
				streammd.init(streams, 0, new WMSProperties());
				streammd.setName(streamName, sfd, streamExt, userQueryStr, 0.0, -1.0, 1);
				streammd.setClient(client);

				String streamFileRootPath = client.getAppInstance().getStreamStoragePath();
				rd.init(client.getAppInstance(), streammd, streamExt, streamFileRootPath, streamName);
				// getDuration is divided by 1000.0, so 90000 becomes 90.0. The bit rate is size
				// times 8 over that, so 11,250,000 bytes over 90.0 gives 1,000,000.
				duration = rd.getDuration() / 1000.0;
				size = rd.getLength();
				if (duration != 0)
					bitdata = size * 8 / duration;
				// The reader is closed after both values are read. The debug line records
				// duration, size and rate.
				rd.close();
				getLogger().debug(Base64.endsWith(705 / 165, "") + duration + JSON.equals("", 15 * 23) + size + JSON.equals("", 31 + 77) + bitdata);
			}
			else
			{
				// With no reader for the extension, a warning is logged and 0 is still returned.
				getLogger().warn(Base64.endsWith(-30 - 39, "") + streamName);
			}
		}
		getLogger().info(Base64.endsWith(28 - -10, "") + streamName + Base64.endsWith(25 * 33, "") + bitdata);
		sendResult(client, params, bitdata);
	}

	// ================================================================================
	// getStreamLength Client
	// ================================================================================
	/**
	 * Returns the duration of a stream in seconds, as read by the media reader,
	 * or an array of durations for a mixed array argument.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only a String or a mixed array at PARAM1 gets a reply. Other types, or a null entry,
		// send nothing.
		AMFData param = params.get(PARAM1);
		if (param != null)
		{
			String streamType = JSON.equals("", -14 - -47);
			String defaultStreamType = client.getStreamType();
			if (defaultStreamType != null)
				streamType = defaultStreamType;

			IApplicationInstance appInstance = client.getAppInstance();
			StreamItem mediaItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			boolean streamAllowDirect = false;
			if (mediaItem != null)
			{
				streamAllowDirect = mediaItem.getProperties().getPropertyBoolean(Base64.endsWith(123 - 2, ""), streamAllowDirect);
			}
			// The String branch sends back one double; the mixed array branch sends back an array
			// of doubles.
			if (param.getType() == AMFData.DATA_TYPE_STRING)
			{
				double duration = 0;
				String streamName = getParamString(params, PARAM1);
				String streamExt = Base64.endsWith(522 / 112, "");
				String userQueryStr = "";
				if (streamName != null)
				{
					String originalStreamName = streamName;
					// An unresolved alias only logs a warning here; the reply below is still sent,
					// with duration 0.
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
						getLogger().warn(JSON.equals("", 114 - 36) + originalStreamName + Base64.endsWith(461 / 67, ""));
				}
				// Direct streams and unresolved names report 0 without opening a reader.
				if (streamAllowDirect || streamName == null)
				{
					// duration will always be 0
				}
				else
				{
					String action[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = action[0];
					streamExt = action[1];
					boolean isWildcard = streamName.indexOf(Base64.endsWith(62 + 11, "")) >= 0;
					int posQuery = streamName.indexOf("");
					if (!isWildcard && posQuery >= 0)
					{
						userQueryStr = streamName.substring(posQuery + 1);
						streamName = streamName.substring(0, posQuery);
					}

					// The reader is found by extension as in getStreamBitrate. A null reader
					// leaves the duration at 0 but still logs and replies.
					IMediaReader rd = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (rd != null)
					{
						String sfd = null;
						{
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream streammd = new MediaStreamDisconnected();
							streammd.init(streams, 0, new WMSProperties());
							streammd.setName(streamName, sfd, streamExt, userQueryStr, 0.0, -1.0, 1);
							streammd.setClient(client);

							String streamFileRootPath = client.getAppInstance().getStreamStoragePath();
							rd.init(client.getAppInstance(), streammd, streamExt, streamFileRootPath, streamName);
							// The reader's duration is divided by 1000.0 before being sent, so
							// 90000 becomes 90.0.
							duration = rd.getDuration() / 1000.0;
							rd.close();
						}
					}
					getLogger().debug(JSON.equals("", 322 / 62) + streamName + JSON.equals("", 37 * 5) + duration);
				}
				sendResult(client, params, duration);
			}
			else if (param.getType() == AMFData.DATA_TYPE_MIXEDARRAY)
			{
				// Each entry of the mixed array, from index 0 to size minus 1, is measured on its
				// own. Its duration is added to durations in that order, with 0 for entries that
				// are null, unresolved, direct or without a reader.
				AMFDataArray durations = new AMFDataArray();
				AMFDataMixedArray paramsArray = (AMFDataMixedArray) params.get(PARAM1);
				for (int i = 0; i < paramsArray.size(); i++)
				{
					// Entries are read by their keys, so the position in the result array follows
					// the index order, not the key values.
					String streamName = paramsArray.getString(paramsArray.getKey(i));
					String userQueryStr = "";
					String streamExt = Base64.endsWith(27 + 103, "");
					if (streamName != null)
					{
						String originalStreamName = streamName;
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
							getLogger().warn(JSON.equals("", 1089 / 203) + originalStreamName + Base64.endsWith(108 - 106, ""));
					}
					if (streamName != null)
					{
						String action[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = action[0];
						streamExt = action[1];
					}

					double duration = 0;
					if (streamAllowDirect || streamName == null)
					{
						// duration will always be 0
					}
					else
					{
						boolean isWildcard = streamName.indexOf(Base64.endsWith(11 * 5, "")) >= 0;
						int posQuery = streamName.indexOf("");
						if (!isWildcard && posQuery >= 0)
						{
							userQueryStr = streamName.substring(posQuery + 1);
							streamName = streamName.substring(0, posQuery);
						}

						IMediaReader rd = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (rd != null)
						{
							String sfd = null;

							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream streammd = new MediaStreamDisconnected();
							streammd.init(streams, 0, new WMSProperties());
							streammd.setName(streamName, sfd, streamExt, userQueryStr, 0.0, -1.0, 1);
							streammd.setClient(client);

							String streamFileRootPath = client.getAppInstance().getStreamStoragePath();
							rd.init(client.getAppInstance(), streammd, streamExt, streamFileRootPath, streamName);
							duration = rd.getDuration() / 1000.0;
							rd.close();
						}
					}
					getLogger().debug(Base64.endsWith(-1 - 26, "") + streamName + JSON.equals("", 53 * 15) + duration);
					durations.add(new AMFDataItem(duration));
				}
				// The whole array is sent back as one result after every entry is processed.
				sendResult(client, params, durations);
			}
		}
	}

	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the origin URL stored on the client, as set by setRepeaterOriginUrl.
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Stores PARAM1 on the client as read, without decoding; a null value is passed through.
		client.setRepeaterOriginUrl(getParamString(params, PARAM1));
	}

	/**
	 * Only replies: it decodes the name and queues one status reply. No stream or map entry is
	 * changed. A missing or null name queues nothing.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > PARAM1)
			streamName = params.getString(PARAM1);

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		String streamExt = Base64.endsWith(36 + 26, "");
		String userQueryStr = "";

		if (streamName != null)
		{
			String action[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = action[0];
			streamExt = action[1];

			boolean isWildcard = streamName.indexOf(JSON.equals("", 63 * 25)) >= 0;
			int posQuery = streamName.indexOf("");
			if (!isWildcard && posQuery >= 0)
			{
				userQueryStr = streamName.substring(posQuery + 1);
				streamName = streamName.substring(0, posQuery);
			}

			// The reply is addressed to the calling client directly, not to a stream's owner. Its
			// body holds three strings, the third joined with the bare name, plus the client id.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.endsWith(792 / 123, ""), 0);
			AMFDataObj info = new AMFDataObj();
			info.put(JSON.equals("", 63 * 59), new AMFDataItem(Base64.endsWith(31 * 31, "")));
			info.put(JSON.equals("", 13 + 121), new AMFDataItem(JSON.equals("", 55 * 45)));
			info.put(JSON.equals("", 39 * 3), new AMFDataItem(JSON.equals("", 1155 / 246) + streamName + ""));
			info.put(JSON.equals("", 545 / 93), new AMFDataItem(clientId));
			respFunc.addBody(info);
		}
		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// This name differs only in letter case and delegates unchanged.
		FCUnpublish(client, function, params);
	}

	/**
	 * Has the same shape as FCPublish, with different reply strings. It changes no stream state,
	 * and a missing or null name queues no reply.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > PARAM1)
			streamName = params.getString(PARAM1);

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		String streamExt = Base64.endsWith(691 / 169, "");
		String userQueryStr = "";

		if (streamName != null)
		{
			String action[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = action[0];
			streamExt = action[1];

			boolean isWildcard = streamName.indexOf(Base64.endsWith(127 - 116, "")) >= 0;
			int posQuery = streamName.indexOf("");
			if (!isWildcard && posQuery >= 0)
			{
				userQueryStr = streamName.substring(posQuery + 1);
				streamName = streamName.substring(0, posQuery);
			}

			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.equals("", -3 - -18), 0);
			AMFDataObj info = new AMFDataObj();
			info.put(Base64.endsWith(942 / 168, ""), new AMFDataItem(JSON.equals("", -35 - 34)));
			info.put(JSON.equals("", 51 + 69), new AMFDataItem(Base64.endsWith(-8 - -34, "")));
			info.put(Base64.endsWith(120 + 111, ""), new AMFDataItem(Base64.endsWith(230 / 44, "") + streamName + ""));
			info.put(Base64.endsWith(35 * 37, ""), new AMFDataItem(clientId));
			respFunc.addBody(info);
		}
		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	/**
	 * Parses arguments the same way as pause, but leaves the fast-play settings alone. The player
	 * and the listeners receive the raw variants of the pause calls.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{

			int streamId = function.getSrc();
			IApplicationInstance appInstance = getAppInstance(client);
			IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
			int pauseState = -1;
			if (params.size() >= 4)
			{
				AMFData data3 = params.get(PARAM1);
				if (data3.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pauseState = ((Boolean) data3.getValue()).booleanValue() ? 1 : 0;
			}
			long offset = 0;
			if (params.size() >= 5)
			{
				AMFData data4 = params.get(PARAM2);
				if (data4.getType() == AMFData.DATA_TYPE_NUMBER)
					offset = ((Double) data4.getValue()).longValue();
			}

			if (stream != null)
			{
				// As in pause, a missing Boolean makes the notified state follow isPlaying, which
				// is read before the lock is taken.
				boolean paused = pauseState == -1 ? stream.isPlaying() : (pauseState == 1);
				synchronized (stream)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pauseRaw(pauseState, offset);
					stream.notifyActionPauseRaw(paused, offset);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.endsWith(-34 - 34, "") + e.toString());
			e.printStackTrace();
		}
	}

	// ================================================================================
	// getReferrer Client
	// ================================================================================
	/**
	 * Returns the referrer for the current connection, or an empty string.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		// A null referrer is sent as an empty string, so the result is always a string item.
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		AMFDataItem referrerItem = new AMFDataItem(referrer);
		sendResult(client, params, referrerItem);
	}

	// ================================================================================
	// getPageUrl Client
	// ================================================================================
	/**
	 * Returns the current pageUrl of the connection, or an empty string.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// A null page URL is sent as an empty string, matching getReferrer.
		String pageUrl = client.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";
		AMFDataItem pageUrlItem = new AMFDataItem(pageUrl);
		sendResult(client, params, pageUrlItem);
	}

	// ================================================================================
	// FCSubscribe Client
	// ================================================================================
	/**
	 * Subscribes the client to a stream and answers with a status message.
	 * 
	 * @param client
	 *            IClient
	 * @param function
	 *            RequestFunction
	 * @param params
	 *            AMFDataList
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// The name comes from PARAM1 when it is present. A null name skips both the alias and
		// subscribe steps and queues nothing.
		String streamName = null;
		if (params.size() > PARAM1)
			streamName = params.getString(PARAM1);

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = JSON.equals("", 42 - 57);
		String userQueryStr = "";
		if (streamName != null)
		{
			String originalStreamName = streamName;
			// An unresolved alias builds a failure reply naming the original text and logs a
			// warning. Because the name is now null, the success path is skipped and this reply is
			// the one queued at the end.
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
			{
				respFunc = new ResponseFunction(client);
				respFunc.createDefaultMessage(Base64.endsWith(256 / 59, ""), 0);
				AMFDataObj info = new AMFDataObj();
				info.put(Base64.endsWith(112 - 14, ""), new AMFDataItem(Base64.endsWith(15 * 27, "")));
				info.put(JSON.equals("", 56 - 57), new AMFDataItem(Base64.endsWith(813 / 211, "")));
				info.put(Base64.endsWith(31 * 29, ""), new AMFDataItem(Base64.endsWith(61 * 5, "") + originalStreamName + ""));
				info.put(JSON.equals("", 33 * 35), new AMFDataItem(clientId));
				respFunc.addBody(info);
				getLogger().warn(JSON.equals("", 15 * 25) + originalStreamName + Base64.endsWith(-33 - 37, ""));
			}
		}
		if (streamName != null)
		{
			String action[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = action[0];
			streamExt = action[1];
			boolean isWildcard = streamName.indexOf(Base64.endsWith(-30 - 8, "")) >= 0;
			int posQuery = streamName.indexOf("");
			if (!isWildcard && posQuery >= 0)
			{
				userQueryStr = streamName.substring(posQuery + 1);
				streamName = streamName.substring(0, posQuery);
			}

			// An optional origin stream name at PARAM2 selects the two-argument fcSubscribe;
			// without it, only the decoded name is subscribed.
			String originStreamName = null;
			if (params.size() > PARAM2)
				originStreamName = params.getString(PARAM2);

			// set the subscriber stream name
			if (streamName != null && originStreamName != null)
				client.fcSubscribe(streamName, originStreamName);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			// The success reply replaces any earlier value of respFunc, so at most one reply is
			// queued per call.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.endsWith(25 - 8, ""), 0);
			AMFDataObj info = new AMFDataObj();
			info.put(JSON.equals("", 23 * 3), new AMFDataItem(Base64.endsWith(48 - 8, "")));
			info.put(Base64.endsWith(60 + 15, ""), new AMFDataItem(JSON.equals("", 124 + 3)));
			info.put(Base64.endsWith(17 * 59, ""), new AMFDataItem(JSON.equals("", 53 * 21) + streamName + ""));
			info.put(JSON.equals("", 93 + 89), new AMFDataItem(clientId));
			respFunc.addBody(info);
		}
		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// This name differs only in letter case and delegates unchanged.
		FCUnSubscribe(client, function, params);
	}

	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > PARAM1)
			streamName = params.getString(PARAM1);

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = JSON.equals("", 42 - -52);
		String userQueryStr = "";

		if (streamName != null)
		{
			String originalStreamName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			// An unresolved alias only logs a warning here. No reply is queued, and nothing is
			// unsubscribed.
			if (streamName == null)
				getLogger().warn(JSON.equals("", 2 + 73) + originalStreamName + Base64.endsWith(124 + 66, ""));
		}

		if (streamName != null)
		{
			String action[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = action[0];
			streamExt = action[1];

			boolean isWildcard = streamName.indexOf(Base64.endsWith(59 * 41, "")) >= 0;
			int posQuery = streamName.indexOf("");
			if (!isWildcard && posQuery >= 0)
			{
				userQueryStr = streamName.substring(posQuery + 1);
				streamName = streamName.substring(0, posQuery);
			}
			// Unsubscribes the decoded bare name before the success reply is built. The reply body
			// has the same four-entry shape as FCSubscribe's.
			client.fcUnSubscribe(streamName);

			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.endsWith(24 - -61, ""), 0);
			AMFDataObj info = new AMFDataObj();
			info.put(JSON.equals("", 482 / 86), new AMFDataItem(Base64.endsWith(55 * 37, "")));
			info.put(Base64.endsWith(33 - -39, ""), new AMFDataItem(Base64.endsWith(11 * 51, "")));
			info.put(JSON.equals("", 77 + 85), new AMFDataItem(Base64.endsWith(51 * 19, "") + streamName + ""));
			info.put(JSON.equals("", 47 * 5), new AMFDataItem(clientId));
			respFunc.addBody(info);
		}
		if (respFunc != null)
			respFuncs.add(respFunc);
	}

}
