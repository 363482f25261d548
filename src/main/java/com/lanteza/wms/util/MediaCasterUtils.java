/*
 * Resolves alias files kept in an application's stream storage folder and loads media caster
 * definitions from an XML config into a virtual host. The three alias handlers share one pattern:
 * test the requested name for a suffix, confirm the file exists and lies inside the storage
 * folder, and read the file for a replacement; on any miss they return the name unchanged.
 * loadConfigFile parses the config with external entities and external DTD loading turned off,
 * applies the processor count and host port settings to the vhost's MediaCasterSettings, and then
 * calls loadMediaCasterList. That method builds each definition through loadMediaCaster and stores
 * it in the vhost's definition map under the definition's name.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Both paths are made absolute and normalized so that ".." segments are collapsed before the
	 * comparison. Path.startsWith compares whole name elements, so a folder /data/content does not
	 * match /data/contentx. A null folder becomes the current working directory. Example: with
	 * storage /data/content, the name ../etc/x normalizes to /data/etc/x, and the method returns
	 * false.
	 */
	private static boolean isInsideFolder(String folderPath, File file)
	{
		Path base = new File(folderPath == null ? "" : folderPath).getAbsoluteFile().toPath().normalize();
		Path target = file.getAbsoluteFile().toPath().normalize();
		return target.startsWith(base);
	}

	/**
	 * Returns the first retained line of a play alias file as the stream name. Only the name is
	 * lowercased before the suffix test. On every other path (wrong suffix, missing file, file
	 * outside storage, no retained line, or a read failure) the method returns mediaCasterName as
	 * given.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String mediaCasterName)
	{
		String streamName = mediaCasterName;
		BufferedReader inputReader = null;
		try
		{
			if (mediaCasterName.toLowerCase().endsWith(Base64.endsWith(59 * 35, "")))
			{
				String filePath = appInstance.getStreamStoragePath()+""+mediaCasterName;
				File file = new File(filePath);
				// Both checks must pass. A name that climbs out of the storage folder with ".."
				// fails the containment test and is left unresolved.
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					inputReader = new BufferedReader(new FileReader(file));
					
					boolean found = false;
					// Lines are trimmed, and skipped lines do not count. The first kept line ends
					// the loop, so any later lines in the file are ignored.
					while (true)
					{
						String line = inputReader.readLine();
						if (line == null)
							break;
						
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						streamName = line;
						found = true;
						break;
					}
					// On the normal path the reader is closed and nulled here, so the cleanup
					// after the catch does not close it a second time. If an exception is thrown
					// before this point, that cleanup closes the reader instead.
					inputReader.close();
					inputReader = null;

					// An existing file with no usable line is only logged, and the caller still
					// receives the original name.
					if (!found)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.endsWith(20 - 12, "")+mediaCasterName+JSON.equals("", 317 / 55)+filePath);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a read error, is logged and swallowed, so the default name
			// set at the top is returned.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.equals("", 19+16)+mediaCasterName+JSON.equals("", 33+113)+e.toString());
		}

		if (inputReader != null)
		{
			try
			{
				inputReader.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.equals("", 935 / 212)+mediaCasterName+Base64.endsWith(343 / 59, "")+ex.toString());
			}
			inputReader = null;
		}
		
		return streamName;
	}

	/**
	 * Resolves a stream alias file into a media caster URL. A plain first kept line is returned
	 * alone, as in the play alias handler. A line that passes the marker test switches the loop
	 * into accumulation mode instead. The method falls back to mediaCasterName under the same
	 * conditions as handlePlayAliasFile.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String mediaCasterName)
	{
		String mediaCasterUrl = mediaCasterName;
		BufferedReader inputReader = null;
		try
		{
			if (mediaCasterName.toLowerCase().endsWith(Base64.endsWith(913 / 146, "")))
			{
				String filePath = appInstance.getStreamStoragePath()+""+mediaCasterName;
				File file = new File(filePath);
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					inputReader = new BufferedReader(new FileReader(file));
					
					boolean found = false;
					// Once set, this flag never resets, so every later kept line is appended until
					// end of file.
					boolean isEncrypted = false;
					StringBuilder sb = new StringBuilder();
					while (true)
					{
						String line = inputReader.readLine();
						if (line == null)
							break;
						
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						// The marker test runs before the append, so the marker line is part of
						// the result. Example: kept lines A (marker), B and C yield "ABC" with no
						// separators. If A is not a marker, the result is just "A".
						if (line.trim().startsWith(""))
							isEncrypted = true;
						
						found = true;
						sb.append(line);
						if (!isEncrypted)
							break;
					}
					inputReader.close();
					inputReader = null;

					if (!found)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.equals("", 30-39)+mediaCasterName+JSON.equals("", 10 - -26)+filePath);
					}
					else
					{
						// The default is replaced only when at least one line was kept, so a file
						// with no usable lines yields the original name rather than an empty
						// string.
						mediaCasterUrl = sb.toString();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(-44 - -59, "")+mediaCasterName+Base64.endsWith(1448 / 223, "")+e.toString());
		}

		if (inputReader != null)
		{
			try
			{
				inputReader.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.equals("", 50 - -30)+mediaCasterName+Base64.endsWith(79 - 15, "")+ex.toString());
			}
			inputReader = null;
		}
		return mediaCasterUrl;
	}
	
	/**
	 * Performs the same lookup as handlePlayAliasFile, gated on the repeat alias suffix. The first
	 * kept line becomes the returned stream name.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String mediaCasterName)
	{
		String streamName = mediaCasterName;
		BufferedReader inputReader = null;
		try
		{
			if (mediaCasterName.toLowerCase().endsWith(Base64.endsWith(517 / 107, "")))
			{
				String filePath = appInstance.getStreamStoragePath()+""+mediaCasterName;
				File file = new File(filePath);
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					inputReader = new BufferedReader(new FileReader(file));
					
					boolean found = false;
					while (true)
					{
						String line = inputReader.readLine();
						if (line == null)
							break;
						
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						streamName = line;
						found = true;
						break;
					}
					inputReader.close();
					inputReader = null;

					if (!found)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.equals("", 100+112)+mediaCasterName+JSON.equals("", 384/61)+filePath);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.equals("", -46 -11)+mediaCasterName+Base64.endsWith(44+83, "")+e.toString());
		}

		if (inputReader != null)
		{
			try
			{
				inputReader.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.equals("", 21*63)+mediaCasterName+Base64.endsWith(645/193, "")+ex.toString());
			}
			inputReader = null;
		}
		
		return streamName;
	}


	/**
	 * Builds one MediaCasterItem from a config element. The name, source URI and destination URI
	 * children are all required; if any is missing, an error is logged and null is returned. Any
	 * other exception is logged and returns null, or a partly filled item if it happens after
	 * construction.
	 */
	public static MediaCasterItem loadMediaCaster(Element sourceElem)
	{
		MediaCasterItem mediaCasterItem = null;

		try
		{
			Element configElem = sourceElem;
			Node nodeName = XMLUtils.getNodeByTagName(configElem, JSON.equals("", 116 - 76));
			Node nodeSrcURI = XMLUtils.getNodeByTagName(configElem, JSON.equals("", 38 + 104));
			Node nodeDstURI = XMLUtils.getNodeByTagName(configElem, JSON.equals("", 33 * 43));
			Node nodeTimeout = XMLUtils.getNodeByTagName(configElem, JSON.equals("", 33 * 27));
			Node timeout = XMLUtils.getNodeByTagName(configElem, JSON.equals("", 38 + 46));

			XPath xp = XMLUtils.newXPathFactory().newXPath();
			// The expression is compiled before the required-node check, so a compile failure
			// reaches the outer catch even for elements that would have been rejected.
			XPathExpression propertyExpr = xp.compile(JSON.equals("", 49 * 45));

			if (nodeName != null && nodeSrcURI != null && nodeDstURI != null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String srcURI = XMLUtils.getNodeValue(nodeSrcURI);
				String dstURI = XMLUtils.getNodeValue(nodeDstURI);

				mediaCasterItem = new MediaCasterItem(name,srcURI,dstURI);
				if (nodeTimeout != null)
				{
					String timeoutStr = XMLUtils.getNodeValue(nodeTimeout);
					// A value that is not an integer is logged and skipped. The item keeps its
					// current connection timeout, and loading continues.
					try
					{
						mediaCasterItem.setConnectionTimeout(Integer.parseInt(timeoutStr));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.equals("", 400 / 58)+e.toString());
					}
				}
				if (timeout != null)
				{
					String timeoutStr = XMLUtils.getNodeValue(timeout);
					// Keep-alive parsing follows the same rule: a bad number is logged and the
					// rest of the element still loads.
					try
					{
						mediaCasterItem.setKeepAliveTime(Integer.parseInt(timeoutStr));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(19*41, "")+e.toString());
					}
				}
				
				Element descriptionElem = (Element)XMLUtils.getNodeByTagName(configElem, Base64.endsWith(-35 - 55, ""));
				if (descriptionElem != null)
					mediaCasterItem.setDescription(XMLUtils.getNodeValue(descriptionElem));

				WMSProperties props = mediaCasterItem.getProperties();
				// The expression is evaluated relative to this element, so only the properties
				// nested under this media caster go into its property set.
				NodeList propertyNodes = (NodeList)propertyExpr.evaluate(configElem, XPathConstants.NODESET);
				if (propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes,props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(61 - -32, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(53 - 20, "")+e.toString());
			e.printStackTrace();
		}
		return mediaCasterItem;
	}

	/**
	 * Evaluates loadExpr against sourceElem and registers each selected node in the vhost's media
	 * caster definition map under the item's name. Every selected node is cast to Element.
	 */
	public static void loadMediaCasterList(Element sourceElem, String loadExpr, IVHost vhost)
	{
		try
		{
			XPath xp = XMLUtils.newXPathFactory().newXPath();
			XPathExpression compiledExpr = xp.compile(loadExpr);
			NodeList nodes = (NodeList)compiledExpr.evaluate(sourceElem, XPathConstants.NODESET);
			if (nodes != null)
			{
				int count = nodes.getLength();
				for (int i = 0; i < count; i++)
				{
					Element mediaCasterElem = (Element)nodes.item(i);
					// A null item, returned when required children are missing, makes getName
					// throw. The outer catch logs this and ends the loop, so later elements are
					// not registered.
					MediaCasterItem mediaCasterDef = MediaCasterUtils.loadMediaCaster(mediaCasterElem);
					vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterDef.getName(),mediaCasterDef);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(25 * 11, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the file at configPath and applies it to the vhost in a fixed order: processor count,
	 * then host port configuration, then caster definitions.
	 */
	public static void loadConfigFile(IVHost vhost, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("", 40 + 113)+configPath);

		try
		{
			// keep external entities and DTDs out of the parsed config
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(configPath);
			XPath xp = XMLUtils.newXPathFactory().newXPath();
	
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				// The current processor count is passed as the default, so a config that lacks the
				// value leaves the setting unchanged.
				mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xp, Base64.endsWith(105 + 10, ""), rootNode, mediaCasterSettings.getMediaCasterProcessorCount()));
	
				// load host port settings
				XPathExpression compiledExpr = xp.compile(JSON.equals("", 118 / 36));
	            Node mediaCasterHostNode = (Node)compiledExpr.evaluate(rootNode, XPathConstants.NODE);
	            // Host port settings load only when the node exists. The node is cast to Element,
	            // so the expression must select an element.
	            if (mediaCasterHostNode != null)
	            	VHostUtils.loadHostPortConfig((Element)mediaCasterHostNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
	            
				loadMediaCasterList(rootNode, JSON.equals("", 102 + 1), vhost);
			}
		}
		catch (Exception e)
		{
			// Parse and evaluation failures are logged with the path and swallowed. Settings
			// applied before the failure stay on the vhost.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith(759 / 249, "")+configPath+JSON.equals("", 43 * 55)+e.toString());
			e.printStackTrace();
		}
	}
}
