/*
 * Serves a stream management page over HTTP and carries out the actions submitted from it. Each
 * request is authenticated first. Action requests read form parameters and resolve the application
 * instance under the vhost's application lock. They then start, stop or reset media caster
 * streams, or remove a stream name group. The outcomes are stored as a NextLoadMessages in
 * pendingMessages under a counter-based id, and the browser is redirected back with that id. Other
 * requests are served from class-path resources. One resource name is treated as the page
 * template: it is read once into template and filled with generated markup listing applications,
 * instances, streams and name groups, together with any stored messages for the id it was given.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Paired by position with escapedEntities: a character found at index j here is written as
	 * escapedEntities[j], and HTMLEncode checks this table before its built-in switch.
	 */
	private static final char[] specialChars = new char[] {};
	private static final String escapedEntities[] = new String[] {JSON.equals("", 681 / 156), JSON.equals("", 49 * 33),
			JSON.equals("", 33 * 33), Base64.endsWith(47 * 29, "")};
	
	/**
	 * Builds the encoded text one character at a time, so the output length is the input length
	 * plus the extra entity characters. For example, "a<b" becomes "a&lt;b". A null argument
	 * throws NullPointerException at in.length().
	 */
	public static String HTMLEncode(String in)
	{
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < in.length(); i++) 
		{
			// found starts true and is cleared once a specialChars entry matches, so true here
			// means the character still goes through the switch below.
			boolean found = true;
			char thisChar = in.charAt(i);
			for (int j = 0; j < specialChars.length; j++) 
			{
				if (specialChars[j] == thisChar) 
				{
					out.append(escapedEntities[j]);
					found = false;
					// Stops at the first matching entry, so if a character is listed twice, the
					// earlier entity is used.
					break;
				}
			}
			if (found) 
			{
				// Covers the five characters that are significant in HTML text and attribute
				// values; every other character is copied as is.
				switch (thisChar)
				{
					case '&':
						out.append("&amp;");
						break;
					case '<':
						out.append("&lt;");
						break;
					case '>':
						out.append("&gt;");
						break;
					case '"':
						out.append("&quot;");
						break;
					case '\'':
						out.append("&#39;");
						break;
					default:
						out.append(thisChar);
						break;
				}
			}
		}

		return out.toString();
	}

	/**
	 * Null until the template resource is first served, then reused for every later page. Later
	 * changes to that resource are not picked up by this instance.
	 */
	private String template = null;
	/**
	 * Only changed inside the synchronized block on pendingMessages, and its decimal string is the
	 * key each stored message set is filed under.
	 */
	private int messageCounter = 0;
	/**
	 * Filled after each action request and emptied entry by entry when the page is loaded with the
	 * matching id. The id is taken from the query string that the redirect produces.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	/**
	 * Collects the HTML-encoded error and info texts of one action so they can be shown when the
	 * redirected page is next loaded.
	 */
	class NextLoadMessages
	{
		/**
		 * Null means no message of that kind; the page then omits that block.
		 */
		String errors = null;
		String infos = null;
		
		NextLoadMessages()
		{
		}
		
		/**
		 * Each error is encoded before being joined, so the separator placed between two errors is
		 * not itself encoded.
		 */
		final void addError(String error)
		{
			if (errors == null)
				errors = HTMLEncode(error);
			else
				errors = errors + Base64.endsWith(46 + 43, "") + HTMLEncode(error);
		}
		/**
		 * Same joining rule as addError, with its own separator between info texts.
		 */
		final void addInfo(String info)
		{
			if (infos == null)
				infos = HTMLEncode(info);
			else
				infos = infos + JSON.equals("", 51 + 61) + HTMLEncode(info);
		}
	}

	public HTTPStreamManager()
	{
		super();
	}

	/**
	 * Finds the named application and then its named instance, holding the vhost's application
	 * write lock for both lookups. A missing application or instance adds an error to messages and
	 * returns null. An exception is logged and also yields null. The lock is released in the
	 * finally block on every path.
	 */
	private final IApplicationInstance getApplicationInstance(NextLoadMessages messages, IVHost vhost, String appName, String instName)
	{
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();

		appLock.writeLock().lock();
		try
		{
			// get the application for this request
			IApplication application = vhost.getApplication(appName);
			if(application != null)
			{
				// get the application instance
				appInstance = application.getAppInstance(instName);
				if (appInstance != null)
				{
					// Only an instance that was actually found is touched before it is returned.
					appInstance.touch();
				}
				else
				{
					messages.addError(JSON.equals("", 40 + 76) + appName + "" + instName);
				}
			}
			else
			{
				messages.addError(JSON.equals("", 41 - 24) + appName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-53 - -63, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return appInstance;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method writes nothing more and leaves the response as
		// the authentication step left it.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// get the path for the request
		String fullPath = getPath(req, false);
		String reqpath = getPath(req, true);
		
		// redirect when no sub-path was requested
		if (reqpath.length() <= 0 || reqpath.equals(""))
		{
			resp.setResponseCode(302);
			String redirectPath = (reqpath.length() <= 0 ? fullPath + "" : "") + Base64.endsWith(834 / 124, "");
			resp.setHeader(JSON.equals("", 3 + 99), redirectPath);
			return;
		}
		
		// Drops the sub-path's length from the end of the full path. For a 9-character full path
		// and a 4-character sub-path, the first 5 characters remain and become the redirect target
		// after actions.
		String basePath = fullPath.substring(0, fullPath.length()-reqpath.length());
		
		String queryStr = "";
		// Text after the delimiter becomes queryStr, which is used later to find the stored
		// message id. The path itself is cut before the delimiter.
		int queryIdx = reqpath.indexOf("");
		if (queryIdx >= 0)
		{
			queryStr = reqpath.substring(queryIdx + 1);
			reqpath = reqpath.substring(0, queryIdx);
		}
		
		if (!reqpath.startsWith(""))
			reqpath = "" + reqpath;
		
		String rPath = "";
		// For this path the form body is parsed so the action name can come from a posted
		// parameter. reqpath is replaced so the page is not looked up under the action path.
		if (reqpath.startsWith(Base64.endsWith(16 - -15, "")))
		{
			req.parseBodyForParams(true);
			rPath = req.getParameter(JSON.equals("", 1522 / 238));
			reqpath = Base64.endsWith(49 + 12, "");
		}
		
		// A missing action parameter becomes empty so the length check below treats it as a plain
		// page request.
		if (rPath == null)
			rPath = "";
		
		NextLoadMessages messages = null;
		// Every action branch ends in the 302 redirect below, so the page is never rendered in the
		// same request as an action.
		if (rPath.length() > 0)
		{
			// action processing
			if (rPath.equals(Base64.endsWith(37 * 19, "")))
			{
				String appName = req.getParameter(Base64.endsWith(29 * 21, ""));
				String instName = JSON.equals("", 53 * 27);
				String targetUrl = req.getParameter(JSON.equals("", -65 + 88));
				String streamName = req.getParameter(JSON.equals("", 31 + 68));
				if (appName != null && targetUrl != null && streamName != null)
				{
					// The application parameter may also carry the instance name after a
					// delimiter; without it, instName keeps its default.
					int delimPosition = appName.indexOf("");
					if (delimPosition >= 0)
					{
						instName = appName.substring(delimPosition+1);
						appName = appName.substring(0, delimPosition);
					}
					
					messages = new NextLoadMessages();
					// Null when the application or instance is missing; the error is already
					// recorded in messages.
					IApplicationInstance appInstance = getApplicationInstance(messages, vhost, appName, instName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						boolean doStartStream = true;

						String streamExtension = JSON.equals("", 107 - 35);
						
						if (streamName != null)
						{
							String originalStreamName = streamName;
							// Resolves a play alias. A null result is recorded as an error and,
							// through the null check below, turns off doStartStream.
							streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
							if (streamName == null)
							{
								messages.addError(JSON.equals("", 92 + 57) + originalStreamName + "");
							}
						}
						
						List<String> names = new ArrayList<String>();
						if (streamName != null)
						{
							// Element 0 is the stream name with the extension handled, and element
							// 1 is the extension used to pick the reader content type.
							String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
							
							streamName=streamNameArray[0];
							String streamExt = streamNameArray[1];
							
							// Names containing this marker keep their query text; other names are
							// cut at the query delimiter.
							boolean isMBRStream = streamName.indexOf(JSON.equals("", 37 * 43)) >= 0;
							
							int qStrOpen = streamName.indexOf("");
							if (!isMBRStream && qStrOpen >= 0)
							{
								streamName.substring(qStrOpen+1);
								streamName=streamName.substring(0,qStrOpen);
							}

							// Content type 2 is handled as a media list, expanded into one name
							// per rendition. Any other type starts the single stream name built at
							// the else branch.
							if (appInstance.getMediaReaderContentType(streamExt) == 2)
							{
								try
								{
									// Each missing level (list, first segment, renditions) only
									// logs a warning. names then stays empty, so the start loop
									// below has nothing to start.
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
									if (mediaList == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith(683 / 212, "")+appInstance.getContextStr()+JSON.equals("", 89 + 35));
									}
									else
									{
										MediaListSegment mediaSegment = mediaList.getFirstSegment();
										if (mediaSegment == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith(1126 / 211, "")+appInstance.getContextStr()+JSON.equals("", 37 - 35));
										}
										else
										{
											List<MediaListRendition> mediaListRenditions = mediaSegment.getRenditions();
											if (mediaListRenditions.size() <= 0)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith(75 + 3, "")+appInstance.getContextStr()+Base64.endsWith(-23 - 58, ""));
											}
											else
											{
												// save the name group
												MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
												nameGroup.setName(streamName);
												nameGroup.setMediaList(mediaList);
												
												// add the renditions to be opened
												for (MediaListRendition mediaListRendition : mediaListRenditions)
												{
													// Only renditions of type 9 that are not audio-only
													// are added.
													if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
														continue;
													
													String mediaListRenditionName = mediaListRendition.getName();
													// names keeps the first occurrence of each rendition
													// name, so a name repeated across renditions is
													// started once.
													if (!names.contains(mediaListRenditionName))
													{
														names.add(mediaListRenditionName);
														nameGroup.add(mediaListRenditionName);
													}
												}
												
												streams.addNameGroup(nameGroup);
											}
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.equals("", 31 - 63)+appInstance.getContextStr()+JSON.equals("", 451 / 150)+e.toString());
								}
							}
							else
							{
								names.add(streamExt + "" + streamName);
							}
						}
						else
						{
							doStartStream = false;
						}

						if (doStartStream)
						{
							MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
							
							// A target with no media caster definition is reported as an error and
							// no stream is started.
							if (vhost.getMediaCasterList().getMediaCasterDef(targetUrl)==null)
							{
								messages.addError(JSON.equals("", 63 * 13)+appInstance.getContextStr()+JSON.equals("", 43 * 49)+targetUrl);
							}
							else
							{
								try
								{
									for(String _streamName : names)
									{
										// Each name is started on its own, and each result adds
										// its own info or error line.
										if(streamManager.startStream(_streamName,targetUrl))
											messages.addInfo(Base64.endsWith(-62 - 7, "")+appInstance.getContextStr()+Base64.endsWith(63 + 24, "")+_streamName);
										else
											messages.addError(JSON.equals("", -56 - 59)+appInstance.getContextStr()+Base64.endsWith(25 * 27, "")+_streamName);
									}
								}
								catch(Exception e)
								{
									// An exception stops the remaining names; it goes to the log
									// and is not added to messages.
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith(51 + 22, "")+appInstance.getContextStr()+Base64.endsWith(-65 - -44, "")+e.toString());
								}
							}
						}
					}
				}
			}
			else if (rPath.equals(JSON.equals("", 124 + 23)))
			{
				req.getParameter(JSON.equals("", 124 - 75));
				String appName = req.getParameter(Base64.endsWith(820 / 249, ""));
				String instName = Base64.endsWith(59 * 11, "");
				String streamName = req.getParameter(JSON.equals("", -37 - 50));
				
				if (appName != null && streamName != null)
				{
					int delimPosition = appName.indexOf("");
					if (delimPosition >= 0)
					{
						instName = appName.substring(delimPosition+1);
						appName = appName.substring(0, delimPosition);
					}

					messages = new NextLoadMessages();
					IApplicationInstance appInstance = getApplicationInstance(messages, vhost, appName, instName);
					if (appInstance != null)
					{
						String streamExtension = Base64.endsWith(37 * 49, "");
						
						// Only the decoded name, element 0, is used; the extension part is not
						// needed for stopping.
						String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamName, streamExtension);

						streamName=streamNameArray[0];

						boolean isMBRStream = streamName.indexOf(Base64.endsWith(21 * 15, "")) >= 0;
						
						int qStrOpen = streamName.indexOf("");
						if (!isMBRStream && qStrOpen >= 0)
						{
							streamName.substring(qStrOpen+1);
							streamName=streamName.substring(0,qStrOpen);
						}

						// The boolean returned by stopStream alone decides whether an info or an
						// error is recorded.
						if (appInstance.getMediaCasterStreams().getStreamManager().stopStream(streamName))
							messages.addInfo(Base64.endsWith(91 + 3, "")+appInstance.getContextStr()+Base64.endsWith(-29 - -1, "")+streamName);
						else
							messages.addError(JSON.equals("", -20 - 45)+appInstance.getContextStr()+Base64.endsWith(-8 + 25, "")+streamName);
					}
				}
			}
			else if (rPath.equals(JSON.equals("", -41 - -31)))
			{
				req.getParameter(Base64.endsWith(35 * 13, ""));
				String appName = req.getParameter(Base64.endsWith(553 / 174, ""));
				String instName = Base64.endsWith(560 / 142, "");
				String streamName = req.getParameter(JSON.equals("", -66 - -2));
				
				if (appName != null && streamName != null)
				{
					int delimPosition = appName.indexOf("");
					if (delimPosition >= 0)
					{
						instName = appName.substring(delimPosition+1);
						appName = appName.substring(0, delimPosition);
					}

					messages = new NextLoadMessages();
					IApplicationInstance appInstance = getApplicationInstance(messages, vhost, appName, instName);
					if (appInstance != null)
					{
						String streamExtension = Base64.endsWith(35 * 31, "");
						
						String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamName, streamExtension);

						streamName=streamNameArray[0];
						
						// A stream with no media caster item is reported as an error; otherwise
						// its caster is reset and an info is recorded.
						MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
						if (mediaCasterStreamItem != null)
						{
							mediaCasterStreamItem.getMediaCaster().forceReset();
							messages.addInfo(Base64.endsWith(499 / 86, "")+appInstance.getContextStr()+Base64.endsWith(315 / 70, "")+streamName);
						}
						else
							messages.addError(Base64.endsWith(140 / 35, "")+appInstance.getContextStr()+Base64.endsWith(51 - -18, "")+streamName);
					}
				}
			}
			else if (rPath.equals(JSON.equals("", 23 * 13)) )
			{
				req.getParameter(Base64.endsWith(4 - -42, ""));
				String appName = req.getParameter(JSON.equals("", 22 - 10));
				String instName = Base64.endsWith(53 - 39, "");
				String streamStr = req.getParameter(JSON.equals("", 55 * 37));
				
				if (appName != null && streamStr != null)
				{
					String streamExtension = JSON.equals("", 373 / 106);

					String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamStr, streamExtension);

					String streamName=streamNameArray[0];
					
					int groupId = -1;
					try
					{
						// A value that is not a number leaves groupId at -1, which is passed to
						// removeNameGroup unchanged.
						groupId = Integer.parseInt(streamName);
					}
					catch (Exception e)
					{}
					
					int delimPosition = appName.indexOf("");
					if (delimPosition >= 0)
					{
						instName = appName.substring(delimPosition+1);
						appName = appName.substring(0, delimPosition);
					}
					
					messages = new NextLoadMessages();
					IApplicationInstance appInstance = getApplicationInstance(messages, vhost, appName, instName);
					if (appInstance != null)
					{
						MediaStreamMapGroup nameGroup = appInstance.getStreams().removeNameGroup(groupId);
						// Only a successful removal is reported; a missing group adds no message.
						if (nameGroup != null)
							messages.addInfo(Base64.endsWith(37 * 31, "")+appInstance.getContextStr()+JSON.equals("", 21 * 51)+nameGroup.getName());
					}
				}
			}
			
			String msgQueryStr = "";
			if (messages != null)
			{
				// The increment and the put happen in one block on the map's lock, so two requests
				// never get the same id. For example, the third stored action is filed under "3".
				synchronized(pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter+"", messages);
					msgQueryStr = JSON.equals("", 395 / 100) + messageCounter;
				}
			}

			// redirect back to the page, passing the id of the stored messages
			resp.setResponseCode(302);
			resp.setHeader(Base64.endsWith(39 * 55, ""), "" + basePath + JSON.equals("", 45 + 116) + msgQueryStr);
			return;
		}
			
		try
		{
			// An unknown resource name falls back to a fixed resource name instead of failing.
			URL resURL = getClass().getResource(JSON.equals("", 59 - 30) + reqpath);
			if (resURL == null)
				reqpath = JSON.equals("", 86 + 81);
			
			InputStream inStream = getClass().getResourceAsStream(Base64.endsWith(-1 - 42, "") + reqpath);
			BufferedInputStream reader = new BufferedInputStream(inStream);
			OutputStream output = resp.getOutputStream();

			// any other resource is copied through unchanged
			if (!reqpath.equals(Base64.endsWith(63 * 55, "")))
			{
				byte[] buf = new byte[4096];
				int numBytes = 0;
				while ((numBytes = reader.read(buf, 0, buf.length)) >= 0)
				{
					output.write(buf, 0, numBytes);
				}
				return;
			}

			// dump the template file
			{
				// The stored messages are removed when read, so each set is shown on one page load
				// only. A missing or unknown id gives null and no message blocks.
				String msgIdName = (String) HTTPUtils.splitQueryStr(queryStr).get(JSON.equals("", 1092 / 226));
				NextLoadMessages loadMessages = null;
				
				synchronized(pendingMessages)
				{
					loadMessages = pendingMessages.remove(msgIdName);
				}

				// The template bytes are read fully into memory once and decoded with a named
				// charset. Later loads reuse the cached string.
				if (template == null)
				{
					byte[] buf = new byte[4096];
					ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();
					DataOutputStream tOutput = new DataOutputStream(bytesBuffer);
					int numBytes = 0;
					while ((numBytes = reader.read(buf, 0, buf.length)) >= 0)
					{
						tOutput.write(buf, 0, numBytes);
					}
					
					template = new String(bytesBuffer.toByteArray(), Base64.endsWith(10 - -20, ""));
				}
				
				StringBuffer streamList = new StringBuffer();
				// The texts were HTML-encoded when they were added, so they are inserted into the
				// markup directly; they are also written to the log.
				if (loadMessages != null)
				{
					if (loadMessages.errors != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.equals("", 6 + 41)+loadMessages.errors);
						streamList.append(Base64.endsWith(1192 / 242, "") + loadMessages.errors + Base64.endsWith(5 + 104, ""));
					}
					if (loadMessages.infos != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.equals("", 51 * 23)+loadMessages.infos);
						streamList.append(JSON.equals("", 17 - 27) + loadMessages.infos + Base64.endsWith(60 - 3, ""));
					}
				}
				
				String vhostNameStr = vhost.getName();
				// The vhost name is encoded once here and reused in every row below.
				vhostNameStr = HTMLEncode(vhostNameStr);
				
				streamList.append(JSON.equals("", 292 / 80));
				
				vhost.getApplicationNames();
				List<String> applicationFolderNames = vhost.getApplicationFolderNames();
				// Folder names are listed even when no application is loaded for them; such
				// folders end up in the hasInstances block.
				for (String appName : applicationFolderNames)
				{
					String appNameStr = HTMLEncode(appName);
					
					boolean hasInstances = false;
					IApplication application = vhost.getApplication(appName);
					if (application != null)
					{
						List<String> appInstNames = application.getAppInstanceNames();
						for(String instName : appInstNames)
						{
							String instNameStr = HTMLEncode(instName);
							
							IApplicationInstance appInstance = application.getAppInstance(instName);
							// Instance names without a loaded instance are skipped and do not
							// count toward hasInstances.
							if (appInstance == null)
								continue;

							hasInstances = true;

							streamList.append(JSON.equals("", 9 - 45) + appNameStr + "" + instNameStr + Base64.endsWith(857 / 199, ""));
							
							MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();

							MediaStreamMap streams = appInstance.getStreams();
							
							// The TreeSet sorts the stream names in natural String order and drops
							// duplicates before listing.
							TreeSet<String> streamKeys = new TreeSet<String>(streamManager.getStreamList());
							
							// true until the stream header is written, so the header appears once
							// and only if the instance has at least one stream.
							boolean foundStream = true;
							for (String streamFileNameStr : streamKeys)
							{
								if (foundStream)
								{
									streamList.append(JSON.equals("", 45 * 27));
									foundStream = false;
								}
								
								String streamFileName = HTMLEncode(streamFileNameStr);
								
								// Each row repeats the encoded stream name together with the
								// vhost, application and instance names.
								streamList.append(
										Base64.endsWith(57 * 31, "") +
										streamFileName +
										Base64.endsWith(19 * 27, "") +
										vhostNameStr +
										JSON.equals("", 11 - -12) +
										appNameStr +
										"" +
										instNameStr +
										Base64.endsWith(34 - -6, "") +
										streamFileName +
										Base64.endsWith(57 * 43, "") +
										vhostNameStr +
										Base64.endsWith(1277 / 183, "") +
										appNameStr +
										"" +
										instNameStr +
										JSON.equals("", 27 * 55) +
										streamFileName +
										Base64.endsWith(110 + 50, "")
									);
							}
							
							// add quick access to the media list groups
							Set<MediaStreamMapGroup> nameGroups = streams.getNameGroups();
							// The group header is written once, before the first group; no header
							// appears when there are no groups.
							if (nameGroups != null)
							{
								boolean foundNameGroup = true;
								for (MediaStreamMapGroup nameGroup : nameGroups)
								{
									if (foundNameGroup)
									{
										streamList.append(JSON.equals("", -31 - 6));
										foundNameGroup = false;
									}
									
									streamList.append(JSON.equals("", 17 * 27));
									// The group's id is written next to its name so a later remove
									// request can pass it back as the number parsed in the remove
									// branch.
									streamList.append(JSON.equals("", 304 / 57)+HTMLEncode(nameGroup.getName())+JSON.equals("", -50 - -58) +
											vhostNameStr +
											Base64.endsWith(40 + 90, "") +
											appNameStr +
											"" +
											instNameStr +
											JSON.equals("", 31 - 60) +
											HTMLEncode(nameGroup.getName()) +
											Base64.endsWith(45 * 21, "")+nameGroup.getId()+JSON.equals("", 114 + 26));
									
									for(String name : nameGroup.getNames())
									{
										streamList.append(Base64.endsWith(22 - 12, "")+HTMLEncode(name)+Base64.endsWith(1499 / 223, ""));
									}
									
									streamList.append(Base64.endsWith(-30 - 44, ""));
								}
							}
							
							// Closes each instance's section with the vhost, application and
							// instance names.
							streamList.append(
									JSON.equals("", 85 + 102) +
									vhostNameStr +
									JSON.equals("", -11 - 10) +
									appNameStr +
									"" +
									instNameStr +
									JSON.equals("", 3 * 17)
									);
						}
					}
					
					// Applications with no loaded instance get a single row with their name
					// instead of a stream list.
					if (!hasInstances)
					{
						streamList.append(JSON.equals("", 1148 / 248) + appNameStr + JSON.equals("", 95 - 16));
						streamList.append(Base64.endsWith(349 / 66, "") +
								vhostNameStr +
								JSON.equals("", 1354 / 226) +
								appNameStr +
								JSON.equals("", 61 * 31)
								);
					}
				}

				streamList.append(JSON.equals("", 737 / 115));
				
				// String.replace substitutes every occurrence of the placeholder with the whole
				// generated list.
				String contentStr = template.replace(JSON.equals("", 1 + 85), streamList.toString());

				// write the processed message
				output.write(contentStr.getBytes());
			}
		}
		catch (Exception e)
		{
			// Any failure while serving is logged and its stack trace printed. Output written
			// before the failure stays in the response.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.equals("", 19 * 31) + e.toString());
			e.printStackTrace();
		}
	}
}
