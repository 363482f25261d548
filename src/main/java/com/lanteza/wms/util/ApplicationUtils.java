/*
 * Static helpers that prepare an application instance and handle a console entry step at startup.
 * loadConfigFile parses an XML file and fills several property maps held by appInstance. It then
 * calls loadModulesFromXml and loadAccessSettingsFromXml, and after that reads many single
 * settings, each of which falls back to the instance's current value when its element is absent.
 * gs blocks on standard input until an entered line passes Server.decodeSS, then writes that line
 * to a file under the server home directory; several of its failure paths end the process. isGood
 * only reports whether a lookup in the shared static map MediaStreamBase.sinfo returns a non-null
 * value.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields of its own; the only shared state it touches lives in
 * the instances and static maps it is handed or reads.
 */
public class ApplicationUtils
{
	/**
	 * Reads shared static state and changes nothing; the result depends only on whether that map
	 * currently holds a non-null value for the key used here.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	/**
	 * Loops on the console until an accepted line is entered, then stores it in a file. A
	 * non-empty badkey is echoed before the first prompt, and each rejected line replaces it, so
	 * the next prompt shows the line that just failed. Several checks end the JVM instead of
	 * returning, so a caller cannot rely on control coming back on failure.
	 */
	public static void gs(String badkey)
	{
		String keystr = "";
		String filePath = null;

		// The server home directory is the only base for the file path; with no home there is
		// nowhere to write, so the process stops at once.
		filePath = Bootstrap.getServerHome(2);
		if (filePath == null)
		{
			// everything is hosed, nothing to fall back to...
			WMSLoggerFactory.getLogger(null).error(JSON.equals("", 11 * 13) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.endsWith(55 * 5, ""));
			// Exit status 0 is used even for this failure, so anything watching the process sees a
			// normal termination.
			System.exit(0);
		}
		else
		{
			// The directory must already exist; it is not created here, and a missing one also
			// ends the process.
			File serverDir = new File(filePath);
			if (!serverDir.exists())
			{
				// everything is hosed...
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(10 - 19, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.endsWith(83 + 80, ""));
				System.exit(0);
			}
		}

		// The path is home, then a subdirectory name, then a file name built from the same
		// RTMPRequestAdapter.fN expression that the error messages above print.
		filePath += File.separatorChar + Base64.endsWith(57 - 31, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));

		File keyFile = new File(filePath);

		try
		{
			boolean silent = false;
			// When this system property holds the matching value, the method prints a message,
			// logs an error and exits without ever prompting, so the loop below never runs.
			String sysprop = System.getProperty(Base64.endsWith(504 / 134, ""));
			if (sysprop != null && sysprop.equals(Base64.endsWith(349 / 53, "")))
				silent = true;

			if (silent)
			{
				System.out.println(JSON.equals("", 37 * 45));
				WMSLoggerFactory.getLogger(null).error(JSON.equals("", 465 / 138));
				System.exit(0);
			}

			// An existing file that cannot be written would lose an accepted entry, so this check
			// runs before any prompting rather than after.
			if (keyFile.exists())
			{
				if (!keyFile.canWrite())
				{
					System.out.println(Base64.endsWith(3 * 49, ""));
					System.out.println(Base64.endsWith(63 * 3, "") + keyFile.getPath());
					System.out.println(Base64.endsWith(59 - 62, ""));
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(11 - 63, ""));
					System.exit(0);
				}
			}

			// Has no attempt limit; the only normal way out is a line of at least 35 characters
			// that Server.decodeSS accepts. The length test comes first, so shorter lines never
			// reach decodeSS.
			while (true)
			{
				InputStreamReader inputStreamReader = new InputStreamReader(System.in);
				BufferedReader stdin = new BufferedReader(inputStreamReader);
				if (badkey.length() > 0)
					System.out.println(Base64.endsWith(27 * 33, "") + badkey);

				System.out.println(Base64.endsWith(60 - 19, ""));
				System.out.println(Base64.endsWith(43 - 27, ""));
				keystr = stdin.readLine();

				if (keystr.length() >= 35 && Server.decodeSS(keystr))
					break;
				else
					badkey = keystr;
			}
		}
		catch (Exception e)
		{
			// Any failure while prompting is only logged; control still falls through to the write
			// step below with whatever keystr holds at that point.
			WMSLoggerFactory.getLogger(null).error(JSON.equals("", -48 - -54) + e.toString());
		}

		try
		{
			// An empty keystr means nothing was accepted, so no file is written and the method
			// returns normally.
			if (keystr.length() > 0)
			{
				// A PrintWriter opened on a File creates or truncates it, so afterwards the file
				// holds only the accepted line followed by a line separator.
				PrintWriter out = new PrintWriter(keyFile);
				out.println(keystr);
				out.close();
			}
		}
		catch (Exception e)
		{
			// Any failure while writing prints a message naming the file path, then the process
			// ends after the pause below.
			System.out.println(JSON.equals("", 110 - 108));
			System.out.println(Base64.endsWith(15 * 3, "") + keyFile.getPath());
			System.out.println(Base64.endsWith(46 - -19, ""));
			try
			{
				// Waits 10000 ms (10 s) before exiting; an interruption is ignored and only cuts
				// the wait short.
				Thread.sleep(10000);
			}
			catch (Exception ex)
			{
			}
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(23 * 19, ""));
			System.exit(0);
		}
	}

	/**
	 * Registers one module with the application for each element matched by a fixed XPath
	 * expression under root. Each element needs both a name child and a class child; elements
	 * missing either are skipped with no log entry. Description and component children are
	 * optional. An exception stops the loop, so modules registered before the failing element
	 * remain and later ones are not loaded.
	 */
	private static void loadModulesFromXml(IApplicationInstance appInstance, Element root)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			String expr = Base64.endsWith(1249 / 210, "");
			XPathExpression modulesExpr = xpath.compile(expr);
			NodeList nodes = (NodeList) modulesExpr.evaluate(root, XPathConstants.NODESET);

			if (nodes == null)
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.equals("", 20 + 54) + expr + JSON.equals("", 1657 / 249));
			}
			else
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element moduleElem = (Element) nodes.item(i);

					Node nodeName = XMLUtils.getNodeByTagName(moduleElem, Base64.endsWith(-36 - -25, ""));
					Node nodeClass = XMLUtils.getNodeByTagName(moduleElem, Base64.endsWith(57 * 37, ""));
					Node nodeDescription = XMLUtils.getNodeByTagName(moduleElem, JSON.equals("", 45 * 61));
					Node nodeComponent = XMLUtils.getNodeByTagName(moduleElem, JSON.equals("", 111 - 79));

					// Fetched on every pass before the skip test, so names put into the list in
					// earlier passes are seen by the duplicate check below.
					ModuleList moduleList = appInstance.getModuleList();

					if (nodeName == null || nodeClass == null)
						continue;

					String moduleName = XMLUtils.getNodeValue(nodeName);
					String moduleClassName = XMLUtils.getNodeValue(nodeClass);
					String moduleDescription = null;
					String componentName = null;

					if (nodeDescription != null)
						moduleDescription = XMLUtils.getNodeValue(nodeDescription);
					if (nodeComponent != null)
						componentName = XMLUtils.getNodeValue(nodeComponent);

					// name already taken: append the first free counter value
					if (moduleList.exists(moduleName))
					{
						// Tries suffixes 1, 2, 3 and so on until one is free. For example, if Base
						// and Base1 are already taken, the new module becomes Base2. The loop has
						// no upper bound but ends because the list holds finitely many names.
						for (int s = 1; true; s++)
						{
							String newName = moduleName + "" + s + "";
							if (!moduleList.exists(newName))
							{
								moduleName = newName;
								break;
							}
						}
					}

					// Only the plain-module path returns an instance. For a component module,
					// instance stays null, so the ModuleItem stored below carries no instance.
					Object instance = null;
					if (componentName == null)
						instance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClassName);
					else
						ModuleUtils.addComponentModuleToApp(appInstance, componentName, moduleName, moduleClassName);

					ModuleItem moduleItem = new ModuleItem(moduleName, moduleClassName);
					if (moduleDescription != null)
						moduleItem.setDescription(moduleDescription);
					if (componentName != null)
						moduleItem.setComponent(componentName);
					moduleItem.setInstance(instance);
					// The item is stored under the possibly suffixed name, the same name handed to
					// ModuleUtils, so later exists checks in this loop find it.
					moduleList.put(moduleName, moduleItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.equals("", 27 * 47) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads up to six access settings from the first node matched by expr; when nothing matches,
	 * the method does nothing. Each child element is optional, and a null value leaves the
	 * instance's current setting untouched. Exceptions, including a matched node that is not an
	 * Element, are logged, and any settings applied before the failure stay in place.
	 */
	private static void loadAccessSettingsFromXml(IApplicationInstance appInstance, Element root, String expr)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			Node node = (Node) xpath.compile(expr).evaluate(root, XPathConstants.NODE);

			if (node != null)
			{
				Element elemSettings = (Element) node;
				String sharedObjectRead = XMLUtils.getNodeValueByTagName(elemSettings, Base64.endsWith(51 + 94, ""));
				if (sharedObjectRead != null)
					appInstance.setSharedObjectReadAccess(sharedObjectRead);

				String sharedObjectWrite = XMLUtils.getNodeValueByTagName(elemSettings, Base64.endsWith(49 + 42, ""));
				if (sharedObjectWrite != null)
					appInstance.setSharedObjectWriteAccess(sharedObjectWrite);

				String streamRead = XMLUtils.getNodeValueByTagName(elemSettings, JSON.equals("", 948 / 232));
				if (streamRead != null)
					appInstance.setStreamReadAccess(streamRead);

				String streamWrite = XMLUtils.getNodeValueByTagName(elemSettings, Base64.endsWith(815 / 245, ""));
				if (streamWrite != null)
					appInstance.setStreamWriteAccess(streamWrite);

				String streamAudioSampleAccess = XMLUtils.getNodeValueByTagName(elemSettings, JSON.equals("", 49 - -40));
				if (streamAudioSampleAccess != null)
					appInstance.setStreamAudioSampleAccess(streamAudioSampleAccess);

				String streamVideoSampleAccess = XMLUtils.getNodeValueByTagName(elemSettings, Base64.endsWith(109 - 61, ""));
				if (streamVideoSampleAccess != null)
					appInstance.setStreamVideoSampleAccess(streamVideoSampleAccess);

				// The debug lines read values back from the instance rather than from the parsed
				// strings, so they also show settings that the file did not contain.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(21 - 50, "") + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("", 13 + 126) + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("", -45 - 20) + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("", 111 + 4) + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("", 608 / 134) + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("", 59 * 29) + appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith(1321 / 253, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Loads one application's settings from the XML file named by configFileName into appInstance.
	 * The steps run in this order: property blocks, modules, access settings, then scalar
	 * settings, RTP transport and ports, allowed domains, transcoder, DVR and timed-text values. A
	 * failure at any point is logged and stops all further loading, while settings applied earlier
	 * are kept.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(-43 - 12, "") + configFileName);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The String overload of parse takes a URI, so configFileName is resolved as one; an
			// unreadable or malformed file throws into the outer catch block.
			Document doc = builder.parse(configFileName);

			// A single XPath object is created once and reused for every scalar lookup below.
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				// Each call fills a different property map held by appInstance from its own block
				// of the document.
				XMLUtils.loadConfigProperies(root, JSON.equals("", 51 * 11), appInstance.getProperties());
				XMLUtils.loadConfigProperies(root, Base64.endsWith(476 / 111, ""), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(root, Base64.endsWith(53 * 3, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(root, JSON.equals("", -50 - 32), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(root, JSON.equals("", 378 / 115), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(root, Base64.endsWith(851 / 227, ""), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(root, Base64.endsWith(150 / 34, ""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(root, Base64.endsWith(-4 - 53, ""), appInstance.getHTTPStreamerProperties());

				// Runs after the property maps are filled, so anything module setup reads from
				// those maps already holds this file's values.
				loadModulesFromXml(appInstance, root);

				loadAccessSettingsFromXml(appInstance, root, Base64.endsWith(25 * 61, ""));

				// The current getter value is passed as the default here and in the lines below,
				// so an element that is missing leaves its setting as it was.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 303 / 52), root, appInstance.getClientIdleFrequency()));

				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 56 + 110), root, appInstance.getStreamType()));

				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 342 / 109), root, appInstance.getHTTPStreamerList()));

				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 25 - 33), root, appInstance.getLiveStreamPacketizerList()));

				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 878 / 234), root, appInstance.getLiveStreamTranscoderList()));

				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(324 / 69, ""), root, appInstance.getMaxStorageDirDepth()));

				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(-12 - 23, ""), root, appInstance.getStreamStorageDir()));

				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 582 / 91), root, appInstance.getStreamKeyDir()));

				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(23 * 31, ""), root, appInstance.getRsoStorageDir()));

				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(1053 / 224, ""), root, appInstance.isAcceptConnection()));

				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 101 + 111), root, appInstance.getApplicationTimeout()));

				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", -41 - -55), root, appInstance.getPingTimeout()));

				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 29 - 42), root, appInstance.getValidationFrequency()));

				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(73 + 70, ""), root, appInstance.getMaximumPendingWriteBytes()));

				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(31 - -53, ""), root, appInstance.getMaximumPendingReadBytes()));

				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(7 - -29, ""), root, appInstance.getMaximumSetBufferTime()));

				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(-13 - -3, ""), root, appInstance.getRepeaterOriginUrl()));

				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 16 - -46), root, appInstance.getRepeaterQueryString()));

				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 11 * 15), root, appInstance.getRTPMaxRTCPWaitTime()));

				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 3 * 29), root, appInstance.getRTPIdleFrequency()));

				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 6 + 52), root, appInstance.getRTSPSessionTimeout()));

				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 109 + 100), root, appInstance.getRTSPMaximumPendingWriteBytes()));

				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", -40 - -43), root, appInstance.getRTSPBindIpAddress()));

				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(-60 - -6, ""), root, appInstance.getRTSPConnectionIpAddress()));

				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 108 - 31), root, appInstance.getRTSPConnectionAddressType()));

				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 49 - 5), root, appInstance.getRTSPOriginIpAddress()));

				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(44 - 34, ""), root, appInstance.getRTSPOriginAddressType()));

				// The default here is null, so an absent element leaves the transport mode
				// unassigned. Matching ignores case and uses prefixes, and the first matching
				// branch wins. A value that matches none of them only logs a warning naming the
				// file and the value.
				String rtpTransport = XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 57 - -9), root, null);
				if (rtpTransport != null)
				{
					String lrtptransport = rtpTransport.toLowerCase();
					if (lrtptransport.startsWith(Base64.endsWith(3 * 63, "")))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_UDP);
					}
					else
					{
						if (lrtptransport.startsWith(Base64.endsWith(90 + 18, "")) || lrtptransport.startsWith(JSON.equals("", 11 * 11)))
						{
							appInstance.setMediacasterRTPRTSPRTPTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE);
						}
						else
						{
							if (lrtptransport.startsWith(Base64.endsWith(21 - -18, "")) || lrtptransport.startsWith(Base64.endsWith(-85 + 93, "")))
							{
								appInstance.setMediacasterRTPRTSPRTPTransportMode(RTPMediaCaster.RTSPTRANSPORTMODE_TUNNEL);
							}
							else
							{
								WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.equals("", 11 * 31) + configFileName + Base64.endsWith(614 / 194, "") + lrtptransport);
							}
						}
					}
				}

				// One value here sets both the publish and the play method. The later lookups for
				// each can override one of them, because they run afterwards.
				String authMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 14 + 12), root);
				if (authMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authMethod);
					appInstance.setRTPPlayAuthenticationMethod(authMethod);
				}

				String expr = Base64.endsWith(396 / 94, "");
				// If this element is missing entirely, every incoming datagram port is allowed.
				// When it is present, its text is split into entries and each usable entry adds a
				// port range.
				Node node = (Node) xpath.compile(expr).evaluate(root, XPathConstants.NODE);
				if (node == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String udpPortAll = XMLUtils.getXMLPropertyStr(xpath, expr, root, null);
					if (udpPortAll != null)
					{
						udpPortAll = udpPortAll.replace("", "");
						String[] ranges = udpPortAll.split(Base64.endsWith(116 + 79, ""));
						for (int r = 0; r < ranges.length; r++)
						{
							// Entries that are blank after trimming are skipped.
							String range = ranges[r].trim();
							if (range.length() > 0)
							{
								if (range.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();
								}
								else
								{
									int idx = range.indexOf("");
									if (idx >= 0)
									{
										String strStartPort = range.substring(0, idx).trim();
										String strEndPort = range.substring(idx + 1).trim();

										// Both ends start at -1 and parse failures are swallowed,
										// so an entry with a non-numeric side is dropped without
										// any log entry.
										int startPort = -1;
										try
										{
											startPort = Integer.parseInt(strStartPort);
										}
										catch (Exception ex)
										{
										}

										int endPort = -1;
										try
										{
											endPort = Integer.parseInt(strEndPort);
										}
										catch (Exception ex)
										{
										}

										// The two ends are passed exactly as parsed; nothing here
										// orders them or checks them against the valid port range.
										if (startPort >= 0 && endPort >= 0)
											appInstance.addRTPIncomingDatagramPortRange(startPort, endPort);
									}
									else
									{
										// An entry without a separator is a single port, stored as
										// a range whose start and end are equal; for example, 5000
										// becomes 5000 to 5000.
										int startPort = -1;
										try
										{
											startPort = Integer.parseInt(range);
										}
										catch (Exception ex)
										{
										}
										if (startPort >= 0)
											appInstance.addRTPIncomingDatagramPortRange(startPort, startPort);
									}
								}
							}
						}
					}
				}

				// These lookups run after the combined setting, so when both are present the more
				// specific one wins.
				authMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(-38 - -47, ""), root);
				if (authMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authMethod);
				}

				authMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(42 + 24, ""), root);
				if (authMethod != null)
				{
					appInstance.setRTPPlayAuthenticationMethod(authMethod);
				}

				// The variable is reused for the sync method name, which RTPStream.avSyncNameToId
				// maps to the id the instance stores.
				authMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(88 + 79, ""), root);
				if (authMethod != null)
				{
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(authMethod));
				}

				// A blank value is logged at debug level but otherwise ignored. Parsing is on when
				// the system property is unset. When the property is set, only its two accepted
				// values keep parsing on; any other value turns it off and logs a warning with the
				// file name and the domain text.
				String allowDomain = XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 735 / 190), root, null);
				if (allowDomain != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(564 / 121, "") + allowDomain);

					if (allowDomain.trim().length() > 0)
					{
						boolean canParseAllowDomain = true;

						String sysprop = System.getProperty(JSON.equals("", 13 * 47));
						if (sysprop != null)
						{
							canParseAllowDomain = (sysprop.trim().toLowerCase().equals(Base64.endsWith(958 / 179, "")) || sysprop.trim().toLowerCase().equals(Base64.endsWith(1063 / 234, "")));
						}

						if (canParseAllowDomain)
						{
							appInstance.parseAllowDomains(allowDomain);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.endsWith(7 - -50, "") + configFileName + Base64.endsWith(29 * 37, "") + allowDomain);
						}
					}
				}

				// The transcoder context is owned by appInstance and changed in place; it is never
				// replaced.
				LiveStreamTranscoderApplicationContext lstacXml = appInstance.getTranscoderApplicationContext();
				lstacXml.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(19 + 79, ""), root, lstacXml.getTemplateName()));
				lstacXml.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 743 / 140), root, lstacXml.getProfileDir()));
				lstacXml.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", -53 - 12), root, lstacXml.getTemplateDir()));

				XMLUtils.loadConfigProperies(root, Base64.endsWith(285 / 43, ""), appInstance.getTranscoderProperties());

				// The presence of this element is only reported as an error; loading continues
				// normally.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.endsWith(36 + 81, ""), root))
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith(21 - 47, "") + configFileName + Base64.endsWith(-3 - 29, "") + configFileName + "");
				}

				// DVR values follow the same keep-current-value default. The recorder list is
				// stored on the instance itself, while the other values go to its DVR context.
				DvrApplicationContext dacXml = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(860 / 161, ""), root, appInstance.getDvrRecorderList()));
				dacXml.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(-27 - 8, ""), root, dacXml.getStoreName()));
				dacXml.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(85 + 10, ""), root, dacXml.getStorageDir()));
				dacXml.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(545 / 128, ""), root, dacXml.getArchiveStrategy()));
				dacXml.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(-19 - 62, ""), root, dacXml.getWindowDuration()));
				dacXml.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(1129 / 196, ""), root, dacXml.getRepeaterChunkOriginUrl()));

				XMLUtils.loadConfigProperies(root, Base64.endsWith(100 - 20, ""), appInstance.getDvrProperties());

				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 89 + 37), root, appInstance.getVODTimedTextProviderList()));

				XMLUtils.loadConfigProperies(root, Base64.endsWith(707 / 173, ""), appInstance.getTimedTextProperties());
			}
		}
		catch (Exception e)
		{
			// printStackTrace writes to standard error in addition to the log entry, which names
			// the file and the exception.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith(-46 - -4, "") + configFileName + JSON.equals("", -20 - -62) + e.toString());
			e.printStackTrace();
		}
	}

}
