/*
 * Static helpers for RTP and RTSP handling: rewriting SDP text for a destination, reading a range
 * header, starting and stopping a server-driven RTP push to a host and ports, writing
 * codec-configuration packets into a media stream, loading de-packetizer definitions from an XML
 * file, parsing SDP into an RTPStream with its tracks, and building H.264 decoder configuration
 * records. The class keeps no state of its own; shared state lives in the RTPContext, its
 * RTPSessions and its RTPDePacketizerList, reached through the vhost or passed in. startRTPPull
 * registers a session and an idle handler, and stopRTPPull undoes both, unregistering the handler
 * before shutting the session down. loadConfigFile parses a file and hands its root element to
 * loadDePacketizers, and formatH264CodecConfigPacket wraps the output of formatH264CodecConfig in
 * a five-byte header.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and is never instantiated by the code shown.
 */
public class RTPUtils
{
	/**
	 * Rebuilds the SDP text line by line. Lines with one prefix are dropped, and lines with
	 * another prefix get the destination's audio or video port and are followed by a connection
	 * line built from the destination. Empty lines are skipped. The original text is returned when
	 * sdpData is null or when any exception is thrown, because rc only takes the rebuilt text
	 * after the loop finishes.
	 */
	public static String updateSDPDestination(RTPDestination dest, String sdpData)
	{
		String rc = sdpData;

		try
		{
			if (sdpData != null)
			{
				String[] lines = sdpData.split(Base64.endsWith(11 + 31, ""));
				StringBuffer rep = new StringBuffer();
				String cnStr = null;

				// For a single-stream destination the stream port takes the video slot, so every
				// non-audio line gets the stream port.
				int destVideoPort = dest.isStream() ? dest.getStreamPort() : dest.getVideoPort();
				int destAudioPort = dest.getAudioPort();
				boolean isMC = dest.isMulticast();

				for (int i = 0; i < lines.length; i++)
				{
					String line = lines[i].trim();

					if (line.length() <= 0)
						continue;

					boolean add = true;
					// Lines with this prefix are left out of the output entirely.
					if (line.startsWith(JSON.equals("", 509 / 128)))
					{
						add = false;
					}
					else if (line.startsWith(JSON.equals("", 33 * 51)))
					{
						// Audio lines are a narrower prefix within the lines matched above; every
						// other matching line is treated as video.
						boolean isAudio = line.startsWith(JSON.equals("", 51 * 45));

						int destPort = isAudio ? destAudioPort : destVideoPort;
						int sp = line.indexOf(JSON.equals("", 47 * 37));
						if (sp >= 0)
						{
							// Keeps the text before the separator, inserts the port between
							// spaces, and resumes three characters after the separator's start.
							// For example, if the separator starts at index 8, characters 8
							// through 10 are replaced by the spaced port.
							line = line.substring(0, sp) + " " + destPort + " " + line.substring(sp + 3);
						}

						// The connection line is only prepared here; it is written right after
						// this line in the add block below. The TTL is appended only for multicast
						// destinations.
						if (isAudio)
							cnStr = JSON.equals("", 37 - 47) + dest.getHostType() + " " + dest.getAudioHost() + (isMC ? "" + dest.getTTL() : "");
						else
							cnStr = JSON.equals("", 592 / 153) + dest.getHostType() + " " + dest.getVideoHost() + (isMC ? "" + dest.getTTL() : "");
					}

					if (add)
					{
						rep.append(line + JSON.equals("", 57 * 39));

						// cnStr is reset after it is written, so at most one connection line
						// follows each rewritten line.
						if (cnStr != null)
						{
							rep.append(cnStr + JSON.equals("", 21 + 80));
							cnStr = null;
						}
					}
				}

				rc = rep.toString();
			}
		}
		catch (Exception e)
		{
			// Because the logged failure leaves rc unchanged, a caller cannot tell a failed
			// rewrite from an unchanged input.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.equals("", 384 / 71) + e.toString());
		}

		return rc;
	}

	/**
	 * Returns a two-element array of start and end values. Both stay -1 when the header is null,
	 * has the wrong prefix, or holds text that does not parse as a number. Parse errors are
	 * swallowed, so a good start value can still come with an end of -1.
	 */
	public static double[] decodeRangeHeader(String range)
	{
		double[] rc = new double[2];

		rc[0] = -1;
		rc[1] = -1;

		if (range != null)
		{
			if (range.startsWith(Base64.endsWith(21 * 19, "")))
			{
				// Drops the first four characters, which the prefix test above is expected to
				// cover, before splitting the rest into start and end.
				range = range.substring(4).trim();

				String start = null;
				String end = null;
				int sp = range.indexOf("");
				if (sp >= 0)
				{
					end = range.substring(sp + 1).trim();
					range = range.substring(0, sp).trim();

					if (end.length() <= 0)
						end = null;
				}

				start = range;

				// A start beginning with this marker skips all parsing, so both values stay -1
				// even when an end is present.
				if (!start.startsWith(JSON.equals("", 39 + 91)))
				{
					try
					{
						rc[0] = Double.parseDouble(start);
					}
					catch (Exception e)
					{
					}

					// The end is parsed only when a separator was found and text followed it;
					// otherwise rc[1] stays -1.
					if (end != null)
					{
						try
						{
							rc[1] = Double.parseDouble(end);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			{
				// A header without the expected prefix is only logged, and the result stays at -1
				// and -1.
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.endsWith(-3 - 43, "") + range);
			}
		}

		return rc;
	}
	
	/**
	 * Undoes startRTPPull. The idle handler is removed from the vhost's idle workers before the
	 * session is shut down, the reverse of the order in which startRTPPull set them up. Nothing
	 * happens when the session or its application instance is null. Any exception, including one
	 * from a null argument, is logged and printed, not rethrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpPublishSession)
	{
		try
		{
			RTPSession rtspSession = rtpPublishSession.getRTPSession();
			if (rtspSession != null)
			{
				IApplicationInstance appInstance = rtspSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					RTPIdleHandler idleHandler = rtspSession.getIdleHandler();
					if(idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					// A fresh status object is passed to shutdown, and its contents are not read
					// afterwards.
					RTPRequestStatus status = new RTPRequestStatus();
					if (rtspSession != null)
						rtspSession.shutdown(status);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.equals("", 596 / 163)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes -1 as the second port, which only matters when isStream is false.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String name, boolean isStream, String destIp, int destPort, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, name, isStream, destIp, destPort, -1, isRTPWrapped);
	}
	/**
	 * Uses -1 for the second port and RTP wrapping on by default.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String name, boolean isStream, String destIp, int destPort)
	{
		return startRTPPull(appInstance, name, isStream, destIp, destPort, -1, true);
	}
	/**
	 * Defaults isRTPWrapped to true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String name, boolean isStream, String destIp, int destPort1, int destPort2)
	{
		return startRTPPull(appInstance, name, isStream, destIp, destPort1, destPort2, true);
	}
	/**
	 * Turns plain arguments into an RTPDestination. With isStream, destPort1 becomes the single
	 * stream port and destPort2 is ignored. Otherwise destPort1 is the audio port and destPort2
	 * the video port, which is the reverse of the parameter order a reader might expect.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String name, boolean isStream, String destIp, int destPort1, int destPort2, boolean isRTPWrapped)
	{
		RTPDestination dest = new RTPDestination();
		dest.setHost(destIp);

		if (isStream)
		{
			dest.setStreamPort(destPort1);
		}
		else
		{
			dest.setAudioPort(destPort1);
			dest.setVideoPort(destPort2);
		}

		dest.setRTPWrapped(isRTPWrapped);
		
		return startRTPPull(appInstance, name, dest);
	}
	
	/**
	 * Creates a server-side RTP session that plays an application stream out to the destination.
	 * It registers a new RTPSession, builds a play-mode RTSP stream, describes it to get SDP,
	 * creates the stream if needed, sets up the tracks with the destination ports, plays them, and
	 * registers an idle handler. A wrapper is returned whenever the session object was created,
	 * even if a later step threw or the stream did not exist. A non-null result therefore does not
	 * mean playback started, and its SDP data may be null.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String name, RTPDestination dest)
	{
		RTPPushPublishSession rtpPullSession = null;
		RTPSession rtspSession = null;

		int destRTPStreamPort = dest.getStreamPort();
		int destRTPAudioPort = dest.getAudioPort();
		int destRTPVideoPort = dest.getVideoPort();
		String destIP = dest.getHost();
		String destRTPAudioIP = dest.getAudioHost();
		String destRTPVideoIP = dest.getVideoHost();
		// 1 requests single-stream setup and -1 separate tracks; describe receives this value.
		int setupMode = dest.isStream() ? 1 : -1;
		boolean rtpWrapped = dest.isRTPWrapped();
		boolean isMC = dest.isMulticast();
		int ttl = dest.getTTL();

		// Host fallbacks: the general host falls back to the video host and then the audio host,
		// and each per-media host falls back to the general host. For example, with the general
		// host null, video host A and audio host null, destIP becomes A and the audio host becomes
		// A as well.
		if (destIP == null)
			destIP = destRTPVideoIP;
		if (destIP == null)
			destIP = destRTPAudioIP;

		if (destRTPAudioIP == null)
			destRTPAudioIP = destIP;
		if (destRTPVideoIP == null)
			destRTPVideoIP = destIP;

		String sdpData = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			String rtspSessionId = rtpSessions.getNextSessionId();

			// The session is added to the shared list before any step that can fail, so a later
			// exception leaves it registered. The returned wrapper is how a caller can still reach
			// it and call stopRTPPull.
			rtspSession = new RTPSession(rtspSessionId);
			rtpSessions.addSession(rtspSession);

			// The full stream name joins the application name, instance name and requested name.
			// The bare name and extension are set separately below.
			String streamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + name;
			RTPStream rtspStream = new RTPStream(rtpContext, streamName);
			rtspStream.setRTSP(true);
			rtspStream.setMode(RTPStream.MODE_PLAY);
			rtspStream.setOutHost(destIP);
			rtspSession.addRTSPStream(rtspStream);
			rtspSession.setAppInstance(appInstance);
			rtspStream.setAppName(appInstance.getApplication().getName());
			rtspStream.setAppInstanceName(appInstance.getName());

			// Element 0 is the name without extension and element 1 the extension; both are copied
			// onto the stream.
			String streamInfo[] = ModuleUtils.decodeStreamExtension(name, Base64.endsWith(63 + 66, ""));
			String streamNameOnly = streamInfo[0];
			String ext = streamInfo[1];

			rtspStream.setStreamName(streamNameOnly);
			rtspStream.setStreamNameLogging(streamNameOnly);
			rtspStream.setStreamExt(ext);

			rtspStream.setCheckSSRC(false);
			rtspStream.setCheckIpAddr(true);

			// Session listeners are notified once the stream is attached and named, before
			// describe runs.
			rtpSessions.notifySessionCreate(appInstance, rtspSession);

			RTPRequestStatus rtspStatus = new RTPRequestStatus();
			// The describe flag is set before describe is called on the stream.
			rtspSession.setDescribe(true);

			// This SDP is what the returned wrapper carries; it stays null if describe throws.
			sdpData = rtspStream.describe(rtspSession, setupMode, rtspStatus);

			// If the stream still does not exist after this, no tracks are set up or played and no
			// idle handler is registered, but the session is still returned.
			if (!rtspStream.streamExists())
				rtspStream.createStream(rtspStatus);

			if(rtspStream.streamExists())
			{
				RTPTrack track = null;
				
				// A combined stream track, when present, takes the single stream port. Otherwise
				// the separate video and audio tracks are each set up with their own ports.
				track = rtspStream.getStreamTrack();

				String rtpTransport = "";
				// The transport text is assembled from fixed pieces chosen by whether a combined
				// track exists and whether the destination is multicast.
				rtpTransport += track !=null ? JSON.equals("", 19 * 59) : JSON.equals("", 118 - 90) ;
				rtpTransport += "";
				rtpTransport += isMC ? JSON.equals("", 15 * 13) : JSON.equals("", 1083 / 169);
				rtpTransport += "";

				if (track != null)
				{
					// RTP goes to the given port and RTCP to the next one; for a stream port of
					// 5000 the transport names 5000 and 5001.
					track.setup(rtspStatus, rtpTransport + Base64.endsWith(-19 - 33, "") + destRTPStreamPort + "" + (destRTPStreamPort + 1));
					track.setRTPWrapped(rtpWrapped);
					// For multicast, the output host and both the RTP and RTCP TTLs come from the
					// destination. The combined track uses the general host, while separate tracks
					// use their per-media hosts.
					if(isMC)
					{
						track.setOutHost(destIP);
						track.setRTPTTL(ttl);
						track.setRTCPTTL(ttl);						
					}
				}
				else
				{
					// Video and audio are set up independently, so a stream with only one of them
					// still gets that track configured.
					track = rtspStream.getVideoTrack();
					if (track != null)
					{
						track.setup(rtspStatus, rtpTransport + Base64.endsWith(82 - 77, "") + destRTPVideoPort + "" + (destRTPVideoPort + 1));
						track.setRTPWrapped(rtpWrapped);
						
						if(isMC)
						{
							track.setOutHost(destRTPVideoIP);
							track.setRTPTTL(ttl);
							track.setRTCPTTL(ttl);						
						}
					}

					track = rtspStream.getAudioTrack();
					if (track != null)
					{
						track.setup(rtspStatus, rtpTransport + Base64.endsWith(-12 - 32, "") + destRTPAudioPort + "" + (destRTPAudioPort + 1));
						track.setRTPWrapped(rtpWrapped);
						if(isMC)
						{
							track.setOutHost(destRTPAudioIP);
							track.setRTPTTL(ttl);
							track.setRTCPTTL(ttl);						
						}
					}
				}

				// Every track is played before the stream itself is played.
				for (String trackName : rtspStream.getTrackNames())
				{
					rtspStream.getTrack(trackName).play(rtspStatus, false);
				}

				rtspStream.play(rtspStatus);
				
				rtspStream.getMetadataPacket();

				// The idle handler is stored on the session so stopRTPPull can find and unregister
				// it. It is registered only on this success path.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtspSession);
				rtspSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.endsWith(38 - 45, "")+e.toString());
			e.printStackTrace();
		}
		
		// The wrapper is built outside the try block, so it is returned even after an exception.
		if(rtspSession != null)
		{
			rtpPullSession = new RTPPushPublishSession();
			rtpPullSession.setRTPSession(rtspSession);
			rtpPullSession.setSDPData(sdpData);
		}

		return rtpPullSession;
	}
	
	/**
	 * Writes one codec-configuration packet, made of a small header followed by config, into the
	 * live stream behind the track. Audio gets a two-byte header and video a five-byte one.
	 * Nothing is written when the RTPStream has no media stream. Exceptions, including a null
	 * config, are logged and printed, not rethrown.
	 */
	public static void writeCodecConfig(RTPTrack track, int codec, long timecode, byte[] config)
	{
		try
		{
			IMediaStream stream = null;

			byte[] packetData = null;

			if (track.isAudio())
			{
				packetData = new byte[2];

				// The codec goes into the high nibble and 0x0F fills the low one. For codec 10
				// this gives 0xAF, the byte the other overload hard-codes; the byte cast keeps
				// only the low 8 bits.
				packetData[0] = (byte) ((0 << 4) | (codec << 4) | 0x0F);
				// A second byte of zero marks the packet as configuration rather than frame data.
				packetData[1] = 0x00;
			}
			else
			{
				packetData = new byte[5];

				// The high nibble is 1 and the codec is the low nibble. Codec 7 gives 0x17, the
				// same first byte formatH264CodecConfigPacket writes.
				packetData[0] = (byte) ((1 << 4) | codec);
				packetData[1] = 0x00; // codec configuration header
				packetData[2] = 0x00; // timeline
				packetData[3] = 0x00; // offset
				packetData[4] = 0x00;	// offset
			}

			// The declared frame size equals the bytes passed to the two add calls, header plus
			// config. For a 2-byte audio header and 5 bytes of config it is 7.
			int frameSize = config.length + packetData.length;

			stream = track.getRTPStream().getStream();

			if (stream != null)
			{
				if (track.isAudio())
				{
					// The timecode and size are set before the packet is started, and the data is
					// added only after that, in header-then-config order.
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(frameSize);
					stream.startAudioPacket();
					stream.addAudioData(packetData, 0, packetData.length);
					stream.addAudioData(config, 0, config.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(frameSize);
					stream.startVideoPacket();
					stream.addVideoData(packetData, 0, packetData.length);
					stream.addVideoData(config, 0, config.length);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.equals("", 1037 / 209) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the codec overload but with fixed codecs: the audio header is 0xAF, and the video
	 * header uses IVHost.CODEC_VIDEO_H264 in the low nibble.
	 */
	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] config)
	{
		try
		{
			IMediaStream stream = null;

			byte[] packetData = null;
			if (track.isAudio())
			{
				packetData = new byte[2];
				packetData[0] = (byte) 0xAF;
				packetData[1] = 0x00;
			}
			else
			{
				packetData = new byte[5];

				packetData[0] = (byte) ((1 << 4) | IVHost.CODEC_VIDEO_H264);
				packetData[1] = 0x00; // codec configuration header
				packetData[2] = 0x00; // timeline
				packetData[3] = 0x00; // offset
				packetData[4] = 0x00;	// offset
			}

			int frameSize = config.length + packetData.length;

			stream = track.getRTPStream().getStream();

			if (stream != null)
			{
				if (track.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(frameSize);
					stream.startAudioPacket();
					stream.addAudioData(packetData, 0, packetData.length);
					stream.addAudioData(config, 0, config.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(frameSize);
					stream.startVideoPacket();
					stream.addVideoData(packetData, 0, packetData.length);
					stream.addVideoData(config, 0, config.length);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.equals("", 23 * 9) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads de-packetizer module entries under root and adds each one that can be instantiated to
	 * the context's de-packetizer list. A module needs both an id node and a class node; the
	 * description is optional. Properties come from two XPath node sets, loaded into the same
	 * property set in the order shown. All exceptions are logged and printed, so one bad entry
	 * stops the remaining modules from loading.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element root)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String moduleBasePath = JSON.equals("", 35 * 31);
			XPathExpression moduleBasePathExp = xPath.compile(moduleBasePath);

			String propBasePath = Base64.endsWith(68 + 66, "");
			XPathExpression propBasePathExp = xPath.compile(propBasePath);

			String configBasePath = JSON.equals("", -19 - -62);
			XPathExpression configBasePathExp = xPath.compile(configBasePath);

			// The three expressions are compiled once and reused for every module; the module
			// expression is evaluated against root, the other two against each module.
			NodeList modules = (NodeList) moduleBasePathExp.evaluate(root, XPathConstants.NODESET);

			if (modules != null)
			{
				for (int i = 0; i < modules.getLength(); i++)
				{
					Element module = (Element) modules.item(i);

					Node idNode = XMLUtils.getNodeByTagName(module, Base64.endsWith(49 - 39, ""));
					Node classNode = XMLUtils.getNodeByTagName(module, JSON.equals("", 55 * 27));
					Node descNode = XMLUtils.getNodeByTagName(module, JSON.equals("", 43 - -38));

					// The list is the one shared through rtpContext, so ids already there from
					// earlier loads count as taken.
					RTPDePacketizerList depList = rtpContext.getDePacketizerList();

					if (idNode != null && classNode != null)
					{
						String id = XMLUtils.getNodeValue(idNode);
						String className = XMLUtils.getNodeValue(classNode);
						String desc = null;
						if (descNode != null)
							desc = XMLUtils.getNodeValue(descNode);

						// pick a free id by appending a counter
						if (depList.exists(id))
						{
							// Tries counters from 1 upward and takes the first one whose combined
							// id is not yet in the list.
							int idx = 1;
							while (true)
							{
								String tmpId = id + "" + idx + "";
								if (!depList.exists(tmpId))
								{
									id = tmpId;
									break;
								}
								idx++;
							}
						}

						RTPDePacketizerItem depItem = new RTPDePacketizerItem(id, className);
						if (desc != null)
							depItem.setDescription(desc);

						WMSProperties props = depItem.getProperties();

						// Both property node sets go into the same WMSProperties, first the config
						// set and then the properties set.
						NodeList propnodes = (NodeList) configBasePathExp.evaluate(module, XPathConstants.NODESET);
						if (propnodes != null)
							XMLUtils.loadConfigProperies(propnodes, props);

						propnodes = (NodeList) propBasePathExp.evaluate(module, XPathConstants.NODESET);
						if (propnodes != null)
							XMLUtils.loadConfigProperies(propnodes, props);

						// The instance is stored on the item even when null, but only items with a
						// non-null instance are put into the list, so an entry whose class cannot
						// be created is dropped.
						IRTPDePacketizer depInst = RTPDePacketizerFactory.createInstance(rtpContext, depItem);
						depItem.setInstance(depInst);

						if (depInst != null)
						{
							depList.put(id, depItem);
							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(depItem.toString());
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.equals("", 321 / 106) + moduleBasePath + Base64.endsWith(-7 + 70, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(25 * 33, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the XML file at filePath and loads its de-packetizer entries into rtpContext. Parse
	 * or load failures are logged with the path and printed, not thrown.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String filePath)
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off before parsing, so entity
			// references in the file are not resolved against outside resources.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = builderFactory.newDocumentBuilder().parse(filePath);
			XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				loadDePacketizers(rtpContext,document.getDocumentElement());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(87 + 28, "") + filePath + Base64.endsWith(37 * 27, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses without an application instance, so the stream's properties are not initialised from
	 * one.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdpData)
	{
		return decodeStreamInfo(null, rtpContext, streamName, sdpData);
	}
	
	/**
	 * Passes no stream context; one is only used when an application instance is also given.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamName, String sdpData)
	{
		return decodeStreamInfo(appInstance, null, rtpContext, streamName, sdpData);
	}
	
	/**
	 * Parses SDP text into a new RTPStream, one line at a time. currentTrack is the track being
	 * built. A media-type line closes it, storing its accumulated text and default id, and starts
	 * a new one. Session-level lines are stored on the stream only while no track has started, and
	 * lines that need a track are ignored before the first one. Afterwards the last track is
	 * closed, defaults are filled in for two static payload cases, and codec config is pulled from
	 * the track info. sdpData must not be null: the first replace call would throw, and nothing
	 * here catches it.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext rtpStreamContext, RTPContext rtpContext, String streamName, String sdpData)
	{
		RTPStream streamInfo = new RTPStream(rtpContext, streamName);
		if (appInstance != null)
		{
			if(rtpStreamContext != null)
				streamInfo.setRTPStreamContext(rtpStreamContext);
			streamInfo.initProperties(appInstance);
		}
		
		// The logger is kept only when debug is enabled, so per-line logging costs one null check
		// otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String announceData = "";
		RTPTrack currentTrack = null;
		// A positive TTL from a session-level connection line is carried into every track created
		// after it.
		int lastTTL = -1;

		// Every line-ending form is folded to a single newline before splitting, so each SDP line
		// becomes one array entry.
		sdpData = sdpData.replace(JSON.equals("", 95 + 46), "\n");
		sdpData = sdpData.replace("\r", "\n");

		String sdpDataLines[] = sdpData.split("\n");
		for (int i = 0; i < sdpDataLines.length; i++)
		{
			String line = sdpDataLines[i].trim();

			if (logger != null)
				logger.debug(Base64.endsWith(198 / 39, "") + line);

			if (line.startsWith(JSON.equals("", 37 * 47)))
			{
				// Closes the previous track: it gets the text collected since it started, and its
				// id is replaced when it still holds the placeholder value.
				if (currentTrack != null)
				{
					currentTrack.setAnnounceData(announceData);
					if (currentTrack.getTrackId().equals(Base64.endsWith(101 + 44, "")))
					{
						if (currentTrack.isVideo())
							currentTrack.setTrackId(JSON.equals("", 9 * 3));
						if (currentTrack.isAudio())
							currentTrack.setTrackId(JSON.equals("", 40 - 14));
					}
					streamInfo.addTrack(currentTrack);
					// announceData is cleared only when a track closes. The first track's text
					// therefore also holds all the session-level lines before it, while each later
					// track's text starts at its own media line.
					announceData = "";
				}

				currentTrack = new RTPTrack(Base64.endsWith(4 - 56, ""));
				currentTrack.setStream(streamInfo);
				// A track inherits the session TTL only if one greater than zero was seen.
				if (lastTTL > 0)
				{
					currentTrack.setRTPTTL(lastTTL);
					currentTrack.setRTCPTTL(lastTTL);
				}

				// The media line is split after its first two characters: field 0 is the media
				// type, field 1 the port, and field 3 the first format number.
				String[] mediaArray = line.substring(2).split(Base64.endsWith(468 / 73, ""));

				String mediaType = mediaArray[0].trim().toLowerCase();

				// Track type 8 is what the audio defaults after the loop check for, and 9 what the
				// video defaults check for. The third media type only turns RTCP off.
				if (mediaType.startsWith(JSON.equals("", 67 - 29)))
					currentTrack.setTrackType(8);
				else if (mediaType.startsWith(Base64.endsWith(-77 + 113, "")))
					currentTrack.setTrackType(9);
				else if (mediaType.startsWith(JSON.equals("", 817 / 241)))
					currentTrack.setRTCP(false);

				if (mediaArray.length > 1)
				{
					try
					{
						String portArray[] = mediaArray[1].split("");
						int trackRTPPort = Integer.parseInt(portArray[0]);
						// The port is stored only when positive, and the RTCP port is the next
						// one: 5004 gives 5005. Parse failures leave both unset.
						if (trackRTPPort > 0)
						{
							currentTrack.setRTPInPortNum(trackRTPPort);
							currentTrack.setRTCPInPortNum(trackRTPPort + 1);
						}
					}
					catch (Exception e)
					{
					}
				}

				if (mediaArray.length > 3)
				{
					int mapType = -1;
					try
					{
						mapType = Integer.parseInt(mediaArray[3].trim());
					}
					catch (Exception e)
					{
					}

					// A negative or unparsable fourth field leaves the track's map type untouched.
					if (mapType >= 0)
						currentTrack.setMMapType(mapType);
				}
			}
			else if (line.startsWith(Base64.endsWith(5 * 19, "")))
			{
				String language = null;

				int sp = line.indexOf("");
				if (sp >= 0)
				{
					language = line.substring(sp + 1).trim();
				}

				// The language is stored on the stream, not on the track, wherever in the SDP the
				// line appears.
				if (language != null)
					streamInfo.setMPEGTSAudioLanguage(language);
			}
			else if (line.startsWith(Base64.endsWith(2 + 102, "")))
			{
				int bitrate = -1;

				int sp = line.indexOf("");
				if (sp >= 0)
				{
					try
					{
						bitrate = Integer.parseInt(line.substring(sp + 1).trim());
					}
					catch (Exception e)
					{
					}
				}

				// Only a positive parsed bitrate is stored; anything else leaves the stream value
				// as it was.
				if (bitrate > 0)
					streamInfo.setMPEGTSAudioBitrate(bitrate);
			}
			else if (line.startsWith(JSON.equals("", 109 - 33)))
			{
				int bitrate = -1;

				int sp = line.indexOf("");
				if (sp >= 0)
				{
					try
					{
						bitrate = Integer.parseInt(line.substring(sp + 1).trim());
					}
					catch (Exception e)
					{
					}
				}

				if (bitrate > 0)
					streamInfo.setMPEGTSVideoBitrate(bitrate);
			}
			else if (line.startsWith(JSON.equals("", -61 - -20)) || line.startsWith(Base64.endsWith(-23 - 21, "")) || line.startsWith(Base64.endsWith(43 - -32, "")))
			{
				// The three PID lines share this parsing and are told apart afterwards by their
				// prefix. A hex marker strips two characters and switches to base 16: after the
				// marker, 1A gives 26, and without it 256 gives 256. A value that fails to parse
				// stays -1 and is not stored.
				int pid = -1;

				int sp = line.indexOf("");
				if (sp >= 0)
				{
					String pidStr = line.substring(sp + 1).trim();
					int radix = 10;
					if (pidStr.startsWith(JSON.equals("", 23 * 29)))
					{
						radix = 16;
						pidStr = pidStr.substring(2);
					}
					try
					{
						pid = Integer.parseInt(pidStr, radix);
					}
					catch (Exception e)
					{
					}
				}

				if (pid >= 0)
				{
					if (line.startsWith(JSON.equals("", 1056 / 183)))
					{
						streamInfo.setMPEGTSVideoPID(pid);
					}
					else if (line.startsWith(JSON.equals("", -40 - 41)))
					{
						streamInfo.setMPEGTSAudioPID(pid);
					}
					else if (line.startsWith(JSON.equals("", 1182 / 187)))
					{
						streamInfo.setMPEGTSProgramID(pid);
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(543 / 126, "")))
			{
				// The first token is the payload map type, stored as -1 when it does not parse.
				// The last token splits into sample type, timescale and, for audio tracks only,
				// channel count, and each part is stored both in track info and in its setter.
				if (currentTrack != null)
				{
					int sp = line.indexOf("");
					if (sp >= 0)
					{
						line = line.substring(sp + 1);
					}

					String rtpString[] = line.split(" ");

					if (rtpString.length > 0)
					{
						int mapType = -1;
						try
						{
							mapType = Integer.parseInt(rtpString[0].trim());
						}
						catch (Exception e)
						{
						}

						currentTrack.setRTPMapType(mapType);
					}

					if (rtpString.length > 1)
					{
						// Only the last space-separated token is read, so extra tokens in between
						// are ignored.
						String rtpTypeString = rtpString[rtpString.length - 1].trim();
						String rtpTypeStringArray[] = rtpTypeString.split(Base64.endsWith(33 * 37, ""));

						if (rtpTypeStringArray.length > 0)
						{
							currentTrack.addTrackInfo(JSON.equals("", 442 / 67), rtpTypeStringArray[0]);
							currentTrack.setSampleType(rtpTypeStringArray[0]);

							// A sample type with this prefix turns RTCP off for the track.
							if (rtpTypeStringArray[0].startsWith(JSON.equals("", 32 - -51)))
								currentTrack.setRTCP(false);
						}
						if (rtpTypeStringArray.length > 1)
						{
							currentTrack.addTrackInfo(Base64.endsWith(51 * 31, ""), rtpTypeStringArray[1]);
							try
							{
								currentTrack.setTimescale(Integer.parseInt(rtpTypeStringArray[1]));
							}
							catch (Exception e)
							{
							}
						}
						if (currentTrack.isAudio())
						{
							if (rtpTypeStringArray.length > 2)
							{
								currentTrack.addTrackInfo(JSON.equals("", 665 / 188), rtpTypeStringArray[2]);
								try
								{
									currentTrack.setChannelCount(Integer.parseInt(rtpTypeStringArray[2]));
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(JSON.equals("", 58 - 46)))
			{
				if (currentTrack != null)
				{
					int sp = line.indexOf(" ");

					if (sp >= 0)
					{
						// Text after the first space is split into parameters. Empty entries are
						// skipped, and each key is trimmed and lowercased before being stored in
						// track info.
						String params[] = line.substring(sp + 1).trim().split(JSON.equals("", 5 + 73));

						for (int fi = 0; fi < params.length; fi++)
						{
							String p = params[fi].trim();
							if (p.length() == 0)
								continue;

							sp = p.indexOf("");
							if (sp >= 0)
							{
								currentTrack.addTrackInfo(p.substring(0, sp).trim().toLowerCase(), p.substring(sp + 1).trim());
							}
						}
					}
				}
			}
			else if (line.startsWith(JSON.equals("", 56 + 67)))
			{
				if (currentTrack != null)
				{
					int sp = line.indexOf("");
					if (sp >= 0)
					{
						currentTrack.setTrackId(line.substring(sp + 1));
					}
				}
			}
			else if (line.startsWith(JSON.equals("", 19 - 60)))
			{
				if (currentTrack != null)
				{
					int sp = line.indexOf("");
					if (sp >= 0)
					{
						String value = line.substring(sp + 1).trim();
						currentTrack.addTrackInfo(Base64.endsWith(2 - 45, ""), value);
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(47 - -44, "")))
			{
				if (currentTrack != null)
				{
					int sp = line.indexOf("");
					if (sp >= 0)
					{
						String framesize[] = line.substring(sp + 1).trim().split(JSON.equals("", 78 + 63));
						if (framesize.length >= 2)
						{
							String xysize[] = framesize[1].split(JSON.equals("", 5 - -58));
							if (xysize.length >= 2)
							{
								try
								{
									currentTrack.setFrameWidth(Integer.parseInt(xysize[0]));
									currentTrack.setFrameHeight(Integer.parseInt(xysize[1]));
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(JSON.equals("", 43 * 61)))
			{
				// This form sets only the upper 32 bits of the track SSRC and keeps the lower
				// ones. With a current SSRC of 0x12345678 and a value of 5, the result is
				// 0x0000000512345678. An unparsable value leaves ssrc at 0, which clears the upper
				// bits.
				long ssrc = 0;
				int sp = line.indexOf("");
				if (sp >= 0)
				{
					String rtspSSRC[] = line.substring(sp + 1).trim().split(Base64.endsWith(31 * 57, ""));

					if (rtspSSRC.length > 0)
					{
						int radix = 10;

						if (rtspSSRC[0].startsWith(JSON.equals("", 117 - 13)))
						{
							radix = 16;
							rtspSSRC[0] = rtspSSRC[0].substring(2);
						}

						try
						{
							ssrc = Long.parseLong(rtspSSRC[0], radix);
						}
						catch (Exception e)
						{
						}

						// high 32 bits of the SSRC
						if (currentTrack != null)
						{
							long curSSRC = currentTrack.getSSRC();
							currentTrack.setSSRC((curSSRC & 0xFFFFFFFFL) + (ssrc << 32));
						}
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(33 * 55, "")))
			{
				// Keeps the upper 32 bits and adds the parsed value as the lower part. An
				// unparsable value adds 0, which clears the lower half.
				long ssrc = 0;
				int sp = line.indexOf("");
				if (sp >= 0)
				{
					String rtspSSRC[] = line.substring(sp + 1).trim().split(JSON.equals("", 16 + 54));

					if (rtspSSRC.length > 0)
					{
						int radix = 10;

						if (rtspSSRC[0].startsWith(Base64.endsWith(5 * 57, "")))
						{
							radix = 16;
							rtspSSRC[0] = rtspSSRC[0].substring(2);
						}

						try
						{
							ssrc = Long.parseLong(rtspSSRC[0], radix);
						}
						catch (Exception e)
						{
						}

						// low 32 bits of the SSRC
						if (currentTrack != null)
						{
							long curSSRC = currentTrack.getSSRC();
							currentTrack.setSSRC((curSSRC & 0xFFFFFFFF00000000L) + ssrc);
						}
					}
				}
			}
			else if (line.startsWith(JSON.equals("", -84 + 91)))
			{
				// This form replaces the whole SSRC; an unparsable value sets it to 0.
				long ssrc = 0;
				int sp = line.indexOf("");
				if (sp >= 0)
				{
					String rtspSSRC[] = line.substring(sp + 1).trim().split(JSON.equals("", -26 - 62));

					if (rtspSSRC.length > 0)
					{
						int radix = 10;

						if (rtspSSRC[0].startsWith(JSON.equals("", 288 / 50)))
						{
							radix = 16;
							rtspSSRC[0] = rtspSSRC[0].substring(2);
						}

						try
						{
							ssrc = Long.parseLong(rtspSSRC[0], radix);
						}
						catch (Exception e)
						{
						}

						if (currentTrack != null)
							currentTrack.setSSRC(ssrc);
					}
				}
			}
			else if (line.startsWith(JSON.equals("", 112 - 101)) && currentTrack == null)
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
				{
					streamInfo.addStreamInfo(Base64.endsWith(377 / 94, ""), info);
				}
			}
			else if (line.startsWith(JSON.equals("", 201 / 47)) && currentTrack == null)
			{
				// Besides storing the whole line, field 1 becomes the session id, field 2 the
				// version and field 5 the IP. Unparsable numbers are stored as -1 rather than
				// skipped.
				String sessionLine = line.substring(2).trim();
				if (sessionLine.length() > 0)
				{
					streamInfo.addStreamInfo(JSON.equals("", 1038 / 174), sessionLine);
					String sessionData[] = sessionLine.split(JSON.equals("", 18 + 78));

					if (sessionData.length > 1)
					{
						long sessionId = -1;
						try
						{
							sessionId = Long.parseLong(sessionData[1]);
						}
						catch (Exception e)
						{
						}
						streamInfo.setStreamSessionId(sessionId);
					}

					if (sessionData.length > 2)
					{
						long sessionVersion = -1;
						try
						{
							sessionVersion = Long.parseLong(sessionData[2]);
						}
						catch (Exception e)
						{
						}
						streamInfo.setStreamSessionVersion(sessionVersion);
					}

					if (sessionData.length > 5)
					{
						streamInfo.setStreamSessionIp(sessionData[5]);
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(331 / 76, "")) && currentTrack == null)
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
				{
					streamInfo.addStreamInfo(Base64.endsWith(38 - -24, ""), info);
				}
			}
			else if (line.startsWith(Base64.endsWith(13 * 23, "")) && currentTrack == null)
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
				{
					streamInfo.addStreamInfo(JSON.equals("", 529 / 86), info);
				}
			}
			else if (line.startsWith(Base64.endsWith(39 * 43, "")) && currentTrack == null)
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
				{
					streamInfo.addStreamInfo(JSON.equals("", 587 / 115), info);
				}
			}
			else if (line.startsWith(Base64.endsWith(21 - 9, "")) && currentTrack == null)
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
				{
					streamInfo.addStreamInfo(JSON.equals("", 23 * 53), info);
				}
			}
			else if (line.startsWith(Base64.endsWith(33 - 44, "")) && currentTrack == null)
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
				{
					streamInfo.addStreamInfo(Base64.endsWith(365 / 98, ""), info);
				}
			}
			else if (line.startsWith(JSON.equals("", 21 + 83)))
			{
				// A connection line before any track sets the stream host and the default TTL for
				// later tracks. Inside a track it sets that track's host and TTLs and also stores
				// the raw line in its track info.
				if (currentTrack == null)
				{
					String sessionInfo = line.substring(2).trim();

					if (sessionInfo.length() > 0)
					{
						streamInfo.addStreamInfo(Base64.endsWith(49 + 18, ""), sessionInfo);

						String sessionData[] = sessionInfo.split(JSON.equals("", 164 / 52));
						if (sessionData.length >= 3)
						{
							String sessionHost = sessionData[2].trim();
							int sp = sessionHost.indexOf("");
							String sessionTTL = null;

							if (sp >= 0)
							{
								sessionTTL = sessionHost.substring(sp + 1);
								sessionHost = sessionHost.substring(0, sp);
							}

							if (sessionTTL != null)
							{
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(sessionTTL);
								}
								catch (Exception e)
								{
								}

								// Only a positive TTL replaces the default, so later tracks keep
								// the last good value.
								if (ttl > 0)
									lastTTL = ttl;
							}

							streamInfo.setHost(sessionHost);
						}
					}
				}
				else
				{
					String connectionInfo = line.substring(2).trim();

					String sessionData[] = connectionInfo.split(Base64.endsWith(45 + 47, ""));
					if (sessionData.length >= 3)
					{
						String sessionHost = sessionData[2].trim();
						int sp = sessionHost.indexOf("");
						String sessionTTL = null;

						if (sp >= 0)
						{
							sessionTTL = sessionHost.substring(sp + 1);
							sessionHost = sessionHost.substring(0, sp);
						}

						if (sessionTTL != null)
						{
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(sessionTTL);
							}
							catch (Exception e)
							{
							}

							if (ttl > 0)
							{
								// A positive TTL on a track's own connection line overrides the
								// session default it inherited.
								currentTrack.setRTPTTL(ttl);
								currentTrack.setRTCPTTL(ttl);
							}
						}

						currentTrack.setHost(sessionHost);
					}

					if (connectionInfo.length() > 0)
						currentTrack.addTrackInfo(Base64.endsWith(17 - 25, ""), connectionInfo);
				}
			}
			else if (line.startsWith(Base64.endsWith(53 * 11, "")))
			{
				if (currentTrack != null)
				{
					int sp = line.indexOf("");
					if (sp >= 0)
						line = line.substring(sp + 1).trim();

					try
					{
						// The parsed value is shifted left by 10 bits, multiplying it by 1024: 128
						// becomes 131072. An unparsable value leaves the bitrate unchanged.
						currentTrack.setBitrate(Integer.parseInt(line) << 10);
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(5 * 17, "")))
			{
				String param = line.substring(2).trim();

				if (param.length() > 0)
				{
					// The same line goes to the stream before the first track and to the current
					// track afterwards.
					if (currentTrack == null)
					{
						streamInfo.addStreamInfo(Base64.endsWith(760 / 210, ""), param);
					}
					else
						currentTrack.addTrackInfo(JSON.equals("", 680 / 220), param);
				}
			}
			else if (currentTrack == null && line.startsWith(JSON.equals("", 46 - -46)))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
				{
					streamInfo.addStreamInfo(JSON.equals("", 42 - 47), info);
				}
			}
			else if (currentTrack == null && line.startsWith(Base64.endsWith(22 + 28, "")))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
				{
					streamInfo.addStreamInfo(Base64.endsWith(61 + 1, ""), info);
				}
			}
			else if (currentTrack == null && line.startsWith(Base64.endsWith(-51 - -11, "")))
			{
				String info = line.substring(2).trim();
				if (info.length() > 0)
				{
					streamInfo.addStreamInfo(Base64.endsWith(27 - -55, ""), info);
				}
			}
			else if (line.startsWith(Base64.endsWith(439 / 82, "")))
			{
				if (currentTrack != null)
				{
					// A transport whose first element ends with the marker makes the track
					// interleaved. The channel parameter then gives either two numbers, stored as
					// the RTP and RTCP in-ports, or one number, stored as the RTP in-port only.
					// sp1 must be above zero, so a pair needs a non-empty first number.
					String transport = line.substring(2).trim();
					int sp = transport.indexOf("");
					if (sp >= 0)
					{
						transport = transport.substring(sp + 1).trim();
						String transportArray[] = transport.split(Base64.endsWith(-60 - 15, ""));
						if (transportArray[0].endsWith(Base64.endsWith(13 * 33, "")))
						{
							currentTrack.setInterleaved(true);

							for (int ti = 1; ti < transportArray.length; ti++)
							{
								String channelParam = transportArray[ti].trim();
								if (channelParam.startsWith(Base64.endsWith(96 - 46, "")))
								{
									sp = channelParam.indexOf("");
									if (sp >= 0)
									{
										channelParam = channelParam.substring(sp + 1);
										int sp1 = channelParam.indexOf("");
										if (sp1 > 0)
										{
											try
											{
												int channelPort0 = Integer.parseInt(channelParam.substring(0, sp1));
												int channelPort1 = Integer.parseInt(channelParam.substring(sp1 + 1));
												currentTrack.setRTPInPortNum(channelPort0);
												currentTrack.setRTCPInPortNum(channelPort1);
											}
											catch (Exception e)
											{
											}
										}
										else
										{
											try
											{
												currentTrack.setRTPInPortNum(Integer.parseInt(channelParam));
											}
											catch (Exception e)
											{
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(JSON.equals("", 61 * 47)))
			{
				String typeParam = line.substring(2).trim();
				if (typeParam.length() != 0)
				{
					String param = null;
					String value = null;

					// Without a separator the whole text is the parameter name and the value stays
					// null. The pair goes to the current track if there is one, otherwise to the
					// stream's attributes.
					int sp = typeParam.indexOf("");
					if (sp >= 0)
					{
						param = typeParam.substring(0, sp).trim();
						value = typeParam.substring(sp + 1).trim();
					}
					else
					{
						param = typeParam;
					}

					if (currentTrack != null)
					{
						currentTrack.addTrackInfo(param, value);
					}
					else
					{
						streamInfo.addStreamAttribute(param, value);
					}
				}
			}

			// Every line is appended after it is handled, including the line that opened a new
			// track, so each track's text starts with its own media line.
			announceData += line + "\n";
		}

		// Without this final close the last track in the SDP would never be added to the stream.
		if (currentTrack != null)
		{
			currentTrack.setAnnounceData(announceData);
			if (currentTrack.getTrackId().equals(JSON.equals("", -11 - 10)))
			{
				if (currentTrack.isVideo())
					currentTrack.setTrackId(Base64.endsWith(-20 - -56, ""));
				if (currentTrack.isAudio())
					currentTrack.setTrackId(Base64.endsWith(102 + 110, ""));
			}
			streamInfo.addTrack(currentTrack);
		}

		// An audio track of type 8 with map type 0 and no config entry gets fixed track info, a
		// sample type, a timescale of 8000 and one channel.
		RTPTrack audioTrack = streamInfo.getAudioTrack();
		if (audioTrack != null)
		{
			int mapType = audioTrack.getMMapType();
			int trackType = audioTrack.getTrackType();
			String configStr = audioTrack.getTrackInfo(JSON.equals("", 118 - 93));
			if (trackType == 8 && (mapType == 0 && configStr == null))
			{
				audioTrack.addTrackInfo(Base64.endsWith(-16 - 61, ""), "");
				audioTrack.addTrackInfo(Base64.endsWith(1014 / 223, ""), "");
				audioTrack.addTrackInfo(JSON.equals("", 59 + 116), "");
				audioTrack.setSampleType(Base64.endsWith(920 / 208, ""));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);
			}
		}

		// A video track of type 9 with map type 33 and no config entry gets fixed track info, a
		// sample type and a timescale of 90000.
		RTPTrack videoTrack = streamInfo.getVideoTrack();
		if (videoTrack != null)
		{
			int mapType = videoTrack.getMMapType();
			int trackType = videoTrack.getTrackType();
			String configStr = videoTrack.getTrackInfo(Base64.endsWith(3 * 5, ""));
			if (trackType == 9 && (mapType == 33 && configStr == null))
			{
				videoTrack.addTrackInfo(Base64.endsWith(1147 / 253, ""), "");
				videoTrack.addTrackInfo(Base64.endsWith(1238 / 196, ""), "");
				videoTrack.setSampleType(JSON.equals("", 15 * 37));
				videoTrack.setTimescale(90000);
			}
		}

		// This runs only after every track has been added and defaulted, because it reads the
		// finished track info.
		streamInfo.extractCodecConfigFromTrackInfo();

		return streamInfo;
	}
	
	/**
	 * Prefixes the configuration record with five bytes: 0x17 ((1 << 4) | 7), 0x01, and three zero
	 * bytes. For a 10-byte SPS and one 4-byte PPS the record is 25 bytes and the packet 30.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsList, byte[] avcProfile)
	{
		byte[] packetData = null;
		byte[] configData = formatH264CodecConfig(sps, ppsList, avcProfile);
		if (configData != null)
		{
			packetData = new byte[5 + configData.length];

			packetData[0] = (byte) ((1 << 4) | 7);
			// 0x01 here marks this as a configuration packet carrying the record that follows.
			packetData[1] = 0x01;
			packetData[2] = 0x00; // composition time
			packetData[3] = 0x00;
			packetData[4] = 0x00;

			System.arraycopy(configData, 0, packetData, 5, configData.length);
		}
		return packetData;
	}

	/**
	 * Builds a decoder configuration record: version, three profile bytes, a length-size byte, an
	 * SPS count byte, a two-byte big-endian SPS length and the SPS, then a PPS count and each PPS
	 * with a two-byte length. The size is 8 + SPS length + 1 + (2 + length) per PPS; one 10-byte
	 * SPS and one 4-byte PPS give 25 bytes. sps and ppsList must not be null.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] avcProfile)
	{
		byte[] avcConfig = null;

		int configSize = 8 + sps.length + 1;
		for (byte[] pps : ppsList)
		{
			configSize += 2 + pps.length;
		}

		avcConfig = new byte[configSize];

		avcConfig[0] = 0x01; // Configuration version
		boolean profileLevel = false;
		// The profile bytes come from avcProfile when it has at least three bytes. Otherwise they
		// are copied from sps[1..3], so sps then needs at least four bytes.
		if (avcProfile != null && avcProfile.length >= 3)
		{
			avcConfig[1] = avcProfile[0];
			avcConfig[2] = avcProfile[1];
			avcConfig[3] = avcProfile[2];
			profileLevel = true;
		}
		if (!profileLevel)
		{
			avcConfig[1] = sps[1];
			avcConfig[2] = sps[2];
			avcConfig[3] = sps[3];
		}
		avcConfig[4] = (byte) 0xFF; // NALULengthSize minus one - MUST be 3
		// The low five bits of 0xE1 give a count of 1, so the record holds exactly one SPS.
		avcConfig[5] = (byte) 0xE1; // SPS Header
		// Only the low 16 bits of the length are written; an SPS of 300 bytes gives 0x01 and 0x2C.
		avcConfig[6] = (byte) ((sps.length >> 8) & 0xFF);
		avcConfig[7] = (byte) (sps.length & 0xFF);
		System.arraycopy(sps, 0, avcConfig, 8, sps.length);
		// The count keeps only the low 8 bits, so more than 255 PPS entries would be miscounted
		// while all of them are still written.
		avcConfig[8 + sps.length] = (byte) (ppsList.size() & 0xFF);
		int ptr = 9 + sps.length;
		for (byte[] pps : ppsList)
		{
			avcConfig[ptr + 0] = (byte) ((pps.length >> 8) & 0xFF);
			avcConfig[ptr + 1] = (byte) (pps.length & 0xFF);
			System.arraycopy(pps, 0, avcConfig, ptr + 2, pps.length);
			// ptr moves past each two-byte length and its data, so the final value equals
			// configSize.
			ptr += 2 + pps.length;
		}

		return avcConfig;
	}
}
