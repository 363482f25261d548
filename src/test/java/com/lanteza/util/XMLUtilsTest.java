package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.WMSProperties;

/**
 * Configuration values and property lists as the config loaders read them (ApplicationUtils, MediaReaderUtils)
 */
public class XMLUtilsTest
{
	private static final String CONFIG = "<Root><Application>"
			+ "<Client><IdleFrequency> 250 </IdleFrequency><Bad>abc</Bad><AutoAccept>true</AutoAccept><Empty> </Empty></Client>"
			+ "<MediaReader><Name>flv</Name><Properties>"
			+ "<Property><Name>flag</Name><Value>true</Value><Type>Boolean</Type></Property>"
			+ "<Property><Name>count</Name><Value> 42 </Value><Type>Integer</Type></Property>"
			+ "<Property><Name>broken</Name><Value>x</Value><Type>Integer</Type></Property>"
			+ "<Property><Name>size</Name><Value>5000000000</Value><Type>Long</Type></Property>"
			+ "<Property><Name>ratio</Name><Value>0.25</Value><Type>Double</Type></Property>"
			+ "<Property><Name>noValue</Name></Property>"
			+ "<Property><Name>text</Name><Value>hello</Value></Property>"
			+ "</Properties></MediaReader></Application></Root>";

	private static Element root() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	public void loadsTypedProperties() throws Exception
	{
		Element root = root();
		WMSProperties properties = new WMSProperties();
		XMLUtils.loadConfigProperies(root, "/Root/Application/MediaReader/Properties/Property", properties);
		assertEquals(Boolean.TRUE, properties.get("flag"));
		assertEquals(Integer.valueOf(42), properties.get("count"));
		assertEquals(Long.valueOf(5000000000L), properties.get("size"));
		assertEquals(Double.valueOf(0.25), properties.get("ratio"));
		assertEquals("hello", properties.get("text"));
		assertFalse(properties.containsKey("broken"));
		assertFalse(properties.containsKey("noValue"));
		assertEquals(5, properties.size());

		// as MediaReaderUtils: the reader's element, its name, then its property nodes
		Element mediaReader = (Element)XMLUtils.getNodeByTagName(root, "MediaReader");
		assertEquals("flv", XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(mediaReader, "Name")));
		NodeList nodes = (NodeList)XMLUtils.newXPathFactory().newXPath().evaluate("Properties/Property", mediaReader, XPathConstants.NODESET);
		WMSProperties readerProperties = new WMSProperties();
		XMLUtils.loadConfigProperies(nodes, readerProperties);
		assertEquals(properties, readerProperties);
	}

	@Test
	public void valuesFallBackToTheirDefaults() throws Exception
	{
		Element root = root();
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		assertEquals(250, XMLUtils.getXMLPropertyInt(xpath, "/Root/Application/Client/IdleFrequency", root, -1));
		assertEquals(-1, XMLUtils.getXMLPropertyInt(xpath, "/Root/Application/Client/Bad", root, -1));
		assertEquals(-1, XMLUtils.getXMLPropertyInt(xpath, "/Root/Application/Client/Missing", root, -1));
		assertEquals(-1, XMLUtils.getXMLPropertyInt(xpath, "/Root/Application/Client/Empty", root, -1));
		assertTrue(XMLUtils.getXMLPropertyBool(xpath, "/Root/Application/Client/AutoAccept", root, false));
		assertTrue(XMLUtils.getXMLPropertyBool(xpath, "/Root/Application/Client/Empty", root, true));
		assertEquals("abc", XMLUtils.getXMLPropertyStr(xpath, "/Root/Application/Client/Bad", root, "d"));
		assertEquals("d", XMLUtils.getXMLPropertyStr(xpath, "/Root/Application/Client/Missing", root, "d"));
		assertTrue(XMLUtils.getXMLPropertyExists(xpath, "/Root/Application/Client", root));
		assertFalse(XMLUtils.getXMLPropertyExists(xpath, "/Root/Application/Missing", root));
		// an expression that does not compile (as a hidden name gives) leaves the default
		assertEquals(7, XMLUtils.getXMLPropertyInt(xpath, "", root, 7));
		WMSProperties properties = new WMSProperties();
		XMLUtils.loadConfigProperies(root, "", properties);
		assertTrue(properties.isEmpty());
	}
}
