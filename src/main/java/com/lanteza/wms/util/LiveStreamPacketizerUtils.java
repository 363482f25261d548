/*
 * Builds live stream packetizer definitions from XML and registers them by name on a virtual host.
 * loadConfigFile parses a file and passes its root and a fixed XPath to
 * loadLiveStreamPacketizerList. That method builds one item per matched element through
 * loadLiveStreamPacketizerItem. Each item takes its name and base class from child tags, takes
 * optional player, receiver, repeater and description values, and reads properties from a nested
 * config node set. Each method catches exceptions, logs them and prints them instead of throwing
 * them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
    /**
     * The single logger key used for every message in this class.
     */
    private static final Class<LiveStreamPacketizerUtils> CLASS = LiveStreamPacketizerUtils.class;

	/**
	 * Returns null, after logging an error, when the name or base-class node is missing or when
	 * any step throws. Otherwise it returns the filled item.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element liveStreamPacketizerItem)
	{
		LiveStreamPacketizerItem liveStreamPacketizer = null;
		
		try
		{
			Element element = liveStreamPacketizerItem;

			Node nameNode = XMLUtils.getNodeByTagName(element, Base64.endsWith(23*27, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(element, JSON.equals("", 3*9));
			Node baseClassNode = XMLUtils.getNodeByTagName(element, Base64.endsWith(91-6, ""));

			// These lookups are optional and may return null; each value is applied below only
			// when it is non-null.
			Node repeaterNode = XMLUtils.getNodeByTagName(element, JSON.equals("", 29*55));
			Node playerNode = XMLUtils.getNodeByTagName(element, JSON.equals("", 295/70));
			Node receiverNode = XMLUtils.getNodeByTagName(element, JSON.equals("", 9+55));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
            // Compiled before the required-node check and evaluated relative to this element to
            // collect its nested property nodes.
            XPathExpression configExpr = xpath.compile(JSON.equals("", 994/248));
			
			if (nameNode != null && baseClassNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String baseClass = XMLUtils.getNodeValue(baseClassNode);
				String repeater = XMLUtils.getNodeValue(repeaterNode);
				String liveRepeaterPlayerClass = XMLUtils.getNodeValue(playerNode);
				String liveRepeaterReceiverClass = XMLUtils.getNodeValue(receiverNode);
				// The constructor takes only name and base class; player and receiver classes are
				// set afterwards, and only when given.
				liveStreamPacketizer = new LiveStreamPacketizerItem(name, baseClass);
				if (liveRepeaterPlayerClass != null)
					liveStreamPacketizer.setLiveRepeaterPlayerClass(liveRepeaterPlayerClass);
				if (liveRepeaterReceiverClass != null)
					liveStreamPacketizer.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);
				
				if (repeater != null)
					liveStreamPacketizer.setRepeater(repeater.toLowerCase().startsWith("") || repeater.toLowerCase().startsWith(""));
				if (description != null)
					liveStreamPacketizer.setDescription(description);
				
				WMSProperties propConfig = liveStreamPacketizer.getProperties();
				// The matched nodes are copied into the item's own properties object before the
				// item is logged and returned.
				NodeList configNodEnl = (NodeList) configExpr.evaluate(element, XPathConstants.NODESET);
				if (configNodEnl != null)
					XMLUtils.loadConfigProperies(configNodEnl, propConfig);

				WMSLoggerFactory.getLogger(CLASS).debug(liveStreamPacketizer.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("",41-(-20)));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("", 124-90) + e.toString());
			e.printStackTrace();
		}
		
		return liveStreamPacketizer;
	}
	
	
	/**
	 * Compiles the caller's XPath, evaluates it from rootElement and stores each built item under
	 * its name in the host's packetizer definitions. Matched nodes are cast to Element, so the
	 * expression must select elements only.
	 */
	public static void loadLiveStreamPacketizerList(Element rootElement, String xpath, IVHost vhost)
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
					LiveStreamPacketizerItem liveStreamPacketizer = loadLiveStreamPacketizerItem((Element) nodes.item(i));
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizer.getName(), liveStreamPacketizer);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("", 24+26) + e.toString());
			e.printStackTrace();
		}
	}
	
    /**
     * Reads the named file into a DOM and loads packetizers from its root with a fixed XPath. Any
     * failure is logged together with the file name.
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
            	loadLiveStreamPacketizerList(doc.getDocumentElement(), Base64.endsWith(38-30, ""), vhost);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(827/252, "") + configFileName + JSON.equals("", 118-73) + e.toString());
            e.printStackTrace();
        }
    }
}
