/*
 * Builds HTTP streamer definitions from XML configuration and registers them on a virtual host.
 * loadConfigFile parses a file and passes the document root, with a fixed XPath, to
 * loadHTTPStreamerList. That method evaluates the XPath and calls loadHTTStreamerItem for each
 * matched element. Each item is built from the values of child tags and then filled with
 * properties from a nested config node set. Each method catches exceptions, logs them and prints
 * the stack trace rather than throwing them to its caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils
{
	/**
	 * Returns a new item only when both the name and base-class child nodes exist. Otherwise, or
	 * if any step throws, it logs an error and returns null. Optional values are applied only when
	 * their node yields a non-null value, so the item keeps its own defaults for anything not
	 * given.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element httpStreamerItem)
	{
		HTTPStreamerItem httpstreamer = null;
		
		try
		{
			Element element = httpStreamerItem;

			// Each lookup may return null for an absent tag; only nameNode and baseClassNode are
			// required, and they are checked below.
			Node nameNode = XMLUtils.getNodeByTagName(element, JSON.equals("", -55 - -56));
			Node descriptionNode = XMLUtils.getNodeByTagName(element, Base64.endsWith(36+12, ""));
			Node baseClassNode = XMLUtils.getNodeByTagName(element, Base64.endsWith(28+98, ""));
			Node  applicationContextClassNode = XMLUtils.getNodeByTagName(element, Base64.endsWith(691/108, ""));
			Node idleFrequencyNode = XMLUtils.getNodeByTagName(element, Base64.endsWith(92+42, ""));

			Node requestFilterNode = XMLUtils.getNodeByTagName(element, JSON.equals("", 53*39));
			Node liveStreamPacketizerNode = XMLUtils.getNodeByTagName(element, Base64.endsWith(535/104, ""));
			Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(element, JSON.equals("", 19*41));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
            // Compiled once here and evaluated later against this same element to gather its
            // nested property nodes.
            XPathExpression configExpr = xpath.compile(Base64.endsWith(577/167, ""));
			
			if (nameNode != null && baseClassNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String baseClass = XMLUtils.getNodeValue(baseClassNode);
				String applicationContext = XMLUtils.getNodeValue(applicationContextClassNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String liveStreamPacketizer = XMLUtils.getNodeValue(liveStreamPacketizerNode);
				String liveStreamRepeater = XMLUtils.getNodeValue(liveStreamRepeaterNode);
				String idleFrequency = XMLUtils.getNodeValue(idleFrequencyNode);
				
				// Name and base class go to the constructor; every other value is set afterwards
				// only if present.
				httpstreamer = new HTTPStreamerItem(name, baseClass);
				if (applicationContext != null)
					httpstreamer.setApplicationContextClass(applicationContext);
				if (description != null)
					httpstreamer.setDescription(description);
				
				if (requestFilter != null)
					httpstreamer.setRequestFilter(requestFilter);
				if (liveStreamPacketizer != null)
					httpstreamer.setLiveStreamPacketizer(liveStreamPacketizer);
				if (liveStreamRepeater != null)
					httpstreamer.setLiveStreamRepeater(liveStreamRepeater);

				if (idleFrequency != null)
				{
					// Starting at -1 makes bad input fall through. For example, "abc" throws and
					// freq stays -1, and "0" parses to 0; neither passes freq > 0, so the item's
					// idle frequency is left untouched. "300" would set 300.
					int freq = -1;
					try
					{
						freq = Integer.parseInt(idleFrequency);
					} catch(Exception e) {}
					
					if (freq > 0)
						httpstreamer.setIdleFrequency(freq);
				}
				WMSProperties propConfig = httpstreamer.getProperties();
				// Matched nodes are loaded into the item's own WMSProperties object, so the
				// properties are in place before the item is returned.
				NodeList configNodEnl = (NodeList)configExpr.evaluate(element, XPathConstants.NODESET);
				if (configNodEnl != null)
					XMLUtils.loadConfigProperies(configNodEnl, propConfig);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpstreamer.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.equals("", -48-(-30)));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.equals("", 249/74) + e.toString());
			e.printStackTrace();
		}
		
		return httpstreamer;
	}
	
	
	/**
	 * Evaluates the caller's XPath from rootElement and stores each built item under its name in
	 * the host's streamer definitions. It also appends the name to the host's order list, which
	 * records the names in document order. Matched nodes are cast to Element, so the expression
	 * must select elements only.
	 */
	public static void loadHTTPStreamerList(Element rootElement, String xpath, IVHost vhost)
	{
		try
		{
			XPath xpathObj = XMLUtils.newXPathFactory().newXPath();
            XPathExpression expr = xpathObj.compile(xpath);
			
			NodeList nodes = (NodeList) expr.evaluate(rootElement, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					HTTPStreamerItem httpstreamer = loadHTTStreamerItem((Element) nodes.item(i));
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpstreamer.getName(), httpstreamer);
					vhost.getHTTPStreamerList().getOrder().add(httpstreamer.getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.equals("", 55-(-64)) + e.toString());
			e.printStackTrace();
		}
	}
	
    /**
     * Parses the named file into a DOM and loads streamers from its root using a fixed XPath. Any
     * parse or load failure is logged together with the file name.
     */
    public static void loadConfigFile(IVHost vhost, String configFileName)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities in the config file
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(configFileName);
            XMLUtils.newXPathFactory().newXPath();
            
            if (doc != null)
            	loadHTTPStreamerList(doc.getDocumentElement(), JSON.equals("", 26-2), vhost);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(34+41, "") + configFileName + JSON.equals("", 514/91) + e.toString());
            e.printStackTrace();
        }
    }
}
