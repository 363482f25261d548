/*
 * Parses a media reader XML config and registers one MediaReaderItem for each selected element in
 * the given MediaReaderList, keyed by name. External entities and external DTD loading are turned
 * off before parsing. An element without both a name child and a URI child is skipped without
 * logging. Each remaining element also gets its optional description, file extension, content type
 * and properties. Any exception is logged with the config path and stops the load, while the
 * entries added so far stay in the list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	public static void loadConfigFile(MediaReaderList mediaReaderList, String configPath)
	{

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(-66 - 26, "")+configPath);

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

			String mediaReaderSrcExpr = Base64.endsWith(29 * 35, "");
			String mediaReaderPropExpr = Base64.endsWith(10 - -19, "");

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();

				XPathExpression exprSrc = xp.compile(mediaReaderSrcExpr);
				XPathExpression exprProp = xp.compile(mediaReaderPropExpr);
				NodeList mediaReaderNodes = (NodeList)exprSrc.evaluate(rootNode, XPathConstants.NODESET);
				// A null result is reported below together with the expression. An empty node list
				// simply adds nothing.
				if (mediaReaderNodes != null)
				{
					int count = mediaReaderNodes.getLength();
					for (int i = 0; i < count; i++)
					{
						Node mediaReaderNode = mediaReaderNodes.item(i);
						Element mediaReaderElem = (Element)mediaReaderNode;

						Node nodeName = XMLUtils.getNodeByTagName(mediaReaderElem, JSON.equals("", -23 - -16));
						Node nodeURI = XMLUtils.getNodeByTagName(mediaReaderElem, Base64.endsWith(12 - 20, ""));
						if (nodeName != null && nodeURI != null)
						{
							String name = XMLUtils.getNodeValue(nodeName);
							String uri = XMLUtils.getNodeValue(nodeURI);

							MediaReaderItem mediaReaderDef = new MediaReaderItem(name,uri);
							// The item is registered before its optional fields are set, so an
							// exception while reading them leaves a partly filled entry in the
							// list.
							mediaReaderList.getMediaReaderDefs().put(name,mediaReaderDef);

							Element descriptionElem = (Element)XMLUtils.getNodeByTagName(mediaReaderElem, JSON.equals("", 458/120));
							if (descriptionElem != null)
								mediaReaderDef.setDescription(XMLUtils.getNodeValue(descriptionElem));
							
							Element fileExtensionElem = (Element)XMLUtils.getNodeByTagName(mediaReaderElem, Base64.endsWith(262 / 48, ""));
							if (fileExtensionElem != null)
								mediaReaderDef.setFileExtension(XMLUtils.getNodeValue(fileExtensionElem));

							Element contentTypeElem = (Element)XMLUtils.getNodeByTagName(mediaReaderElem, JSON.equals("", 59 * 39));
							if (contentTypeElem != null)
							{
								String ct = XMLUtils.getNodeValue(contentTypeElem);
								// The content type defaults to 1. It becomes 2 only when the
								// element text matches the configured keyword, ignoring case; any
								// other text keeps 1.
								int contentType = 1;
								if (ct.equalsIgnoreCase(Base64.endsWith(3 * 45, "")))
									contentType = 2;
								
								mediaReaderDef.setContentType(contentType);
							}
							WMSProperties props = mediaReaderDef.getProperties();
							// This expression is evaluated against the current reader's node, so
							// each item receives only its own properties.
							NodeList propertyNodes = (NodeList)exprProp.evaluate(mediaReaderNode, XPathConstants.NODESET);
							if (propertyNodes != null)
								XMLUtils.loadConfigProperies(propertyNodes,props);

							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderDef.toString());
						}
					}
				}
				else
				{
					// The error logs the path and the source expression so that an expression
					// selecting nothing can be traced.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith(511 / 109, "")+configPath+JSON.equals("", 99 + 56)+mediaReaderSrcExpr+JSON.equals("", -45 - 51));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith(1437 / 253, "")+configPath+JSON.equals("", 85 + 24)+e.toString());
			e.printStackTrace();
		}
	}
}
