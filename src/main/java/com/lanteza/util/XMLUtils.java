package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads values and property lists from the XML configuration files
 */
public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/**
	 * Text of the node, trimmed; null for no node
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	/**
	 * First element below the node with the given tag name (in document order, as Element.getElementsByTagName)
	 */
	public static Node getNodeByTagName(Node parent, String tagName)
	{
		if (!(parent instanceof Element))
			return null;
		NodeList nodes = ((Element)parent).getElementsByTagName(tagName);
		return nodes.getLength() > 0 ? nodes.item(0) : null;
	}

	public static String getNodeValueByTagName(Node parent, String tagName)
	{
		return getNodeValue(getNodeByTagName(parent, tagName));
	}

	private static Node evaluateNode(XPath xpath, String expr, Element root)
	{
		try
		{
			return (Node)xpath.evaluate(expr, root, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.evaluateNode[" + expr + "]: " + e.toString());
		}
		return null;
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expr, Element root)
	{
		return evaluateNode(xpath, expr, root) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Element root)
	{
		return getXMLPropertyStr(xpath, expr, root, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Element root, String defaultValue)
	{
		Node node = evaluateNode(xpath, expr, root);
		return node == null ? defaultValue : getNodeValue(node);
	}

	public static int getXMLPropertyInt(XPath xpath, String expr, Element root, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expr, root, null);
		try
		{
			if (value != null && value.length() > 0)
				return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).warn("XMLUtils.getXMLPropertyInt[" + expr + "]: not a number: " + value);
		}
		return defaultValue;
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expr, Element root, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expr, root, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		return Boolean.parseBoolean(value);
	}

	/**
	 * Loads the Property elements (Name, Value, Type) that the expression selects into the properties
	 */
	public static void loadConfigProperies(Element root, String expr, WMSProperties properties)
	{
		try
		{
			NodeList nodes = (NodeList)newXPathFactory().newXPath().evaluate(expr, root, XPathConstants.NODESET);
			if (nodes != null)
				loadConfigProperies(nodes, properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies[" + expr + "]: " + e.toString());
		}
	}

	/**
	 * Loads Property elements into the properties; Type (Boolean, Integer, Long, Double, else String) sets the value's class
	 */
	public static void loadConfigProperies(NodeList nodes, WMSProperties properties)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			String name = getNodeValueByTagName(node, "Name");
			String value = getNodeValueByTagName(node, "Value");
			String type = getNodeValueByTagName(node, "Type");
			if (name == null || value == null)
				continue;
			try
			{
				if ("Boolean".equalsIgnoreCase(type))
					properties.put(name, Boolean.valueOf(value));
				else if ("Integer".equalsIgnoreCase(type))
					properties.put(name, Integer.valueOf(value));
				else if ("Long".equalsIgnoreCase(type))
					properties.put(name, Long.valueOf(value));
				else if ("Double".equalsIgnoreCase(type))
					properties.put(name, Double.valueOf(value));
				else
					properties.put(name, value);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(XMLUtils.class).warn("XMLUtils.loadConfigProperies: property " + name + ": not a " + type + ": " + value);
			}
		}
	}
}
