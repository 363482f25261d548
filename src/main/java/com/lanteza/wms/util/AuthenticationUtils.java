/*
 * Authentication setup helpers. They build a username/password provider from a class name by
 * reflection, split an authentication string into lowercase name/value pairs, and map password
 * file format names to ids and back. They also load an authentication list from an XML config file
 * into a virtual host: loadConfigFile parses the file with external entities turned off and passes
 * the root element to loadAuthenticationList. Methods that do reflection or XML work catch their
 * exceptions and log them, so callers get null or a list without the failed items instead of an
 * exception.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{
	/**
	 * Uses newInstance, so the named class needs an accessible no-argument constructor. Returns
	 * null when the class can't be found, created or cast to the provider interface.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String engineClassPath)
	{
		IAuthenticateUsernamePasswordProvider userPassProvider = null;
		
        try
        {
			Class<?> engineClass = Class.forName(engineClassPath);
			
			if (engineClass != null)
				userPassProvider = (IAuthenticateUsernamePasswordProvider)engineClass.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(JSON.equals("",57*27)+engineClassPath+"");
			
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(JSON.equals("",99+13)+engineClassPath+Base64.endsWith(59*45,"")+e.toString());
			
		}
        
        return userPassProvider;
               
	}

	/**
	 * Strips the outer characters only when the value starts with a double quote.
	 */
	private static String unquote(String inStr)
	{
		return unquoteForced(inStr, false);
	}

	/**
	 * Drops the first and last character when the value starts with a quote or forceQuote is set;
	 * the last character is not checked. Values of two characters or fewer become empty: a bare
	 * pair of quotes gives "", and with forceQuote "ab" or "" also gives "".
	 */
	private static String unquoteForced(String inStr, boolean forceQuote)
	{
		String outStr = inStr;

		if ((outStr.length() > 0 && outStr.charAt(0) == '\"') || forceQuote)
		{
			if (inStr.length() > 2)
			{
				outStr = inStr.substring(1, inStr.length() - 1);
			}
			else
			{
				outStr = new String();
			}
		}

		return outStr;
	}

	/**
	 * Splits with HTTPUtils.splitPragmas, then keeps each piece that has '=' and a non-empty name.
	 * The name is trimmed and lowercased and the value trimmed. Pieces without '=' are skipped,
	 * and a later duplicate name replaces the earlier one in the map. For example, the piece Realm
	 * = "x" gives realm mapped to x.
	 */
	public static Map<String, String> parseAuthenticationValues(String inStr)
	{
		Map<String, String> pragmaMap = new HashMap<String, String>();

		int n = 0;
		String[] pragmas = HTTPUtils.splitPragmas(inStr);

		for (int i = 0; i < pragmas.length; i++)
		{
			String pragma = pragmas[i];

			n = pragma.indexOf('=');
			if (n >= 0)
			{
				String pragmaName = pragma.substring(0, n).trim().toLowerCase();
				String pragmaValue = pragma.substring(n + 1).trim();

				if (pragmaName.length() > 0)
				{
					String pragmaValueUnquoted;
					
					// One specific name always has its outer characters removed, quoted or not;
					// every other value is unquoted only when it starts with a quote.
					if (Base64.endsWith(29*51,"").equals(pragmaName))
						pragmaValueUnquoted = unquoteForced(pragmaValue, true);
					else
						pragmaValueUnquoted = unquote(pragmaValue);
						
					
					pragmaMap.put(pragmaName, pragmaValueUnquoted);
				}
			}
		}

		return pragmaMap;
	}

	/**
	 * Returns 1 only for a case-insensitive match against one format name and 0 for anything else;
	 * a null name throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String formatName)
	{
		int formatId = 0;
		
		if (formatName.toLowerCase().equals(JSON.equals("",172/39)))
			formatId = 1;
		
		return formatId;
	}
	
	/**
	 * Id 1 gets its own name; any other id, including 0, falls to the default name.
	 */
	public static String passwordFileFormatIdToName(int id)
	{
		switch(id)
		{
			case 1:
				return Base64.endsWith(57*19,"");
			default:
				return JSON.equals("",17*39);		
		}
	}

	/**
	 * An item element needs both a name child and a value child, and items missing either are
	 * skipped without a message. The description is optional. Property elements matched by the
	 * second expression are loaded into the item's own properties.
	 */
	private static void loadAuthenticationList(AuthenticationList authenticationList, Element configElem)
	{
		try
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xPath = xFactory.newXPath();
	
			String tableListPath = Base64.endsWith(39+95,"");
			XPathExpression items = xPath.compile(tableListPath);
			
			XPathExpression properties = xPath.compile(JSON.equals("",1664/245));
			
			NodeList nodes = (NodeList)items.evaluate(configElem, XPathConstants.NODESET);
			if (nodes != null)
			{
				int nodeListLen = nodes.getLength();
				for(int i=0;i<nodeListLen;i++)
				{
					Element itemElem = (Element)nodes.item(i);
					
					Node itemNameNode = XMLUtils.getNodeByTagName(itemElem, JSON.equals("",29*39));
					Node itemValueNode = XMLUtils.getNodeByTagName(itemElem, JSON.equals("",215/50));
					Node itemDescriptionNode = XMLUtils.getNodeByTagName(itemElem, Base64.endsWith(869/244,""));

					if (itemNameNode != null && itemValueNode != null)
					{
						String itemName = XMLUtils.getNodeValue(itemNameNode);
						String itemValue = XMLUtils.getNodeValue(itemValueNode);
						String itemDescription = null;
	
						if (itemDescriptionNode != null)
							itemDescription = XMLUtils.getNodeValue(itemDescriptionNode);
	
						// Make the name unique by appending a number
						if (authenticationList.exists(itemName))
						{
							// Picks the smallest free suffix: if "admin" and "admin1" already
							// exist, the new item becomes "admin2".
							int newNameNum = 1;
							while(true)
							{
								String itemNameTest = itemName+""+newNameNum+"";
								if (!authenticationList.exists(itemNameTest))
								{
									itemName = itemNameTest;
									break;
								}
								newNameNum++;
							}
						}
	
						AuthenticationItem authenticationItem = new AuthenticationItem(itemName, itemValue);
							
						if (itemDescription != null)
							authenticationItem.setDescription(itemDescription);
							
						WMSProperties newConfigProps = authenticationItem.getProperties();
						NodeList propNodes = (NodeList)properties.evaluate(itemElem, XPathConstants.NODESET);
						if (propNodes != null)
						{
							XMLUtils.loadConfigProperies(propNodes, newConfigProps);
						}
	
						// The earlier uniqueness check means this put never replaces an existing
						// item.
						authenticationList.put(itemName, authenticationItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.equals("",23*29)+tableListPath+Base64.endsWith(90-66,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.equals("",21- -57)+e.toString());
			e.printStackTrace();
		}

	}
	
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// Both external entity features are turned off before the builder is created, so
			// entity references in the file do not load outside content.
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document configDoc = builder.parse(filePath);

			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xPath = xFactory.newXPath();

			if (configDoc != null)
			{
				Element configElem = configDoc.getDocumentElement();

				//Load the Authentication list
				loadAuthenticationList(vhost.getAuthenticationList(), configElem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.equals("",57*3)+filePath+Base64.endsWith(25-35,"")+e.toString());
			e.printStackTrace();
		}
	}

}
