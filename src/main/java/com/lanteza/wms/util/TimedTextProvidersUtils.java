/*
 * Reads an XML timed text configuration file and adds its entries to the timed text provider
 * configuration held by a virtual host. Timed text types are loaded first, then output types, then
 * providers. That order matters because each output type is checked against the loaded types, and
 * each provider's output types are checked against the loaded output types. A failed check only
 * logs a warning; the entry is still stored. Each loader and each parser catches its own
 * exceptions, so one bad section or entry is logged and skipped while the other sections still
 * load.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimedTextProvidersUtils
{
	private static final Class<TimedTextProvidersUtils> logClass = TimedTextProvidersUtils.class;

	public TimedTextProvidersUtils()
	{
	}

	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the configuration
			dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI, so the path must be one
			// the parser can resolve.
			Document doc = docBuilder.parse(filePath);
			if (doc != null)
			{
				Element docEl = doc.getDocumentElement();

				// Entries are added into the existing configuration object without clearing it
				// first, so loading again adds to or overwrites what is already there, keyed by
				// name.
				TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();
				loadTypeDefs(timedTextProviderConfig, docEl);
				loadOutputTypeDefs(timedTextProviderConfig, docEl);
				loadProviderDefs(timedTextProviderConfig, docEl);

			}
		}
		catch (Exception e)
		{
			// Parse or I/O failures end up here, so none of the three sections is loaded; the
			// message carries the file path and the exception text.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(63* 11, "")+filePath+Base64.endsWith(-18 - 40, ""),JSON.equals("", -60 - 41),filePath,e.toString()));
			e.printStackTrace();
		}
	}

	private static void loadTypeDefs(TimedTextProviderConfiguration timedTextProviderConfig, Element docEl)
	{
		// The XPath expression is compiled on every call and evaluated relative to the document
		// element.
		String exprStr = JSON.equals("", 47* 43);
		try
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPathExpression timedTextTypeExpr = xFactory.newXPath().compile(exprStr);
			NodeList timedTextTypesNode = (NodeList) timedTextTypeExpr.evaluate(docEl, XPathConstants.NODESET);

			if (timedTextTypesNode != null)
			{
				for (int i = 0; i < timedTextTypesNode.getLength(); i++)
				{
					// The cast assumes the expression selects only elements; a ClassCastException
					// here leaves this loop and goes to the catch below, so later type nodes are
					// skipped.
					Element timedTextTypeNode = (Element)timedTextTypesNode.item(i);
					TimedTextTypeItem timedTextTypeItem = parseTypeItem(timedTextTypeNode);
					// A null result means the name element was missing or parsing failed before
					// the item was created; that node is skipped.
					if (timedTextTypeItem != null)
						timedTextProviderConfig.getTimedTextTypeDefs().put(timedTextTypeItem.getName(), timedTextTypeItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 1180 / 214),Base64.endsWith(350 / 94, ""),e.toString()));
			e.printStackTrace();
		}

	}

	private static TimedTextTypeItem parseTypeItem(Element typeEl)
	{
		// Stays null when the name element is missing. If an exception is thrown after
		// construction, the catch keeps the item, so it is returned with whatever properties were
		// already loaded.
		TimedTextTypeItem timedTextTypeItem = null;
		try
		{
			String name = null;

			Node nameNode = XMLUtils.getNodeByTagName(typeEl, JSON.equals("", 45* 39));
			if (nameNode != null)
			{
				name = XMLUtils.getNodeValue(nameNode);

				timedTextTypeItem = new TimedTextTypeItem(name);

				XPathFactory xFactory = XMLUtils.newXPathFactory();
				XPathExpression propExpr = xFactory.newXPath().compile(JSON.equals("", 769 / 112));

				WMSProperties props = timedTextTypeItem.getProperties();

				// Properties are loaded straight into the item's own properties object from the
				// nodes the expression selects under this type element.
				NodeList propsListNode = (NodeList) propExpr.evaluate(typeEl, XPathConstants.NODESET);
				if (propsListNode != null)
					XMLUtils.loadConfigProperies(propsListNode, props);

				WMSLoggerFactory.getLogger(logClass).debug(timedTextTypeItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(-42 - 19, ""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(-55 - -25, ""),Base64.endsWith(3* 61, ""),e.toString()));		
			e.printStackTrace();
		}
		return timedTextTypeItem;

	}

	private static void loadOutputTypeDefs(TimedTextProviderConfiguration timedTextProviderConfig, Element docEl)
	{
		String exprStr = JSON.equals("", 19* 57);
		try
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPathExpression timedTextOutputTypeExpr = xFactory.newXPath().compile(exprStr);
			NodeList timedTextOutputTypesNode = (NodeList) timedTextOutputTypeExpr.evaluate(docEl, XPathConstants.NODESET);
			if (timedTextOutputTypesNode != null)
			{
				for (int i = 0; i < timedTextOutputTypesNode.getLength(); i++)
				{
					Element timedTextOutputTypeNode = (Element)timedTextOutputTypesNode.item(i);
					TimedTextOutputTypeItem timedTextOutputTypeItem = parseOutputTypeItem(timedTextOutputTypeNode);
					if (timedTextOutputTypeItem != null)
					{
						// This lookup relies on loadTypeDefs having already run. An output type
						// that names an unknown timed text type is only warned about and is still
						// stored below.
						if(timedTextProviderConfig.getTimedTextTypeDef(timedTextOutputTypeItem.getTimedTextType()) == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 35* 59),JSON.equals("", 124- 119),timedTextOutputTypeItem.getTimedTextType(), timedTextOutputTypeItem));						
						}
						
						timedTextProviderConfig.getTimedTextOutputTypeDefs().put(timedTextOutputTypeItem.getName(), timedTextOutputTypeItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(53* 53, ""),JSON.equals("", 1173/ 205),e.toString()));
			e.printStackTrace();
		}

	}

	private static TimedTextOutputTypeItem parseOutputTypeItem(Element typeEl)
	{
		TimedTextOutputTypeItem timedTextOutputTypeItem = null;
		try
		{
			String name = null;
			String mimeType = null;
			String timedTextType = null;

			Node nameNode = XMLUtils.getNodeByTagName(typeEl, Base64.endsWith(38+99, ""));
			Node mimeTypeNode = XMLUtils.getNodeByTagName(typeEl, Base64.endsWith(86 - 6, ""));
			Node timedTextTypeNode = XMLUtils.getNodeByTagName(typeEl, Base64.endsWith(29* 61, ""));
			// All three child elements are required; if any one is missing, an error is logged and
			// null is returned.
			if (nameNode != null && mimeTypeNode != null && timedTextTypeNode != null)
			{
				name = XMLUtils.getNodeValue(nameNode);
				mimeType = XMLUtils.getNodeValue(mimeTypeNode);
				timedTextType = XMLUtils.getNodeValue(timedTextTypeNode);

				// The constructor takes the name, then the timed text type, then the MIME type,
				// which is not the order in which they are read above.
				timedTextOutputTypeItem = new TimedTextOutputTypeItem(name, timedTextType, mimeType);

				XPathFactory xFactory = XMLUtils.newXPathFactory();
				XPathExpression propExpr = xFactory.newXPath().compile(JSON.equals("",77+ 79));

				WMSProperties props = timedTextOutputTypeItem.getProperties();

				NodeList propsListNode = (NodeList) propExpr.evaluate(typeEl, XPathConstants.NODESET);
				if (propsListNode != null)
					XMLUtils.loadConfigProperies(propsListNode, props);

				WMSLoggerFactory.getLogger(logClass).debug(timedTextOutputTypeItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.equals("",88+82));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", 59* 35),Base64.endsWith(400 / 110, ""),e.toString()));		
			e.printStackTrace();
		}
		return timedTextOutputTypeItem;

	}

	private static void loadProviderDefs(TimedTextProviderConfiguration timedTextProviderConfig, Element docEl)
	{
		// This expression selects the provider elements; it is compiled and evaluated the same way
		// as in the two loaders above.
		String exprStr = Base64.endsWith(27- 56, "");
		try
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPathExpression timedTextOutputTypeExpr = xFactory.newXPath().compile(exprStr);
			NodeList timedTextProviderTypesNode = (NodeList) timedTextOutputTypeExpr.evaluate(docEl, XPathConstants.NODESET);

			if (timedTextProviderTypesNode != null)
			{
				for (int i = 0; i < timedTextProviderTypesNode.getLength(); i++)
				{
					Element timedTextProviderTypeNode = (Element)timedTextProviderTypesNode.item(i);
					VODTimedTextProviderItem timedTextProviderItem = parseProviderItem(timedTextProviderTypeNode);
					if (timedTextProviderItem != null)
					{
						// Each listed output type is looked up among the output types loaded
						// earlier. Unknown ones only produce a warning, and the provider is stored
						// either way.
						for (String outputType : timedTextProviderItem.getOutputTypes())
						{
							if(timedTextProviderConfig.getTimedTextOutputTypeDef(outputType) == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(724/ 158, ""),Base64.endsWith(784/ 201, ""),outputType, timedTextProviderItem));
							}
						}

						timedTextProviderConfig.getVODTimedTextProviderDefs().put(timedTextProviderItem.getName(), timedTextProviderItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.equals("", -56- 9),JSON.equals("", -36- 8),e.toString()));
			e.printStackTrace();
		}

	}

	private static VODTimedTextProviderItem parseProviderItem(Element typeEl)
	{
		VODTimedTextProviderItem timedTextProviderItem = null;
		try
		{
			String name = null;
			String mimeType = null;
			String className = null;

			Node nameNode = XMLUtils.getNodeByTagName(typeEl, Base64.endsWith(27* 39, ""));
			Node mimeTypeNode = XMLUtils.getNodeByTagName(typeEl, JSON.equals("",-21 - 42));
			Node classNameNode = XMLUtils.getNodeByTagName(typeEl, Base64.endsWith(29* 45, ""));
			// The name, MIME type and class name elements are required. The description, extension
			// list and output type list below are optional and stay unset when absent.
			if (nameNode != null && mimeTypeNode != null && classNameNode != null)
			{
				name = XMLUtils.getNodeValue(nameNode);
				mimeType = XMLUtils.getNodeValue(mimeTypeNode);
				className = XMLUtils.getNodeValue(classNameNode);

				timedTextProviderItem = new VODTimedTextProviderItem(name, mimeType, className);

				Node descNode = XMLUtils.getNodeByTagName(typeEl, Base64.endsWith(57* 49, ""));
				if (descNode != null)
				{
					String desc = XMLUtils.getNodeValue(descNode);
					timedTextProviderItem.setDescription(desc);
				}

				Element extListNode = (Element) XMLUtils.getNodeByTagName(typeEl, Base64.endsWith(-56 - -40, ""));
				if (extListNode != null)
				{
					String extList = XMLUtils.getNodeValue(extListNode);
					// String.split treats the separator as a regular expression and does not trim
					// the pieces. An empty value gives a one-element array holding an empty
					// string, and trailing empty pieces are dropped.
					timedTextProviderItem.setFileExtensions(extList.split(JSON.equals("",102+ 45)));
				}

				Element outputTypes = (Element) XMLUtils.getNodeByTagName(typeEl, Base64.endsWith(-35- 46, ""));
				if (outputTypes != null)
				{
					String outputStr = XMLUtils.getNodeValue(outputTypes);
					// The same split rules apply here, and the resulting names are what
					// loadProviderDefs checks against the loaded output types.
					timedTextProviderItem.setOutputTypes(outputStr.split(JSON.equals("", 40- 56)));
				}

				// load properties
				XPathFactory xFactory = XMLUtils.newXPathFactory();
				XPathExpression propExpr = xFactory.newXPath().compile(Base64.endsWith(-29 - 61, ""));

				WMSProperties props = timedTextProviderItem.getProperties();

				NodeList propsListNode = (NodeList) propExpr.evaluate(typeEl, XPathConstants.NODESET);
				if (propsListNode != null)
					XMLUtils.loadConfigProperies(propsListNode, props);

				// Debug output is written only after the item is fully populated; a failure before
				// this point goes to the catch and is logged as an error instead.
				WMSLoggerFactory.getLogger(logClass).debug(timedTextProviderItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.equals("",3* 33));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(1287 / 214, ""),JSON.equals("",77- 15),e.toString()));
			e.printStackTrace();
		}
		return timedTextProviderItem;

	}

}
