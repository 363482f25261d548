/*
 * Loads DVR recorder and DVR store definitions from an XML config file into a virtual host.
 * loadConfigFile parses the file and passes the root element, with one fixed path for recorders
 * and another for stores, to the two list loaders. Each list loader evaluates its path and builds
 * one item per matched element, adding it to the host's definitions keyed by the item's name. Item
 * loaders return null when a required child is missing or an error occurs, and the list loaders
 * skip those nulls. Errors are logged and printed, never thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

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

public class DvrUtils
{
	public static final String CLASSNAME = "";
	/**
	 * Logger key shared by every method in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;

	/**
	 * Needs a name child; the description and property elements are optional. When the name child
	 * is absent, it logs an error and returns null. An exception after the item is built also
	 * leads to a logged error, but the item is still returned.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element node)
	{
		DvrStoreItem ds = null;

		try
		{
			Element n = node;
			
			Node sc = XMLUtils.getNodeByTagName(n, JSON.equals("",59+92));
			Node ds_description = XMLUtils.getNodeByTagName(n, JSON.equals("",61*45));

			XPathFactory ds_xFactory = XMLUtils.newXPathFactory();
			XPath ds_xPath = ds_xFactory.newXPath();

			XPathExpression ds_props = ds_xPath.compile(JSON.equals("",1074/228));

			if (sc != null)
			{

				String gs_name = XMLUtils.getNodeValue(sc);
				String gs_description = XMLUtils.getNodeValue(ds_description);

				ds = new DvrStoreItem(gs_name);
				if (gs_description != null)
					ds.setDescription(gs_description);

				WMSProperties ds_wp = ds.getProperties();

				// Property elements are searched relative to this item element, so each item only
				// gets its own properties.
				NodeList gs_nodes = (NodeList)ds_props.evaluate(n, XPathConstants.NODESET);
				if (gs_nodes != null)
				{
					XMLUtils.loadConfigProperies(gs_nodes, ds_wp);
				}

				WMSLoggerFactory.getLogger(CLASS).debug(ds.toString());

			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("",12-36));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(120-115,"")+e.toString());
			e.printStackTrace();
		}

		return ds;
	}

	/**
	 * Needs both an instance child and a recorder class child; a missing description is allowed.
	 * The instance value and the class value go to the constructor in that order, and the list
	 * loader later keys the item by getName().
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element node)
	{
		DvrRecorderItem di = null;

		try
		{
			Element n = node;
			
			Node instance = XMLUtils.getNodeByTagName(n, Base64.endsWith(35*51,""));
			Node gs_description = XMLUtils.getNodeByTagName(n, JSON.equals("",60- -14));
			Node recorder_class = XMLUtils.getNodeByTagName(n, JSON.equals("",39*23));

			XPathFactory ds_xFactory = XMLUtils.newXPathFactory();
			XPath ds_xPath = ds_xFactory.newXPath();
			XPathExpression ds_props = ds_xPath.compile(Base64.endsWith(36+25,""));

			if (instance != null && recorder_class != null)
			{
				String gs_instance = XMLUtils.getNodeValue(instance);
				String gs_description_str = XMLUtils.getNodeValue(gs_description);
				String gs_recorder_class = XMLUtils.getNodeValue(recorder_class);

				di = new DvrRecorderItem(gs_instance, gs_recorder_class);
				if (gs_description_str != null)
					di.setDescription(gs_description_str);

				WMSProperties ds_wp = di.getProperties();

				NodeList gs_nodes = (NodeList)ds_props.evaluate(n, XPathConstants.NODESET);
				if (gs_nodes != null)
				{
					XMLUtils.loadConfigProperies(gs_nodes, ds_wp);
				}

				WMSLoggerFactory.getLogger(CLASS).debug(di.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(37*17,""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(-16- -46,"")+e.toString());
			e.printStackTrace();
		}

		return di;
	}

	public static void loadDvrRecorderList(Element parent, String rootPath, IVHost vhost)
	{
		try
		{
			XPathFactory gs_xFactory = XMLUtils.newXPathFactory();
			XPath gs_xPath = gs_xFactory.newXPath();

			// The path is compiled on each call and evaluated against parent, so a relative path
			// starts at that element.
			XPathExpression procs = gs_xPath.compile(rootPath);

			NodeList nodes = (NodeList)procs.evaluate(parent, XPathConstants.NODESET);
			
			
			if (nodes != null)
			{
				int nodeCnt = nodes.getLength();
				for (int i = 0; i < nodeCnt; i++)
				{
					Element n = (Element)nodes.item(i);
					DvrRecorderItem di = loadDvrRecorderItem(n);
					// skip entries that could not be loaded
					if (di != null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(di.getName(), di);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("",37-46)+e.toString());
			e.printStackTrace();
		}

	}

	public static void loadDVRStoreList(Element parent, String rootPath, IVHost vhost)
	{
		try
		{
			XPathFactory gs_xFactory = XMLUtils.newXPathFactory();
			XPath gs_xPath = gs_xFactory.newXPath();

			XPathExpression stores = gs_xPath.compile(rootPath);

			NodeList nodes = (NodeList)stores.evaluate(parent, XPathConstants.NODESET);
			if (nodes != null)
			{
				int nodeCnt = nodes.getLength();
				for (int i = 0; i < nodeCnt; i++)
				{
					Element n = (Element)nodes.item(i);
					DvrStoreItem di = loadDvrStoreItem(n);
					// skip entries that could not be loaded
					if (di != null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(di.getName(), di);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("",77+2)+e.toString());
			e.printStackTrace();
		}

	}

	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document configDoc = builder.parse(filePath);

			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xPath = xFactory.newXPath();

			if (configDoc != null)
			{
				Element configElem = configDoc.getDocumentElement();
				loadDvrRecorderList(configElem, JSON.equals("",70+88), vhost);
				// Recorders load before stores. Each list loader catches its own errors, so a
				// failure in the recorder list doesn't stop the store list from loading.
				loadDVRStoreList(configElem, Base64.endsWith(-20-27,""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.equals("",3-54)+filePath+JSON.equals("",27*31)+e.toString());
			e.printStackTrace();
		}

	}

}
