/*
 * Reads an XML list of virtual hosts and creates or refreshes one VHostItem per entry in the
 * list's shared map. Each entry needs a name and a config directory, and an optional connection
 * limit is also read. An existing item with the same name is reused, reset and filled again, and
 * the list is told whether the item was created or updated. A single catch covers the whole file,
 * so any exception stops processing of the entries that follow; entries handled before it keep
 * their new values.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	public VHostListUtils()
	{
	}

	public static void loadConfigFile(VHostList vhostList, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("", 45* 3)+filePath);
		
		try
		{
			// One XPath instance is created up front and used for the vhost expression.
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the configuration
			dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.parse(filePath);
			
			Map<String, VHostItem> vHostMap = vhostList.getVHostMap();
			
			if(doc!=null)
			{
				Element docEl = doc.getDocumentElement();

				XPathExpression vhostExpr = xPath.compile(Base64.endsWith(25* 7, ""));
				NodeList vhostNodes = (NodeList)vhostExpr.evaluate(docEl, XPathConstants.NODESET);

				if(vhostNodes!=null)
				{
					for(int h=0;h<vhostNodes.getLength();h++)
					{
						Element vhostNode = (Element)vhostNodes.item(h);
						
						Node nameNode = XMLUtils.getNodeByTagName(vhostNode, Base64.endsWith(-62 - 27, ""));
						Node configDirNode = XMLUtils.getNodeByTagName(vhostNode, JSON.equals("",81+ 78));
						Node connectionLimitNode = XMLUtils.getNodeByTagName(vhostNode, Base64.endsWith(37 - 15, ""));
						// The connection limit is optional; without a name or config directory the
						// entry is logged as an error and skipped.
						if(nameNode!=null && configDirNode!=null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String configDir = XMLUtils.getNodeValue(configDirNode);
							String connectionLimit = null;
							if(connectionLimitNode!=null)
								connectionLimit = XMLUtils.getNodeValue(connectionLimitNode);
							
							VHostItem vhostItem = null;
							boolean newVHost = false;
							
							// The lookup and insert are done under the map's lock so that one name
							// maps to one item. The item goes into the map before its fields are
							// set below, and that setting happens outside the lock.
							synchronized(vHostMap)
							{
								vhostItem = vHostMap.get(name);
								if (vhostItem == null)
								{
									newVHost = true;
									vhostItem = new VHostItem();
									vHostMap.put(name, vhostItem);
								}
							}
							
							if (vhostItem != null)
							{
								// Resetting first clears values from an earlier load, so an entry
								// without a connection limit keeps whatever reset leaves.
								vhostItem.reset();
								vhostItem.setVisited(true);
								vhostItem.setName(name);
								// Integer.parseInt throws NumberFormatException on a non-numeric
								// limit, and that exception ends the whole loop through the outer
								// catch.
								if(connectionLimit != null)
									vhostItem.setConnectionLimit(Integer.parseInt(connectionLimit));
								// expand the system environment variables
								configDir = SystemUtils.expandEnvironmentVariables(configDir);
								vhostItem.setConfigDir(configDir);

								// newVHost is true only when the name was not already in the map,
								// which decides whether listeners get a create or an update
								// notification.
								if(newVHost)
									vhostList.notifyVHostItemCreate(vhostItem);
								else
									vhostList.notifyVHostItemUpdate(vhostItem);
							}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.equals("", 37* 53)+filePath+JSON.equals("", 5* 49));
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.equals("", 500/155)+filePath+JSON.equals("", 48- 30)+e.toString());
			e.printStackTrace();
		}
	}
}
