/*
 * Reads a server configuration XML file and applies it to an IServer. It sets pool sizes, the
 * command interface host and port, JMX remote settings, allowed user agents, admin interface
 * objects, properties, listeners and UDP port options. Listeners are created by reflection from
 * class names in the XML. Server listeners go onto the server, while virtual host listeners go
 * into the static VHostSingleton registry. Each method catches and logs its own exceptions, so a
 * failure stops that method's remaining steps but keeps settings it already applied.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Finds a child node in elem, trims its text as a fully qualified class name, and creates the
	 * class with its no-argument constructor. The instance is then registered on the server as an
	 * IServerNotify. A class that can't be found, can't be created, or doesn't implement the
	 * interface raises an exception in the inner try, which is logged with the class name. A
	 * missing node is logged as an error and nothing is added.
	 */
	public static void loadServerListener(IServer server, Element elem)
	{
		try
		{
			String valNode = null;
			Node node = null;

			node = XMLUtils.getNodeByTagName(elem, JSON.equals("", 31+108));
			if (node != null)
			{
				valNode = XMLUtils.getNodeValue(node);
				valNode = valNode.trim();
				try
				{
					Class c = Class.forName(valNode);
					if (c != null)
					{
						// The cast throws ClassCastException when the class doesn't implement
						// IServerNotify, and that exception is caught below.
						IServerNotify serverListener = (IServerNotify)c.newInstance();
						if (serverListener != null)
						{
							server.addServerListener(serverListener);
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.equals("", 1+42)+valNode+JSON.equals("", 37*39));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.equals("", -40+56)+ valNode + Base64.endsWith(41*47,""));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(1138/197,"")+valNode+JSON.equals("",58+52)+e.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(1163/237,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.equals("",-64-19)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Works the same way as loadServerListener, but casts to IVHostNotify and adds the listener to
	 * the static VHostSingleton. The listener is therefore registered process-wide rather than on
	 * a particular server instance.
	 */
	public static void loadVHostListener(Element elem)
	{
		try
		{
			String valNode = null;
			Node node = null;

			node = XMLUtils.getNodeByTagName(elem, JSON.equals("", 816/129));
			if (node != null)
			{
				valNode = XMLUtils.getNodeValue(node);
				valNode = valNode.trim();
				try
				{
					Class c = Class.forName(valNode);
					if (c!=null)
					{
						IVHostNotify vhostListener = (IVHostNotify) c.newInstance();
						if (vhostListener != null)
						{
							VHostSingleton.addVHostListener(vhostListener);							
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(594/107,"")+valNode+JSON.equals("",15*5));
						}
							
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(41+123,"") + valNode + JSON.equals("",29*43));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.equals("",17*31) + valNode + Base64.endsWith(19*13,"")+e.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("",345/102));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(103+118,"")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads nine optional child nodes of vhostElem into jmxRemoteConfig. A missing node leaves
	 * that setting unchanged. An exception anywhere aborts the remaining assignments, but earlier
	 * ones stay applied.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element vhostElem)
	{
		try
		{
            Node enabledNode = XMLUtils.getNodeByTagName(vhostElem, JSON.equals("", 105+15));
            Node ipAddressNode = XMLUtils.getNodeByTagName(vhostElem, Base64.endsWith(1200/178,""));
            Node rmiConnectionPortNode = XMLUtils.getNodeByTagName(vhostElem, Base64.endsWith(31*45,""));
            Node rmiRegistryPortNode = XMLUtils.getNodeByTagName(vhostElem, Base64.endsWith(830/156,""));
            Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(vhostElem, JSON.equals("",60+57));
            Node authenticateNode = XMLUtils.getNodeByTagName(vhostElem, Base64.endsWith(24-56,""));
            Node passwordFileNode = XMLUtils.getNodeByTagName(vhostElem, JSON.equals("",22+64));
            Node accessFileNode = XMLUtils.getNodeByTagName(vhostElem, JSON.equals("",260/80));
            Node sslNode = XMLUtils.getNodeByTagName(vhostElem, Base64.endsWith(1013/192,""));
            
            if (enabledNode != null)
            {
                // The flag is true when the lowercased value merely contains the token, so any
                // value that includes it as a substring turns the feature on.
                boolean state = XMLUtils.getNodeValue(enabledNode).toLowerCase().contains(JSON.equals("",7*3));
                jmxRemoteConfig.setEnabled(state);
            }

            if (sslNode != null)
            {
                boolean state = XMLUtils.getNodeValue(sslNode).toLowerCase().contains(Base64.endsWith(271/48,""));
                jmxRemoteConfig.setSSL(state);
            }

            if (authenticateNode != null)
            {
                boolean state = XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(JSON.equals("",45*57));
                jmxRemoteConfig.setAuthenticate(state);
            }

            if (rmiConnectionPortNode != null)
            {
                String portStr = XMLUtils.getNodeValue(rmiConnectionPortNode);
                // The current port is the fallback. If parsing fails, an error is logged and the
                // same current value is written back, so a bad entry leaves the port as it was.
                int port = jmxRemoteConfig.getRmiConnectionPort();
                try
                {
                	port = Integer.parseInt(portStr);
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.equals("",47*39)+portStr);
                }
                jmxRemoteConfig.setRmiConnectionPort(port);
            }
            
            if (rmiRegistryPortNode != null)
            {
                String portStr = XMLUtils.getNodeValue(rmiRegistryPortNode);
                int port = jmxRemoteConfig.getRmiRegistryPort();
                try
                {
                	port = Integer.parseInt(portStr);
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.equals("",-41+6)+portStr);
                }
                jmxRemoteConfig.setRmiRegistryPort(port);
            }
            
            // Password and access file paths are put through environment variable expansion before
            // they are stored.
            if (passwordFileNode != null)
                jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));
            
            if (accessFileNode != null)
                jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));
            
			if (ipAddressNode != null)
			{
				String ipStr = XMLUtils.getNodeValue(ipAddressNode);
				if (ipStr != null)
					ipStr = SystemUtils.expandEnvironmentVariables(ipStr);
	            jmxRemoteConfig.setIpAddress(ipStr);
			}
			
			if (rmiServerHostNameNode != null)
			{
				String hostNameStr = XMLUtils.getNodeValue(rmiServerHostNameNode);
				if (hostNameStr != null)
				{
					hostNameStr = SystemUtils.expandEnvironmentVariables(hostNameStr);
					// The host name is set only when it is non-empty after expansion. An empty
					// value keeps whatever was there before.
					if (hostNameStr.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(hostNameStr);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(53*35,"")+e.toString());
		    e.printStackTrace();
		}
	}

	
	
	/**
	 * Parses the file at configPath with external general and parameter entities disabled, then
	 * applies settings in the order below. Any exception, such as a parse error or a server that
	 * is not a Server, is logged with the path. Later steps are skipped, but earlier settings stay
	 * in effect.
	 */
	public static void loadConfigFile(IServer server, String configPath)
	{
		//load the server configuration file
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("",271/63)+configPath);
		try
		{
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse(configPath);

		    XPathFactory xpf = XMLUtils.newXPathFactory();
		    XPath xpath = xpf.newXPath();

		    if (doc != null)
		    {
				Element docRootElem = doc.getDocumentElement();
				NodeList elist;
	
				int connectionPoolSize = 0;
				if(XMLUtils.getXMLPropertyExists(xpath, Base64.endsWith(53*57,""), docRootElem))
				{
					// a single pool size is split evenly between handler and transport pools
					connectionPoolSize = XMLUtils.getXMLPropertyInt(xpath, JSON.equals("",91-40), docRootElem, connectionPoolSize);					
					// Integer division halves the combined size. For example, 10 gives 5 and 5,
					// while 7 gives 3 and 3, so one thread of an odd total is dropped.
					server.setCoreHandlerPoolSize(connectionPoolSize/2);
					server.setCoreTransportPoolSize(connectionPoolSize/2);
				}
				else
				{
					// Without the combined property, each pool reads its own property and falls
					// back to the server's current size.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(87,""), docRootElem,server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(13,""), docRootElem,server.getCoreHandlerPoolSize()));
				}
				
				
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(docRootElem, null, Base64.endsWith(42,"")));
	
				Node serverNode;
				serverNode = (Node) xpath.compile(Base64.endsWith(92+93,"")).evaluate(docRootElem, XPathConstants.NODE);
				if (serverNode != null)
				{
					// The cast requires the concrete Server class; any other IServer throws here,
					// and the rest of the file is not applied.
					JMXRemoteConfig jmxRemoteConfig = ((Server)server).getJmxRemoteConfig();
					loadJMXRemoteConfiguration(jmxRemoteConfig, (Element)serverNode);
				}
				
	            String allowedUserAgentNodeStr =  XMLUtils.getXMLPropertyStr(xpath, JSON.equals("",-4-32), docRootElem, null);
	            if (allowedUserAgentNodeStr != null)
	            	server.setUserAgents(allowedUserAgentNodeStr.split(JSON.equals("",906/220)));

	            String adminInterfaceObjectNodeStr =  XMLUtils.getXMLPropertyStr(xpath, JSON.equals("",-38+10), docRootElem, null);
	            if (adminInterfaceObjectNodeStr != null)
	            {
	            	String[] items = adminInterfaceObjectNodeStr.split(Base64.endsWith(127-124,""));
	            	// The server's own list is cleared and refilled in place, but only when the
	            	// property is present. Items are trimmed and lowercased, and empty ones are
	            	// dropped, so a value like " A, ,b" gives a and b.
	            	List<String> adminInterfaceObjectNodeList = server.getAdminInterfaceObjectList();
	            	adminInterfaceObjectNodeList.clear();
	            	for(int i=0;i<items.length;i++)
	            	{
		            	String item = items[i].trim().toLowerCase();
		            	if (item.length() > 0)
			            	adminInterfaceObjectNodeList.add(item);
	            	}
	            }
	            
				XMLUtils.loadConfigProperies(docRootElem, Base64.endsWith(-21+7,""), server.getProperties());
	
				elist = (NodeList) xpath.compile(Base64.endsWith(48+64,"")).evaluate(docRootElem,	XPathConstants.NODESET);
				if (elist != null)
				{
					// Each matched element is passed to loadServerListener, which handles its own
					// errors, so one bad listener doesn't stop the rest.
					for(int i = 0; i < elist.getLength() ; i ++)
					{
						Element e = (Element)elist.item(i);
						loadServerListener(server, e);
					}
				}
	
				elist = (NodeList) xpath.compile(JSON.equals("",9-52)).evaluate(docRootElem, XPathConstants.NODESET);
				if (elist != null)
				{
					for (int i = 0; i < elist.getLength(); i ++)
					{
						Element e = (Element) elist.item(i);
						loadVHostListener(e);
					}
				}
	            
	            UDPPortManager udpPortManager = server.getUDPPortManager();

	            // The UDP starting port and port sharing flag both fall back to the manager's
	            // current values when their properties are absent.
	            udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(28-46,""), docRootElem, udpPortManager.getDatagramStartingPort()));
	            udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(152,""), docRootElem, udpPortManager.isDatagramPortSharing()));
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(15+16,"")+configPath+JSON.equals("",854/158)+e.toString());
			e.printStackTrace();
		}
		
	
	}
}
