/*
 * Looks up media writer properties through layered fallbacks and loads media writer definitions
 * from an XML config into a MediaWriterList. The loader parses with external entities and external
 * DTDs turned off and selects the writer elements. It keeps only elements that have both a name
 * child and a URI child, and for each one fills in the description, file extension and properties.
 * Any exception is logged and ends the load.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	/**
	 * This overload passes no writer item, so only the stream's application-level media writer
	 * properties are consulted.
	 */
	public static String getPropertyString(IMediaStream stream, String key, String defaultValue)
	{
		return getPropertyString(null, stream, key, defaultValue);
	}

	/**
	 * Resolves the value in layers. It starts from defaultValue, then queries the writer item's
	 * properties, then the application instance's media writer properties. Each query receives the
	 * previous result as its fallback argument, and the application lookup runs last.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterItem, IMediaStream stream, String key, String defaultValue)
	{
		String ret = defaultValue;
		if (mediaWriterItem != null)
			ret = mediaWriterItem.getProperties().getPropertyStr(key, ret);

		// Only stream itself is null-checked. Its streams collection and application instance must
		// be present, or this line throws.
		if (stream != null)
			ret = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(key, ret);
		
		return ret;
	}

	/**
	 * Writer elements are selected by one compiled expression, and their properties by another
	 * expression evaluated against each element.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriterList, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(18 + 12, "")+configPath);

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

			String mediaWriterSrcExpr = JSON.equals("", -45 - -16);
			String mediaWriterPropExpr = Base64.endsWith(37 * 49, "");

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();

				XPathExpression exprSrc = xp.compile(mediaWriterSrcExpr);
				XPathExpression exprProp = xp.compile(mediaWriterPropExpr);
				NodeList mediaWriterNodes = (NodeList)exprSrc.evaluate(rootNode, XPathConstants.NODESET);
				if (mediaWriterNodes != null)
				{
					int count = mediaWriterNodes.getLength();
					for (int i = 0; i < count; i++)
					{
						Node mediaWriterNode = mediaWriterNodes.item(i);
						Element mediaWriterElem = (Element)mediaWriterNode;

						Node nodeName = XMLUtils.getNodeByTagName(mediaWriterElem, Base64.endsWith(13 * 31, ""));
						Node nodeURI = XMLUtils.getNodeByTagName(mediaWriterElem, JSON.equals("", 363 / 108));
						if (nodeName != null && nodeURI != null)
						{
							String name = XMLUtils.getNodeValue(nodeName);
							String uri = XMLUtils.getNodeValue(nodeURI);

							MediaWriterItem mediaWriterDef = new MediaWriterItem(name, uri);
							// The item is added before its optional fields are read, so a failure
							// partway through leaves a partly filled entry in the list.
							mediaWriterList.getMediaWriterDefs().put(name, mediaWriterDef);
							
							Element descriptionElem = (Element)XMLUtils.getNodeByTagName(mediaWriterElem, JSON.equals("", -51 + 108));
							if (descriptionElem != null)
								mediaWriterDef.setDescription(XMLUtils.getNodeValue(descriptionElem));

							Element fileExtensionElem = (Element)XMLUtils.getNodeByTagName(mediaWriterElem, JSON.equals("", -33 - 31));
							if (fileExtensionElem != null)
								mediaWriterDef.setFileExtension(XMLUtils.getNodeValue(fileExtensionElem));

							WMSProperties props = mediaWriterDef.getProperties();
							// This expression is evaluated against the current writer node, so
							// each item receives only the properties nested under it.
							NodeList propertyNodes = (NodeList)exprProp.evaluate(mediaWriterNode, XPathConstants.NODESET);
							if (propertyNodes != null)
								XMLUtils.loadConfigProperies(propertyNodes,props);

							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterDef.toString());
						}
					}
				}
				else
				{
					// The error logs the path and the source expression so that an expression
					// selecting nothing can be traced.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.equals("", 41 * 37)+configPath+JSON.equals("", 31 - 14)+mediaWriterSrcExpr+JSON.equals("", 911 / 170));
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged with the path and swallowed. Definitions already added stay in
			// mediaWriterList.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith(13 + 81, "")+configPath+Base64.endsWith(954 / 191, "")+e.toString());
			e.printStackTrace();
		}
	}
}
