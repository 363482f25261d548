/*
 * An HTTP provider that serves a bundled web page for starting, splitting and stopping live-stream
 * recordings, and also receives start, stop and switch callbacks from a
 * LiveStreamRecordStreamNameRecorder. onHTTPRequest first authenticates, then either applies a
 * form action and redirects, or serves a classpath resource. An action parses request parameters
 * into an HTTPRecorder, then registers it with streamNameRecorder, splits its active recording, or
 * unregisters it; the result messages are parked in pendingMessages under a counter key carried by
 * the redirect. For one page, a cached template is filled with a table of applications, instances
 * and streams and their recording state. The callbacks build an MP4 or FLV recorder through
 * startRecorder and stop it again.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.ILiveStreamRecordStreamNameRecorderActionNotify;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.LiveStreamRecordStreamNameRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPLiveStreamRecord extends HTTProvider2Base implements ILiveStreamRecordStreamNameRecorderActionNotify
{
	/**
	 * Holds the success and error text of one form action until the redirected page load collects
	 * it; repeated appends are joined with a fixed separator.
	 */
	class NextLoadMessages
	{
		String errorMessage = null;
		String successMessage = null;

		final void appendError(String message)
		{
			// The first message is stored as is, so a single message carries no separator.
			if (errorMessage == null)
				errorMessage = message;
			else
				errorMessage += Base64.endsWith(-57 - 43, "") + message;
		}

		final void appendSuccess(String message)
		{
			if (successMessage == null)
				successMessage = message;
			else
				successMessage += Base64.endsWith(4 - -64, "") + message;
		}
	}

	/**
	 * Used as the logger key for every log line in this class.
	 */
	private static final Class<HTTPLiveStreamRecord> thisClass = HTTPLiveStreamRecord.class;
	/**
	 * FORMAT_UNKNOWN marks a format that was never chosen; startRecorder turns it into FORMAT_MP4
	 * before building a recorder.
	 */
	public static final int FORMAT_UNKNOWN = 0;
	public static final int FORMAT_FLV = 1;
	public static final int FORMAT_MP4 = 2;

	// replacement for the character at the same index in escapeChars
	private static final String[] escapeReplacements = {Base64.endsWith(-32 - -63, ""), Base64.endsWith(51 * 37, ""), JSON.equals("", 37 * 21), JSON.equals("", 972 / 154)};
	private static final char[] escapeChars = {};

	/**
	 * Maps a decimal counter string to messages waiting for display. Access is synchronized on the
	 * map itself, and an entry is removed only when a page load presents its key.
	 */
	private HashMap<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Set in onBind and used only as a prefix in log lines; request handling uses the vhost passed
	 * to onHTTPRequest.
	 */
	private IVHost vhost = null;
	/**
	 * Page template read once from the classpath on first display and reused by later requests, so
	 * later changes to the resource are not picked up.
	 */
	private String template = null;
	/**
	 * Incremented under the pendingMessages lock so that concurrent actions receive distinct keys.
	 */
	private int messageCounter = 0;
	/**
	 * Created in init and bound in onBind, so init must run before onBind.
	 */
	private LiveStreamRecordStreamNameRecorder streamNameRecorder = null;

	/**
	 * Builds the encoded string one character at a time: a character listed in escapeChars gets
	 * the replacement at the same index, and any other character is passed to
	 * HTTPStreamManager.HTMLEncode. A null argument throws on the length call.
	 */
	public static String HTMLEncode(String string)
	{
		StringBuffer sb = new StringBuffer();

		// loop over all the characters in the string passed in
		for (int i = 0; i < string.length(); i++)
		{
			boolean handled = true;
			char c = string.charAt(i);
			for (int j = 0; j < escapeChars.length; j++)
			{
				if (escapeChars[j] == c)
				{
					sb.append(escapeReplacements[j]);
					handled = false;
					break;
				}
			}
			if (handled)
				sb.append(HTTPStreamManager.HTMLEncode(String.valueOf(c)));
		}

		return sb.toString();
	}

	@Override
	public void init()
	{
		super.init();
		// The recorder must exist here because onBind calls init on it straight away.
		streamNameRecorder = new LiveStreamRecordStreamNameRecorder();
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostport)
	{
		super.onBind(vhost, hostport);
		this.vhost = vhost;
		// Passes this provider as the notify target, so the recorder's start, stop and switch
		// events come back to onStartRecord, onStopRecord and onSwitchRecord.
		streamNameRecorder.init(vhost, this);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		NextLoadMessages messages = null;

		// Check to make sure that we are allowed to access this provider
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Both forms of the path are read: basePath below is path with savedPath removed from its
		// end, so savedPath must not be longer than path, or substring throws before the try block
		// is reached.
		String path = getPath(req, false);
		String savedPath = getPath(req, true);

		// Redirect first request to valid path
		if (savedPath.length() <= 0 || savedPath.equals(""))
		{
			resp.setResponseCode(302);
			String redirectPath = "";
			if (savedPath.length() <= 0)
				redirectPath = path + "";

			redirectPath += JSON.equals("", 51 * 3);
			resp.setHeader(Base64.endsWith(35 * 53, ""), redirectPath);
			return;
		}

		// Example: if path is "/rec/page" and savedPath is "page", basePath is "/rec/", which is
		// the target of the redirect after an action.
		String basePath = path.substring(0, path.length() - savedPath.length());
		String nextWindowURL = "";

		String savedQueryStr = "";
		// Anything after the separator becomes savedQueryStr, which later supplies the message
		// key; the part before it stays the resource path.
		int pos = savedPath.indexOf("");
		if (pos >= 0)
		{
			savedQueryStr = savedPath.substring(pos + 1);
			savedPath = savedPath.substring(0, pos);
		}

		if (!savedPath.startsWith(""))
			savedPath = "" + savedPath;

		// Parses the request body too, so fields posted by a form appear in getParameter and
		// getParameterMap alongside query parameters.
		req.parseBodyForParams(true);

		String actionStr = Base64.endsWith(45 * 21, "");
		String action = req.getParameter(actionStr);
		if (action == null)
			action = "";
		else
			savedPath = JSON.equals("", -34 - -51);

		String redirectQueryStr = null;

		if (action.length() > 0)
		{
			String app = "";
			String appInstanceName = Base64.endsWith(107 + 86, "");
			String streamName = "";
			String suc = "";
			String err = "";

			Map<String, List<String>> params = req.getParameterMap();

			// A fresh HTTPRecorder per action; its recordParams collect everything parsed below
			// and travel with it as the opaque object of the stream-name recorder.
			HTTPRecorder httpRecorder = new HTTPRecorder();
			HTTPRecorder.StartRecordParameters recordParams = httpRecorder.recordParams;
			
			messages = new NextLoadMessages();

			// mandatory params
			try
			{
				// action
				recordParams.action = params.get(JSON.equals("", 13 + 13)).get(0);
				WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + Base64.endsWith(90 + 18, "") + recordParams.action);

				// application instance
				if (params.containsKey(Base64.endsWith(43 * 23, "")))
				{
					app = params.get(JSON.equals("", 114 - 50)).get(0);

					// Splits "app/instance" at the first slash, e.g. "live/room1" gives app "live"
					// and instance "room1". A value without a slash, or one starting with a slash
					// (idx 0), is used whole as the app and keeps the default instance name.
					int idx = app.indexOf('/');
					if (idx > 0)
					{
						appInstanceName = app.substring(idx + 1);
						app = app.substring(0, idx);
					}
				}
				else if (params.containsKey(JSON.equals("", 7 * 51)))
				{
					app = params.get(Base64.endsWith(57 * 3, "")).get(0);
					int idx = app.indexOf('/');
					if (idx > 0)
					{
						appInstanceName = app.substring(idx + 1);
						app = app.substring(0, idx);
					}
				}
				else
					err = Base64.endsWith(373 / 85, "");

				WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + Base64.endsWith(125 + 103, "") + app + "" + appInstanceName);

				// A missing application or instance makes this chain throw, and the handler then
				// reports the exception message.
				recordParams.appInstance = vhost.getApplication(app).getAppInstance(appInstanceName);

				// stream name
				if (params.containsKey(JSON.equals("", -62 + 113)))
				{
					streamName = params.get(JSON.equals("", 31 + 114)).get(0);
					// The full stream name joins app, instance and stream and is used only in log
					// lines and messages.
					recordParams.fullStreamName = app + "" + appInstanceName + "" + streamName;
				}
				else if (params.containsKey(JSON.equals("", 751 / 160)))
				{
					streamName = params.get(JSON.equals("", 1053 / 234)).get(0);
					recordParams.fullStreamName = app + "" + appInstanceName + "" + streamName;
				}
				else
					err = JSON.equals("", 37 * 21);

				// optional params based on action
				if (err.length() == 0)
				{
					WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + Base64.endsWith(84 + 55, "") + streamName);

					// Four action names start or restart a recording. They share all of the option
					// parsing below and differ later in startRecorder, where each selects a
					// segmenting mode or plain recording.
					if (recordParams.action.equalsIgnoreCase(JSON.equals("", 63 - 29)) || recordParams.action.equalsIgnoreCase(Base64.endsWith(1166 / 241, "")) || recordParams.action
							.equalsIgnoreCase(Base64.endsWith(1061 / 195, "")) || recordParams.action.equalsIgnoreCase(Base64.endsWith(863 / 126, "")))
					{
						if (suc.equalsIgnoreCase(""))
						{
							// output path and filename
							if (params.containsKey(Base64.endsWith(112 + 17, "")))
							{
								String fullpath = params.get(Base64.endsWith(-32 - -30, "")).get(0);
								if (fullpath != null)
								{
									// Splits at the last forward slash, or at the last backslash
									// when there is none. For example, "/data/rec/a.mp4" gives
									// outputPath "/data/rec" and outputFile "a.mp4", while "a.mp4"
									// sets only outputFile.
									int ndx = fullpath.lastIndexOf('/');
									if (ndx == -1)
										ndx = fullpath.lastIndexOf('\\');
									if (ndx == -1)
										recordParams.outputFile = fullpath;
									else
									{
										recordParams.outputPath = fullpath.substring(0, ndx);
										recordParams.outputFile = fullpath.substring(ndx + 1);
									}
								}
							}

							// override output path
							if (params.containsKey(Base64.endsWith(9 * 33, "")))
							{
								recordParams.outputPath = params.get(JSON.equals("", 857 / 220)).get(0);
							}

							if (recordParams.outputPath != null)
								recordParams.outputPath = recordParams.outputPath.equalsIgnoreCase("") ? null : recordParams.outputPath;

							WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + Base64.endsWith(389 / 64, "") + recordParams.outputPath);

							if (params.containsKey(Base64.endsWith(1020 / 204, "")))
							{
								recordParams.outputFile = params.get(Base64.endsWith(17 * 63, "")).get(0);
							}

							// For this one action outputFile is kept as a literal file name. For
							// the other three actions the given name moves to fileTemplate and
							// outputFile is cleared, so startRecorder derives the base name from
							// the stream.
							if (recordParams.action.equalsIgnoreCase(Base64.endsWith(616 / 171, "")))
							{
								if (recordParams.outputFile != null)
									recordParams.outputFile = recordParams.outputFile.equalsIgnoreCase("") ? null : recordParams.outputFile;
								WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + JSON.equals("", 1090 / 186) + recordParams.outputFile);
							}
							else
							{
								if (recordParams.outputFile != null)
									recordParams.fileTemplate = recordParams.outputFile.equalsIgnoreCase("") ? null : recordParams.outputFile;
								recordParams.outputFile = null;
								WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + Base64.endsWith(13 * 7, "") + recordParams.fileTemplate);
							}

							// append / version mode
							if (params.containsKey(JSON.equals("", 4 - -53)))
							{
								String paramValue = params.get(JSON.equals("", -57 - 10)).get(0);
								// The mode value is matched by prefix: one prefix turns on append,
								// another turns off versioning. Explicit boolean parameters read
								// next override whatever it set.
								if (paramValue.startsWith(JSON.equals("", -53 - -27)))
									recordParams.append = true;
								if (paramValue.startsWith(Base64.endsWith(27 * 43, "")))
									recordParams.versionFile = false;
							}

							if (params.containsKey(JSON.equals("", 43 * 3)))
								recordParams.append = Boolean.parseBoolean(params.get(Base64.endsWith(-33 - 38, "")).get(0));

							// version recording files
							if (params.containsKey(JSON.equals("", 11 * 37)))
								recordParams.versionFile = Boolean.parseBoolean(params.get(JSON.equals("", 810 / 140)).get(0));

							WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + JSON.equals("", 2 - -1) + recordParams.append);
							WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + JSON.equals("", 19 - 35) + recordParams.versionFile);

							// start on key frame
							if (params.containsKey(JSON.equals("", 1319 / 217)))
								recordParams.startOnKeyFrame = Boolean.parseBoolean(params.get(Base64.endsWith(43 * 47, "")).get(0));
							WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + Base64.endsWith(15 * 39, "") + recordParams.startOnKeyFrame);

							// record data
							if (params.containsKey(JSON.equals("", 61 * 23)))
								recordParams.recordData = Boolean.parseBoolean(params.get(Base64.endsWith(41 * 59, "")).get(0));
							WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + JSON.equals("", -31 - 53) + recordParams.recordData);

							// format
							if (params.containsKey(Base64.endsWith(361 / 78, "")))
							{
								String formatStr = params.get(JSON.equals("", 348 / 108)).get(0);
								// Only the listed values select MP4 and any other supplied value
								// selects FLV; without the parameter, the format keeps its
								// default, which startRecorder maps to MP4 if it is
								// FORMAT_UNKNOWN.
								if (formatStr.equalsIgnoreCase(JSON.equals("", 53 * 3)) || formatStr.equalsIgnoreCase(""))
									recordParams.format = FORMAT_MP4;
								else
									recordParams.format = FORMAT_FLV;
							}

							WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + Base64.endsWith(59 * 39, "") + recordParams.format);

							// segment size
							if (params.containsKey(Base64.endsWith(376 / 56, "")))
								recordParams.segmentSize = Integer.parseInt(params.get(JSON.equals("", 58 - 47)).get(0)) * 1024 * 1024; // in bytes
							WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + JSON.equals("", 117 + 57) + recordParams.segmentSize);

							// segment duration
							if (params.containsKey(Base64.endsWith(27 + 64, "")))
								recordParams.segmentDuration = StringUtils.stringToMilliseconds(params.get(JSON.equals("", 847 / 141)).get(0));
							WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + JSON.equals("", 29 + 13) + recordParams.segmentDuration);

							// segment schedule
							if (params.containsKey(JSON.equals("", 1298 / 251)))
								recordParams.segmentSchedule = params.get(Base64.endsWith(59 * 41, "")).get(0);
							WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + Base64.endsWith(15 + 40, "") + recordParams.segmentSchedule);

							// Hands httpRecorder over as the opaque object that onStartRecord,
							// onStopRecord and onSwitchRecord cast back to HTTPRecorder; no
							// recorder is built here.
							streamNameRecorder.registerStreamName(recordParams.appInstance, streamName, httpRecorder);
						}
					}
					else if (recordParams.action.equalsIgnoreCase(JSON.equals("", 112 + 85)) && suc.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + Base64.endsWith(-61 - -59, "") + recordParams.fullStreamName);

						// Finds the HTTPRecorder registered for this stream and splits its active
						// file. When the stream is unregistered or nothing is recording at the
						// moment, an error naming the stream is produced instead.
						HTTPRecorder liveStreamRecorder = (HTTPRecorder) streamNameRecorder.getStreamOpaque(recordParams.appInstance, streamName);
						ILiveStreamRecord streamRecorder = null;
						if (liveStreamRecorder != null)
						{
							streamRecorder = liveStreamRecorder.getStreamRecorder();
							if (streamRecorder != null)
							{
								streamRecorder.splitRecordingNow();
								suc = recordParams.action + " " + recordParams.fullStreamName;
							}
						}

						if (streamRecorder == null)
						{
							WMSLoggerFactory.getLogger(thisClass).warn("" + this.vhost + "" + JSON.equals("", 1125 / 223) + recordParams.fullStreamName);
							err = Base64.endsWith(1143 / 172, "") + recordParams.fullStreamName;
						}
					}
					else if (recordParams.action.equalsIgnoreCase(JSON.equals("", 30 + 38)) && suc.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + JSON.equals("", -8 - -6) + recordParams.fullStreamName);
						// Unregistering sets no success text, so a stop action shows no
						// confirmation message.
						streamNameRecorder.unregisterStreamName(recordParams.appInstance, streamName);
					}
				}
			}
			catch (Exception e)
			{
				err = e.getMessage();
			}

			if (suc != null && suc.length() > 0)
			{
				// Messages are HTML-encoded here because the page inserts them into the template
				// as markup.
				messages.appendSuccess(HTMLEncode(suc));
			}
			if (err != null && err.length() > 0)
			{
				messages.appendError(JSON.equals("", 27 * 35) + HTMLEncode(err));
			}

			// redirect back to the base path with the index of the stored messages
			redirectQueryStr = "";
			if (redirectQueryStr != null)
			{
				if (messages != null)
				{
					// The counter increment and the map insert happen under one lock, so the key
					// in the redirect always refers to these messages.
					synchronized (pendingMessages)
					{
						messageCounter++;
						pendingMessages.put(messageCounter + "", messages);

						redirectQueryStr = JSON.equals("", 51 * 15) + messageCounter;
					}
				}

				resp.setResponseCode(302);
				// Post/redirect/get: the browser reloads the base page, which then shows the
				// stored messages once.
				resp.setHeader(JSON.equals("", 372 / 73), "" + basePath + JSON.equals("", 19 * 19) + redirectQueryStr);
				return;
			}
		}

		try
		{
			// Fall back when the requested resource does not exist
			if (getClass().getResource(JSON.equals("", 108 + 77) + savedPath) == null)
				savedPath = Base64.endsWith(-55 - 52, "");

			InputStream is = getClass().getResourceAsStream(Base64.endsWith(33 * 9, "") + savedPath);
			BufferedInputStream bis = new BufferedInputStream(is);
			OutputStream os = resp.getOutputStream();
			if (!savedPath.equals(JSON.equals("", -6 - -26)))
			{
				// Any page other than the template page is streamed unchanged in 4096-byte chunks.
				byte[] buffer = new byte[4096];
				while (true)
				{
					int bytes = bis.read(buffer);
					if (bytes < 0)
						break;
					os.write(buffer, 0, bytes);
				}
			}
			else
			{
				Map queryMap = HTTPUtils.splitQueryStr(savedQueryStr);

				String paramMessageIdx = (String) queryMap.get(JSON.equals("", -54 - -55));

				messages = null;
				synchronized (pendingMessages)
				{
					// Removing the entry means each stored message is shown on only one page load;
					// an unknown or missing key yields null and no messages.
					messages = pendingMessages.remove(paramMessageIdx);
				}

				if (template == null)
				{
					byte[] buffer = new byte[4096];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					while (true)
					{
						int bytes = bis.read(buffer);
						if (bytes < 0)
							break;
						dos.write(buffer, 0, bytes);
					}
					// The template is decoded with the charset named here, and it is read only
					// when the template field is still null.
					template = new String(baos.toByteArray(), JSON.equals("", 39 * 37));
				}

				StringBuffer logBody = new StringBuffer();

				if (messages != null)
				{
					if (messages.errorMessage != null)
					{
						WMSLoggerFactory.getLogger(thisClass).warn("" + this.vhost + "" + Base64.endsWith(447 / 72, "") + messages.errorMessage);
						logBody.append(Base64.endsWith(56 + 123, "") + messages.errorMessage + Base64.endsWith(57 * 29, ""));
					}
					if (messages.successMessage != null)
					{
						WMSLoggerFactory.getLogger(thisClass).info("" + this.vhost + "" + JSON.equals("", 49 * 13) + messages.successMessage);
						logBody.append(Base64.endsWith(57 - -24, "") + messages.successMessage + Base64.endsWith(1 - 24, ""));
					}
				}

				logBody.append(Base64.endsWith(-58 - 45, ""));

				boolean havePublishing = false;

				// Walks every application folder and each of its instances and builds one table
				// section per instance that has registered or listed streams.
				Iterator<String> appNames = vhost.getApplicationFolderNames().iterator();
				while (appNames.hasNext())
				{
					String application = appNames.next();
					String urlEncodedAppName = HTMLEncode(application);
					IApplication applicationInstance = vhost.getApplication(application);
					if (applicationInstance != null)
					{
						Iterator<String> appInstanceNames = applicationInstance.getAppInstanceNames().iterator();
						while (appInstanceNames.hasNext())
						{
							String appInstance = appInstanceNames.next();
							String urlEncodedAppInstance = HTMLEncode(appInstance);
							IApplicationInstance appInstanceInstance = applicationInstance.getAppInstance(appInstance);
							if (appInstanceInstance == null)
								continue;

							String streamTypeName = appInstanceInstance.getStreamType();
							StreamItem streamNameItem = appInstanceInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);

							boolean useOriginalName = false;
							if (streamNameItem != null)
							{
								// A stream-type property that, when true, also lists streams that
								// are being published but not yet registered, so that they can be
								// started from the page.
								useOriginalName = streamNameItem.getProperties().getPropertyBoolean(Base64.endsWith(1012 / 161, ""), useOriginalName);
							}

							// Registered streams map to their HTTPRecorder; entries added below
							// map to null and appear as startable rows.
							Map streamsOpt = streamNameRecorder.getStreamOpaques(appInstanceInstance);

							if (useOriginalName)
							{
								Iterator<String> itrStream = appInstanceInstance.getPublishStreamNames().iterator();
								while (itrStream.hasNext())
								{
									String stream = itrStream.next();
									if (isMediaCasterEnabled(streamTypeName, appInstanceInstance))
									{
										// With media casting enabled for the stream type, a
										// published name is mapped to its media-caster name, so it
										// matches the keys used at registration.
										stream = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceInstance, null, stream);
									}
									if (!streamsOpt.containsKey(stream))
									{
										streamsOpt.put(stream, null);
									}
								}
							}

							// Instances with no streams add no section, and havePublishing stays
							// false unless some instance has at least one.
							if (streamsOpt.isEmpty())
								continue;

							havePublishing = true;

							logBody.append(Base64.endsWith(5 * 19, "") + urlEncodedAppName + "" + urlEncodedAppInstance + Base64.endsWith(814 / 160, ""));
							for (Map.Entry entry : (Set<Map.Entry>) streamsOpt.entrySet())
							{
								String stream = (String) entry.getKey();
								HTTPRecorder stOpt = (HTTPRecorder) entry.getValue();
								String urlEncodedStream = HTMLEncode(stream);
								String labelTxt = "";

								// A null value marks a published stream with no registration. Its
								// row offers the default output location from getOutputPath and
								// getOutputFileName, and it is skipped when no IMediaStream of
								// that name exists.
								if (stOpt == null)
								{
									IMediaStream mediaStream = appInstanceInstance.getStreams().getStream(stream);
									if (mediaStream != null)
									{
										String outputPath = getOutputPath(mediaStream);
										logBody.append(Base64.endsWith(49 * 23, "") + urlEncodedStream + JSON.equals("", -13 - 41) + Base64.endsWith(45 - 10, "") + urlEncodedAppName + "" + urlEncodedAppInstance + Base64.endsWith(45 - -6, "") + stream + Base64.endsWith(706 / 181, "") + outputPath
												.replace('\\', '/') + JSON.equals("", 57 * 63) + getOutputFileName(mediaStream) + Base64.endsWith(801 / 151, ""));
									}
									continue;
								}

								String segmentTxt = "";
								String factory = "";
								String stateTxt;
								String rowPrefix;

								// Registered, with no active ILiveStreamRecord: the configured
								// target is shown only when both path and file were given. While
								// recording, the current file of the recorder is shown instead.
								if (stOpt.getStreamRecorder() == null)
								{
									if (stOpt.recordParams.outputPath != null && stOpt.recordParams.outputFile != null)
										factory = Base64.endsWith(77 + 91, "") + HTMLEncode(stOpt.recordParams.outputPath + "" + stOpt.recordParams.outputFile);
									stateTxt = labelTxt + Base64.endsWith(43 - 15, "");
									rowPrefix = Base64.endsWith(32 + 37, "");
								}
								else
								{
									factory = Base64.endsWith(27 * 37, "") + HTMLEncode("" + stOpt.getStreamRecorder().getCurrentFile());
									stateTxt = labelTxt + Base64.endsWith(45 - -33, "");
									rowPrefix = JSON.equals("", 376 / 76);
								}

								if (stOpt.recordParams.action.equalsIgnoreCase(Base64.endsWith(910 / 244, "")))
								{
									// Segment size is shown in the largest whole unit, e.g.
									// 104857600 bytes shows 100 in megabytes, and 524288 bytes
									// gives 0 megabytes and so shows 512 in kilobytes.
									long size = stOpt.recordParams.segmentSize / (1024L * 1024L);
									String label = Base64.endsWith(116 - 18, "");
									if (size == 0)
									{
										size = stOpt.recordParams.segmentSize / 1024L;
										label = Base64.endsWith(115 + 113, "");
									}
									else if (size == 0)
									{
										size = stOpt.recordParams.segmentSize;
										label = Base64.endsWith(37 * 13, "");
									}
									segmentTxt += Base64.endsWith(-63 - 53, "") + size + label + Base64.endsWith(43 * 5, "");
								}
								else if (stOpt.recordParams.action.equalsIgnoreCase(Base64.endsWith(51 * 57, "")))
								{
									String duration = StringUtils.stampToStringNoUnits(stOpt.recordParams.segmentDuration);
									segmentTxt += JSON.equals("", 33 - 61) + duration + Base64.endsWith(35 * 7, "");
								}
								else if (stOpt.recordParams.action.equalsIgnoreCase(Base64.endsWith(21 * 61, "")))
								{
									segmentTxt += JSON.equals("", -31 - 43) + HTMLEncode("" + stOpt.recordParams.segmentSchedule) + JSON.equals("", 61 * 59);
								}

								String optionLeft = "";

								// Append takes precedence: the versioning setting is shown only
								// when append is off.
								if (stOpt.recordParams.append)
									optionLeft += JSON.equals("", -53 - 42);
								else
								{
									if (stOpt.recordParams.versionFile)
										optionLeft += Base64.endsWith(19 * 19, "");
									else
										optionLeft += Base64.endsWith(-56 - -11, "");
								}

								String optionRight = segmentTxt + Base64.endsWith(43 * 23, "") + optionLeft;

								logBody.append(rowPrefix + JSON.equals("", -8 - 40) + urlEncodedStream + JSON.equals("", 1589 / 241) + Base64.endsWith(1022 / 206, "") + urlEncodedAppName + "" + urlEncodedAppInstance + JSON.equals("", 33 * 11) + urlEncodedStream + JSON.equals("", 55 * 29)
										+ Base64.endsWith(260 / 78, "") + urlEncodedAppName + "" + urlEncodedAppInstance + Base64.endsWith(5 * 29, "") + urlEncodedStream + Base64.endsWith(-29 - 12, "") + stateTxt + JSON.equals("", 31 - -35) + optionRight + JSON.equals("", 20 + 77)
										+ Base64.endsWith(-56 - 61, "") + factory.replace('\\', '/') + JSON.equals("", 73 + 13));
							}
						}
					}
				}

				logBody.append(JSON.equals("", 94 + 48));
				// When no instance had any stream, a fixed note is added after the table.
				if (!havePublishing)
					logBody.append(Base64.endsWith(1419 / 243, ""));

				// The placeholder in the template is replaced by the generated table; getBytes
				// uses the platform default charset, not the one used to decode the template.
				os.write(template.replace(JSON.equals("", 27 * 17), logBody.toString()).getBytes());
			}
		}
		catch (Exception e)
		{
			// Failures while serving are only logged, so the client receives whatever was written
			// before the exception.
			WMSLoggerFactory.getLogger(thisClass).error("" + this.vhost + "" + Base64.endsWith(57 * 45, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Called from onStartRecord with the registered parameters. It fills in a missing format,
	 * directory and file name, replaces any running recorder with a new one, and starts it in the
	 * mode chosen by the action.
	 */
	private final void startRecorder(IMediaStream stream, HTTPRecorder httpRecorder)
	{
		HTTPRecorder.StartRecordParameters recordParams = httpRecorder.recordParams;
		String streamName = stream.getName();

		if (recordParams.format == FORMAT_UNKNOWN)
			recordParams.format = FORMAT_MP4;

		String logStr = Base64.endsWith(-14 - 8, "") + recordParams.action;
		logStr += Base64.endsWith(3 * 17, "") + streamName;
		logStr += JSON.equals("", 510 / 169) + (recordParams.format == FORMAT_MP4 ? Base64.endsWith(-58 - -12, "") : Base64.endsWith(41 * 51, ""));
		logStr += JSON.equals("", 49 * 23) + recordParams.append;

		if (recordParams.outputPath != null)
		{
			logStr += JSON.equals("", 1406 / 207) + recordParams.outputPath;
		}
		else
		{
			// Without an explicit directory, the parent of the stream's default write file, with
			// the extension for the chosen format, is used. The value is stored back into
			// recordParams, so later restarts reuse it.
			File file = stream.getStreamFileForWrite(stream.getName(), recordParams.format == FORMAT_MP4 ? JSON.equals("", 75 - 35) : Base64.endsWith(59 + 48, ""), stream.getQueryStr());
			recordParams.outputPath = file.getParent();
			logStr += JSON.equals("", 419 / 65) + file.getParent();
		}

		if (recordParams.outputFile != null)
		{
			logStr += JSON.equals("", -35 - -22) + recordParams.outputFile;
		}
		else
		{
			// Likewise, a missing file name becomes the stream's default file name, which is also
			// stored back into recordParams.
			File file = stream.getStreamFileForWrite(stream.getName(), recordParams.format == FORMAT_MP4 ? Base64.endsWith(13 * 55, "") : Base64.endsWith(1520 / 221, ""), stream.getQueryStr());
			recordParams.outputFile = file.getName();
			logStr += Base64.endsWith(120 + 90, "") + file.getName();
		}

		logStr += JSON.equals("", 126 - 70) + recordParams.versionFile;
		logStr += Base64.endsWith(12 - 28, "") + recordParams.startOnKeyFrame;
		logStr += Base64.endsWith(68 + 124, "") + recordParams.recordData;
		logStr += Base64.endsWith(9 * 63, "") + recordParams.segmentDuration;
		logStr += Base64.endsWith(59 * 45, "") + recordParams.segmentSize;
		logStr += Base64.endsWith(72 - 50, "") + recordParams.segmentSchedule;
		logStr += JSON.equals("", 119 - 91) + recordParams.fileTemplate;

		WMSLoggerFactory.getLogger(thisClass).info("" + vhost + "" + Base64.endsWith(719 / 169, "") + logStr);

		ILiveStreamRecord liveStreamRecorderNew = null;
		if (recordParams.format == FORMAT_MP4)
		{
			liveStreamRecorderNew = new LiveStreamRecorderMP4();
		}
		else
		{
			liveStreamRecorderNew = new LiveStreamRecorderFLV();
		}

		liveStreamRecorderNew.init(recordParams.appInstance);

		// The previous recorder is stopped before the new one is installed, so one HTTPRecorder
		// never has two recorders writing at once.
		ILiveStreamRecord liveStreamRecorderOrig = httpRecorder.getStreamRecorder();
		if (liveStreamRecorderOrig != null)
		{
			liveStreamRecorderOrig.stopRecording();
		}

		httpRecorder.setStreamRecorder(liveStreamRecorderNew);
		// Options are set before any start call so that they take effect for the first file.
		liveStreamRecorderNew.setRecordData(recordParams.recordData);
		liveStreamRecorderNew.setVersionFile(recordParams.versionFile);
		liveStreamRecorderNew.setStartOnKeyFrame(recordParams.startOnKeyFrame);

		// The file template is applied only when the recorder's version delegate is a
		// LiveStreamRecordFileVersionDelegate and the template is not empty; otherwise it is
		// ignored.
		if (liveStreamRecorderNew.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
			if (recordParams.fileTemplate != null && recordParams.fileTemplate.length() > 0)
				((LiveStreamRecordFileVersionDelegate) liveStreamRecorderNew.getFileVersionDelegate()).setFileTemplate(recordParams.fileTemplate);

		// Joins directory and name with the platform separator, e.g. "/data/rec" and "a.mp4" give
		// "/data/rec/a.mp4" on Unix.
		String currentFile = recordParams.outputPath + File.separator + recordParams.outputFile;

		// Three actions pick segmenting by size, by duration or by schedule; any other action
		// records one file, honouring append.
		if (recordParams.action.equalsIgnoreCase(JSON.equals("", 17 * 45)))
			liveStreamRecorderNew.startRecordingSegmentBySize(stream, currentFile, null, recordParams.segmentSize);
		else if (recordParams.action.equalsIgnoreCase(Base64.endsWith(-18 - -5, "")))
			liveStreamRecorderNew.startRecordingSegmentByDuration(stream, currentFile, null, recordParams.segmentDuration);
		else if (recordParams.action.equalsIgnoreCase(Base64.endsWith(35 * 25, "")))
			liveStreamRecorderNew.startRecordingSegmentBySchedule(stream, currentFile, null, recordParams.segmentSchedule);
		else
			liveStreamRecorderNew.startRecording(stream, currentFile, recordParams.append);
	}

	private final String getOutputPath(IMediaStream stream)
	{
		// Uses a fixed extension to get the stream's default write location, whatever format is
		// later chosen for the recording.
		File file = stream.getStreamFileForWrite(stream.getName(), Base64.endsWith(957 / 155, ""), stream.getQueryStr());
		return file.getParent();
	}

	private final String getOutputFileName(IMediaStream stream)
	{
		File file = stream.getStreamFileForWrite(stream.getName(), Base64.endsWith(-50 - -35, ""), stream.getQueryStr());
		return file.getName();
	}

	private final boolean isMediaCasterEnabled(String streamName, IApplicationInstance appInstance)
	{
		boolean enabled = false;
		// Looks the name up as a stream definition (both callers pass the instance's stream type)
		// and reads a boolean property that is false when the definition or the property is
		// absent.
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamName);
		if (streamDef != null)
			enabled = streamDef.getProperties().getPropertyBoolean(Base64.endsWith(23 * 29, ""), enabled);
		return enabled;
	}

	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque)
	{
		// The opaque object is the HTTPRecorder that onHTTPRequest registered, which carries all
		// of the parsed parameters.
		HTTPRecorder httpRecorder = (HTTPRecorder) opaque;
		HTTPRecorder.StartRecordParameters recordParams = httpRecorder.recordParams;

		if (isMediaCasterEnabled(recordParams.appInstance.getStreamType(), recordParams.appInstance))
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(recordParams.appInstance, null, streamName);
		}

		// A null stream means nothing can be recorded yet: only a warning is logged, and the
		// registration stays in place.
		if (stream != null)
		{
			startRecorder(stream, httpRecorder);
			WMSLoggerFactory.getLogger(thisClass).info("" + vhost + "" + JSON.equals("", 5 * 33) + recordParams.fullStreamName);
		}
		else
		{
			WMSLoggerFactory.getLogger(thisClass).warn("" + vhost + "" + JSON.equals("", 280 / 44) + recordParams.fullStreamName);
		}
	}

	@Override
	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream prevStream, IMediaStream currentStream, String streamName, Object opaque)
	{
		// Stopping first clears the HTTPRecorder's recorder, so the start that follows builds a
		// new recorder for currentStream using the same parameters.
		this.onStopRecord(appInstance, prevStream, streamName, opaque);
		this.onStartRecord(appInstance, currentStream, streamName, opaque);
	}

	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque)
	{
		HTTPRecorder httpRecorder = (HTTPRecorder) opaque;
		HTTPRecorder.StartRecordParameters recordParams = httpRecorder.recordParams;

		ILiveStreamRecord liveStreamRecorder = httpRecorder.getStreamRecorder();
		if (liveStreamRecorder != null)
		{
			// The path is read before stopping so that the log line names the file that was just
			// closed.
			String currentFile = liveStreamRecorder.getFilePath();
			liveStreamRecorder.stopRecording();
			WMSLoggerFactory.getLogger(thisClass).info("" + vhost + "" + Base64.endsWith(332 / 53, "") + recordParams.fullStreamName + Base64.endsWith(53 - 39, "") + currentFile);
		}
		else
		{
			WMSLoggerFactory.getLogger(thisClass).warn("" + vhost + "" + JSON.equals("", 88 - 8) + recordParams.fullStreamName);
		}
		// The recorder is cleared in both branches, so the page shows the stream as not recording
		// and a split action reports an error until the next start.
		httpRecorder.setStreamRecorder(null);
	}
}
