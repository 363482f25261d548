/*
 * Builds virtual host runtime objects from XML configuration: host ports with their socket, SSL
 * and HTTP provider settings, RTP datagram settings, HTTP streamer adapters, startup streams and
 * an MP3 tag extraction map. Each file-based entry point parses a document with a builder from
 * newDocumentBuilderFactory and evaluates XPath expressions against the root element. It then
 * hands each matched element to an element-level loader, which fills in an existing target object
 * or creates a new one. loadConfigFile drives most of this in a fixed order, and loadHostPortList
 * calls loadHostPort, which in turn calls loadHostPortSSLConfig, loadHostPortConfig and
 * loadHTTPProvider. Nearly every loader catches and logs its own exceptions, so a failure leaves
 * the target with whatever was applied before it instead of reaching the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostUtils
{
	/**
	 * Every member is static, so an instance carries no state.
	 */
	public VHostUtils()
	{
		
	}
	
	// Parser factory that does not resolve external entities or DTDs
	private static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try
		{
			// The three features share one try block, so if the parser rejects one of them, the
			// features after it are not set while the ones before it stay set.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
			// features not supported by this parser
		}
		// This is set outside the try block, so entity-reference expansion is switched off even
		// when one of the features above was rejected.
		documentBuilderFactory.setExpandEntityReferences(false);
		return documentBuilderFactory;
	}
	
	public static void clearLoggingContext()
	{
		// clear() is only called when the current thread is a VHostWorkerThread; on any other
		// thread the method does nothing.
		Thread t = Thread.currentThread();
		if(t != null && t instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).clear();
	}
	
	/**
	 * Reads one provider element, creates the named class by reflection and attaches the instance
	 * to hostPort; errors are logged and never thrown to the caller.
	 */
	public static void loadHTTPProvider(Element eHTTPProvider, IVHost vhost, HostPort hostPort)
	{
		try
		{
			// One XPath object serves both IHTTPProvider2 lookups further down.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// Without the provider class node the element is skipped silently, with nothing logged
			// and nothing added to the host port.
			Node nProviderClass = XMLUtils.getNodeByTagName(eHTTPProvider, JSON.equals("", 954 / 140));
			if (nProviderClass == null)
				return;
			
			String classPath = XMLUtils.getNodeValue(nProviderClass);
			if (classPath != null)
			{
				// The class name is trimmed so whitespace around the XML text does not reach
				// Class.forName; a blank value also skips the element without a log message.
				classPath = classPath.trim();
				if (classPath.length() > 0)
				{
					// Class.forName throws for an unknown name, and newInstance needs an
					// accessible no-argument constructor. Either failure, like a class that fails
					// the IHTTPProvider cast, goes to the outer catch and leaves the host port
					// unchanged.
					Class<?> providerClass = Class.forName(classPath);
					if (providerClass != null)
					{
						IHTTPProvider httpProvider = (IHTTPProvider)providerClass.newInstance();
						if (httpProvider != null)
						{
							try
							{
								// Properties are read from the provider element under the prefix
								// held in onPrefix and handed over before the provider is
								// registered. A failure here is logged, and the provider is still
								// added, just without these properties.
								String onPrefix = JSON.equals("", 56 - -9);
								WMSProperties properties = new WMSProperties();
								XMLUtils.loadConfigProperies(eHTTPProvider, onPrefix, properties);
								httpProvider.setProperties(properties);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 123 - 80)+e.toString());
								e.printStackTrace();
							}

							// Only IHTTPProvider2 providers get request filters and an
							// authentication method. Each lookup passes the provider's current
							// value as the fallback argument.
							if (httpProvider instanceof IHTTPProvider2)
							{
								((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(55 * 61, ""), eHTTPProvider, ((IHTTPProvider2)httpProvider).getRequestFilters()));
								((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, JSON.equals("", 105 + 10), eHTTPProvider, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
							}
							// The provider is registered on the host port before init() runs, and
							// init() comes after its filters and authentication method are set, so
							// it sees the final configuration.
							hostPort.addHttpProvider(httpProvider);
							if (httpProvider instanceof IHTTPProvider2)
								((IHTTPProvider2)httpProvider).init();
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(40 - 12, "")+classPath+JSON.equals("", 15 + 59));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith(30 - 22, "")+classPath+Base64.endsWith(8 + 106, ""));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 19 * 35)+e.toString());
			e.printStackTrace();
		}		
	}
	
    /**
     * Copies datagram socket options from an element into an existing config, which is changed in
     * place and never replaced.
     */
    public static void loadDatagramConfig(Element eDatagramConfig, RTPUDPDatagramConfig config)
    {
    	try
        {
            // Every setting is looked up on its own and applied only when its node exists, so an
            // absent node leaves that field of config at its current value.
            Node nReuseAddress = XMLUtils.getNodeByTagName(eDatagramConfig, JSON.equals("", 37 * 7));
            Node nMulticastBindToAddress = XMLUtils.getNodeByTagName(eDatagramConfig, Base64.endsWith(47 - -45, ""));
            Node nMulticastInterfaceAddress = XMLUtils.getNodeByTagName(eDatagramConfig, JSON.equals("", 24 + 67));
            Node nReceiveBufferSize = XMLUtils.getNodeByTagName(eDatagramConfig, JSON.equals("", 52 - 6));
            Node nSendBufferSize = XMLUtils.getNodeByTagName(eDatagramConfig, JSON.equals("", 37 * 31));
            Node nTrafficClass = XMLUtils.getNodeByTagName(eDatagramConfig, JSON.equals("", 33 * 41));
            Node nMulticastTimeout = XMLUtils.getNodeByTagName(eDatagramConfig, Base64.endsWith(372 / 100, ""));
            Node nDatagramMaximumPacketSize = XMLUtils.getNodeByTagName(eDatagramConfig, JSON.equals("", -66 - 25));
            
            String sNodeValue;
            
            // Boolean.parseBoolean never throws. It yields true only for the text true in any
            // letter case, and false for anything else including null, so a value such as yes or 1
            // turns the option off.
            if (nReuseAddress != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nReuseAddress); 
            	try
            	{
            		boolean on = Boolean.parseBoolean(sNodeValue);
            		config.setReuseAddress(on); 
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 55 * 3)+sNodeValue+JSON.equals("", 31 + 44)+e.toString());
            	}
            }
            
            if (nMulticastBindToAddress != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nMulticastBindToAddress); 
            	try
            	{
            		boolean on = Boolean.parseBoolean(sNodeValue);
            		config.setMulticastBindToAddress(on); 
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 40 - 25)+sNodeValue+JSON.equals("", 23 - 28)+e.toString());
            	}
            }
            
            if (nMulticastInterfaceAddress != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nMulticastInterfaceAddress); 
            	// Only a non-blank value is applied, and it is stored trimmed; a value made only
            	// of spaces leaves the interface address as it was.
            	if (sNodeValue != null)
            	{
            		sNodeValue = sNodeValue.trim();
            		if (sNodeValue.length() > 0)
            			config.setMulticastInterfaceAddress(sNodeValue);
            	}
            }
            
            if (nReceiveBufferSize != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nReceiveBufferSize);
            	try
            	{
            		// Integer.parseInt throws on null, on blank text and on surrounding spaces, so
            		// values like " 8192" or "8k" fail. The catch logs the raw text and keeps the
            		// old size, and the remaining settings are still read.
            		int newBufferSize = Integer.parseInt(sNodeValue); 
            		config.setReceiveBufferSize(newBufferSize);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", -12 - 21)+sNodeValue+JSON.equals("", 159 / 39)+e.toString());
            	}
            }
            
            if (nSendBufferSize != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nSendBufferSize); 
            	try
            	{
            		int newBufferSize = Integer.parseInt(sNodeValue); 
            		config.setSendBufferSize(newBufferSize);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(47 - 15, "")+sNodeValue+JSON.equals("", 879 / 218)+e.toString());
            	}
            }
            
            if (nTrafficClass != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nTrafficClass);
            	try
            	{
            		// Any value that parses as an int, negative ones included, goes straight to
            		// setTrafficClass.
            		int newTrafficClass = Integer.parseInt(sNodeValue);
            		config.setTrafficClass(newTrafficClass);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(340 / 80, "")+sNodeValue+JSON.equals("", 53 * 41)+e.toString());
            	}
            }
            
            if (nMulticastTimeout != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nMulticastTimeout); 
            	try
            	{
            		int timeout = Integer.parseInt(sNodeValue); 
            		config.setMulticastTimeout(timeout);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 97 + 73)+sNodeValue+JSON.equals("", 34 - -32)+e.toString());
            	}
            }
            
            if (nDatagramMaximumPacketSize != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nDatagramMaximumPacketSize); 
            	try
            	{
            		int maxPacketSize = Integer.parseInt(sNodeValue); 
            		config.setDatagramMaximumPacketSize(maxPacketSize);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 9 * 39)+sNodeValue+Base64.endsWith(35 * 29, "")+e.toString());
            	}
            }
        }
        catch (Exception e)
        {
            // Only failures outside the per-setting try blocks land here, such as reading the
            // interface address; settings applied before the failure stay in config.
            WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", -48 - 12)+e.toString());
            e.printStackTrace();
        }        	
    }
	
	/**
	 * Copies TCP socket options from an element into an existing HostPortConfig, changed in place;
	 * the same loader serves host ports and the vhost's net connection settings.
	 */
	public static void loadHostPortConfig(Element eHostPortConfig, IVHost vhost, HostPortConfig config)
	{
		try
        {
			// All nodes are looked up first, and each present one is then applied in its own try
			// block, so one malformed value is logged and skipped without stopping the rest.
			Node nReuseAddress = XMLUtils.getNodeByTagName(eHostPortConfig, Base64.endsWith(721 / 231, ""));
			Node nReceiveBufferSize = XMLUtils.getNodeByTagName(eHostPortConfig, JSON.equals("", 51 * 21));
			Node nReadBufferSize = XMLUtils.getNodeByTagName(eHostPortConfig, Base64.endsWith(271 / 39, ""));
			Node nSendBufferSize = XMLUtils.getNodeByTagName(eHostPortConfig, Base64.endsWith(35 * 11, ""));
			Node nTrafficClass = XMLUtils.getNodeByTagName(eHostPortConfig, JSON.equals("", 5 * 9));
			Node nKeepAlive = XMLUtils.getNodeByTagName(eHostPortConfig, Base64.endsWith(55 * 63, ""));
			Node nOOBInline = XMLUtils.getNodeByTagName(eHostPortConfig, Base64.endsWith(810 / 252, ""));
			Node nSoLinger = XMLUtils.getNodeByTagName(eHostPortConfig, Base64.endsWith(-59 - 47, ""));
			Node nTcpNoDelay = XMLUtils.getNodeByTagName(eHostPortConfig, Base64.endsWith(113 - 97, ""));
			Node nBacklog = XMLUtils.getNodeByTagName(eHostPortConfig, JSON.equals("", 3 * 25));
			Node nConnectionTimeout = XMLUtils.getNodeByTagName(eHostPortConfig, JSON.equals("", 943 / 229));
						
            String sNodeValue;
            
            // A backlog that does not parse as an int is logged with its raw text, and the
            // acceptor backlog stays as it was.
            if (nBacklog != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nBacklog); 
            	try
            	{
            		int backlog = Integer.parseInt(sNodeValue); 
            		config.setAcceptorBackLog(backlog);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(45 - 7, "")+sNodeValue+Base64.endsWith(20 + 120, "")+e.toString());
            	}
            }
            
            if (nReuseAddress != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nReuseAddress); 
            	try
            	{
            		// As with the datagram flags, only the text true in any case turns the option
            		// on; any other text, or a node with no value, turns it off.
            		boolean on = Boolean.parseBoolean(sNodeValue);
            		config.setReuseAddress(on); 
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(-2 - 21, "")+sNodeValue+Base64.endsWith(45 * 63, "")+e.toString());
            	}
            }
            
            if (nReceiveBufferSize != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nReceiveBufferSize);
            	try
            	{
            		int newBufferSize = Integer.parseInt(sNodeValue); 
            		config.setReceiveBufferSize(newBufferSize);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 106 - 53)+sNodeValue+JSON.equals("", 9 * 55)+e.toString());
            	}
            }
            
            if (nReadBufferSize != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nReadBufferSize);
            	try
            	{
            		int newBufferSize = Integer.parseInt(sNodeValue); 
            		config.setReadBufferSize(newBufferSize);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(113 - 83, "")+sNodeValue+Base64.endsWith(45 * 9, "")+e.toString());
            	}
            }
            
            if (nSendBufferSize != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nSendBufferSize); 
            	try
            	{
            		int newBufferSize = Integer.parseInt(sNodeValue); 
            		config.setSendBufferSize(newBufferSize);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(65 + 37, "")+sNodeValue+JSON.equals("", 75 + 107)+e.toString());
            	}
            }
            
            if (nTrafficClass != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nTrafficClass);
            	try
            	{
            		int newTrafficClass = Integer.parseInt(sNodeValue);
            		config.setTrafficClass(newTrafficClass);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(51 * 19, "")+sNodeValue+JSON.equals("", 182 / 34)+e.toString());
            	}
            }
            
            if (nKeepAlive != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nKeepAlive);
            	try
            	{
            		// Keep-alive, out-of-band inline and TCP no-delay all follow that boolean
            		// rule: True enables them, while on or 1 disables them.
            		boolean keepAlive = Boolean.parseBoolean(sNodeValue);
            		config.setKeepAlive(keepAlive);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(1347 / 232, "")+sNodeValue+Base64.endsWith(13 * 49, "")+e.toString());
            	}
            }
            
            if (nOOBInline != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nOOBInline);
            	try
            	{
            		boolean oobInline = Boolean.parseBoolean(sNodeValue);
            		config.setOobInline(oobInline);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(-46 - -64, "")+sNodeValue+Base64.endsWith(58 + 92, "")+e.toString());
            	}
            }
            
            if (nSoLinger != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nSoLinger);
            	try
            	{
            		// The linger value is passed on exactly as parsed; what a zero or negative
            		// value means is up to setSoLinger.
            		int soLinger = Integer.parseInt(sNodeValue);
            		config.setSoLinger(soLinger);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(61 * 43, "")+sNodeValue+Base64.endsWith(15 * 23, "")+e.toString());
            	}
            }
            
            if (nTcpNoDelay != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nTcpNoDelay);
            	try
            	{
            		boolean tcpNoDelay = Boolean.parseBoolean(sNodeValue);
            		config.setTcpNoDelay(tcpNoDelay);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 11 * 25)+sNodeValue+JSON.equals("", 1177 / 193)+e.toString());
            	}
            }
            
            if (nConnectionTimeout != null)
            {
            	sNodeValue = XMLUtils.getNodeValue(nConnectionTimeout);
            	try
            	{
            		// An unparsable timeout is logged and the previous connection timeout is kept.
            		int connectionTimeout = Integer.parseInt(sNodeValue);
            		config.setConnectionTimeout(connectionTimeout);
            	}
            	catch (Exception e)
            	{
            		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(19 * 57, "")+sNodeValue+Base64.endsWith(38 - 29, "")+e.toString());
            	}
            }
        }
        catch (Exception e)
        {
            // Reached only by failures outside the per-setting blocks; settings already applied
            // stay in config.
            WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 54 + 40)+e.toString());
            e.printStackTrace();
        }        	
	}

	/**
	 * Builds a new SSL settings object from an element, or returns null when the element lacks the
	 * key store path or password.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element eHostPortSSLConfig, IVHost vhost)
	{
		// Staying null lets the caller tell apart an element that holds no usable SSL settings
		// from one that produced a config.
		HostPortSSLConfig sslConfig = null;
		
		try
        {
    		XMLUtils.newXPathFactory().newXPath();

    		Node nKeyStorePath = XMLUtils.getNodeByTagName(eHostPortSSLConfig, JSON.equals("", 1651 / 244));
            Node nKeyStorePass = XMLUtils.getNodeByTagName(eHostPortSSLConfig, JSON.equals("", 47 * 55));
            Node nKeyStoreType = XMLUtils.getNodeByTagName(eHostPortSSLConfig, JSON.equals("", -11 - -16));
         	Node nSSLProtocol = XMLUtils.getNodeByTagName(eHostPortSSLConfig, JSON.equals("", 61 - 23));
        	Node nAlgorithm = XMLUtils.getNodeByTagName(eHostPortSSLConfig, Base64.endsWith(576 / 85, ""));
        	Node nCipherSuites = XMLUtils.getNodeByTagName(eHostPortSSLConfig, JSON.equals("", 115 + 41));
        	Node nProtocols = XMLUtils.getNodeByTagName(eHostPortSSLConfig, Base64.endsWith(-18 - -21, ""));
            
            // Key store path and password are both required; if either is missing, no object is
            // created and the optional nodes are ignored.
            if (nKeyStorePath != null && nKeyStorePass != null)
            {
            	sslConfig = new HostPortSSLConfig();
            	
        		// Values are stored as read, without the environment-variable expansion that
        		// loadHostPort applies to addresses.
        		String newKeyStorePath = XMLUtils.getNodeValue(nKeyStorePath);
        		String newKeyStorePass = XMLUtils.getNodeValue(nKeyStorePass);

        		sslConfig.setKeyStorePath(newKeyStorePath);
        		sslConfig.setKeyStorePass(newKeyStorePass);
        		
        		// Each optional setting is copied only when its node exists, so the
        		// HostPortSSLConfig default stays in place otherwise.
        		if (nKeyStoreType != null)
        			sslConfig.setKeyStoreType(XMLUtils.getNodeValue(nKeyStoreType));

        		if (nSSLProtocol != null)
        			sslConfig.setSSLProtocol(XMLUtils.getNodeValue(nSSLProtocol));

        		if (nAlgorithm != null)
        			sslConfig.setAlgorithm(XMLUtils.getNodeValue(nAlgorithm));
        		
        		if (nCipherSuites != null)
        		{
        			String cipherSuiteList = XMLUtils.getNodeValue(nCipherSuites);
        			// If getNodeValue yields null here, length() throws and the outer catch
        			// returns the object built so far. Otherwise entries are trimmed, blank ones
        			// are dropped, and setCipherSuites is not called at all when none are left.
        			if (cipherSuiteList.length() > 0)
        			{
            			String[] cipherSuiteNames = cipherSuiteList.split("");
            			
            			ArrayList<String> cipherSuites = new ArrayList<String>();
        				for (int i = 0; i < cipherSuiteNames.length; i++)
        				{
        					String cipherSuite = cipherSuiteNames[i].trim();
        					if (cipherSuite.length() > 0)
        						cipherSuites.add(cipherSuite);
        				}

        				if (cipherSuites.size() > 0)
        				{
            				String[] cipherSuitesArray = new String[cipherSuites.size()];
            				cipherSuitesArray = cipherSuites.toArray(cipherSuitesArray);
            				sslConfig.setCipherSuites(cipherSuitesArray);
        				}
        			}
        		}
        		
        		// Protocols follow the same trim-and-drop rule as the cipher suites, so
        		// setProtocols is only called with at least one non-blank name.
        		if (nProtocols != null)
        		{
        			String protocolList = XMLUtils.getNodeValue(nProtocols);
        			if (protocolList.length() > 0)
        			{
            			String[] protocolNames = protocolList.split("");
            			
            			ArrayList<String> protocols = new ArrayList<String>();
        				for (int i = 0; i < protocolNames.length; i++)
        				{
        					String protocol = protocolNames[i].trim();
        					if (protocol.length() > 0)
        						protocols.add(protocol);
        				}

        				if (protocols.size() > 0)
        				{
            				String[] protocolsArray = new String[protocols.size()];
            				protocolsArray = protocols.toArray(protocolsArray);
        					sslConfig.setProtocols(protocolsArray);
        				}
        			}
        		}
            }
        }
        catch (Exception e)
        {
            // sslConfig is assigned before the optional fields are read, so a failure after that
            // point returns a partly filled object instead of null.
            WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 107 + 6)+e.toString());
            e.printStackTrace();
        }
        
        return sslConfig;
	}
	
	/**
	 * Builds one HostPort from an element. A non-negative newPort replaces the port in the XML,
	 * and -1 keeps it.
	 */
	public static HostPort loadHostPort(Element eHostPort, IVHost vhost, int newPort)
	{
		// Null is returned when the required nodes are missing; a failure after construction
		// returns the partly built host port instead.
		HostPort hostPort = null;
		
    	try
        {
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		
            Node nDomainName = XMLUtils.getNodeByTagName(eHostPort, JSON.equals("", 14 - -1));
            Node nIPAddress = XMLUtils.getNodeByTagName(eHostPort, JSON.equals("", 5 * 3));
            Node nPort = XMLUtils.getNodeByTagName(eHostPort, JSON.equals("", -28 - -59));
            Node nSSLFactory = XMLUtils.getNodeByTagName(eHostPort, Base64.endsWith(15 * 3, ""));
            Node nSSLConfig = XMLUtils.getNodeByTagName(eHostPort, JSON.equals("", 725 / 149));
            Node nProcessorCount = XMLUtils.getNodeByTagName(eHostPort, JSON.equals("", 94 - 62));
            Node nAdapterIDs = XMLUtils.getNodeByTagName(eHostPort, Base64.endsWith(406 / 69, ""));
        	
            // The port node is required even when newPort overrides it, so an element without one
            // yields null for every port in a list.
            if ((nDomainName != null || nIPAddress != null) && nPort != null)
            {
                String sDomainName = XMLUtils.getNodeValue(nDomainName);
                String sIPAddress = XMLUtils.getNodeValue(nIPAddress);
                String sPort = XMLUtils.getNodeValue(nPort);
                String sSSLFactory = XMLUtils.getNodeValue(nSSLFactory);
                String sProcessorCount = XMLUtils.getNodeValue(nProcessorCount);
                String sHTTPStreamerAdapters = XMLUtils.getNodeValue(nAdapterIDs);
                
                hostPort = new HostPort();
                // When both address nodes exist, the IP address wins and no domain name is set;
                // either value has environment variables expanded before it is stored.
                if (nIPAddress != null)
                {
                	if (sIPAddress != null)
                		sIPAddress = SystemUtils.expandEnvironmentVariables(sIPAddress);
                    hostPort.setIpAddress(sIPAddress);
                }
                else if (nDomainName != null)
                {
                	if (sDomainName != null)
                		sDomainName = SystemUtils.expandEnvironmentVariables(sDomainName);
                    hostPort.setDomainName(sDomainName);
                }
                
                if (sHTTPStreamerAdapters != null)
                {
                	sHTTPStreamerAdapters = sHTTPStreamerAdapters.replace("", "");
                	sHTTPStreamerAdapters = sHTTPStreamerAdapters.replace("", "");
	                String[] arrAdapterIDs = sHTTPStreamerAdapters.split(JSON.equals("", 448 / 73));
	                for (int i = 0; i < arrAdapterIDs.length; i++)
	                {
	                	// Adapter IDs are trimmed and empty pieces dropped. The IDs are only
	                	// recorded as text here, and loadConfigFile loads the adapters themselves
	                	// afterwards.
	                	String id = arrAdapterIDs[i].trim();
	                	if (id.length() > 0)
	                	{
	                		hostPort.addHTTPStreamerAdapterID(id);
	                	}
	                }
                }
                
                // A non-negative newPort, as loadHostPortList passes for each listed port,
                // overrides the port node. With -1 the node text is parsed, and a non-numeric
                // value throws to the outer catch, returning a host port on which setPort was
                // never called.
                if (newPort >= 0)
                    hostPort.setPort(newPort);
                else
                    hostPort.setPort(Integer.parseInt(sPort));
                // The SSL factory class name is stored as read, with no trimming or expansion.
                hostPort.setSslFactoryClass(sSSLFactory);
                
                if (nSSLConfig != null)
                {
                	// The cast assumes the SSL config node is an element. A null result, meaning
                	// the key store path or password was missing, leaves the host port without SSL
                	// settings.
                	HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)nSSLConfig, vhost);
                	if (sslConfig != null)
                		hostPort.setSSLConfig(sslConfig);
                }
                
                // A blank processor count keeps the default. A non-numeric one throws to the outer
                // catch and skips every later step, the HTTP providers included.
                if (sProcessorCount != null && sProcessorCount.length() > 0)
                	hostPort.setProcessorCount(Integer.parseInt(sProcessorCount));
                
                // Socket options load into the object returned by getConfiguation, which is
                // changed in place; nothing happens if either the nested element or that object is
                // missing.
                Element eHostPortConfig = (Element)XMLUtils.getNodeByTagName(eHostPort, Base64.endsWith(-6 - -5, ""));
                HostPortConfig hostPortConfig = hostPort.getConfiguation();
                if (eHostPortConfig != null && hostPortConfig != null)
                {
                	loadHostPortConfig(eHostPortConfig, vhost, hostPortConfig);
                }
                
	            // HTTP providers come last, so each is registered on a host port whose address,
	            // port, SSL and socket settings are already set. loadHTTPProvider catches its own
	            // errors, so one bad provider does not stop the ones after it.
	            NodeList nlHTTPProviderElemList = (NodeList)xpath.compile(JSON.equals("", 653 / 127)).evaluate(eHostPort,XPathConstants.NODESET);
	            if(nlHTTPProviderElemList != null)
	            {
	                for (int i = 0; i < nlHTTPProviderElemList.getLength(); i++)
	                {
	                	Element eHTTPProvider = (Element)(nlHTTPProviderElemList.item(i));
	                	loadHTTPProvider(eHTTPProvider, vhost, hostPort);
	                }
	            }
            }
            else
            {
            	// Logged only when the port node or both address nodes are missing; the method
            	// then returns null.
            	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 17 * 13));
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(-50 - -56, "")+e.toString());
            e.printStackTrace();
        }
        
        return hostPort;
	}
	
	/**
	 * Finds a single host port element below parentElement by XPath and builds it, taking the port
	 * from the element itself.
	 */
	public static HostPort loadHostPort(Element parentElement, IVHost vhost, String xpathExpr)
	{
		HostPort hostPort = null;
		
		try
		{
            XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xpathFactory.newXPath();

            // XPathConstants.NODE returns the first match in document order, so only one host port
            // is built even when the expression matches several; null is returned when nothing
            // matches.
            Node nHostPort = (Node)xpath.compile(xpathExpr).evaluate(parentElement, XPathConstants.NODE);
            if (nHostPort != null)
            {
            	// Null is passed for the vhost, and -1 makes loadHostPort read the port from the
            	// element's own port node.
            	hostPort = loadHostPort((Element)nHostPort, null, -1);
            }
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(118 + 112, "")+e.toString());
            e.printStackTrace();
        }
	        
        return hostPort;
	}
	
	/**
	 * Adds host ports to vhost for every port listed in each matching element.
	 */
	public static void loadHostPortList(Element vhostConfigNode, String xpathExpr, IVHost vhost)
	{
		try
		{
            XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xpathFactory.newXPath();

            // Each matched element acts as a template loaded once per listed port, so an element
            // listing three ports adds three HostPort objects that differ only in port.
            NodeList nlHostPortElemList = (NodeList)xpath.compile(xpathExpr).evaluate(vhostConfigNode,XPathConstants.NODESET);
            if(nlHostPortElemList != null)
            {
                for (int i = 0; i < nlHostPortElemList.getLength(); i++)
                {
                	Element eHostPort = (Element)(nlHostPortElemList.item(i));
                	// Elements without the port list node add nothing to the vhost.
                	Node nHostPortList = XMLUtils.getNodeByTagName(eHostPort, Base64.endsWith(1086 / 202, ""));
                	if (nHostPortList != null)
                	{
                		String sPortList = XMLUtils.getNodeValue(nHostPortList);
                		String[] arrPortList = sPortList.split("");
                		for (int j = 0; j < arrPortList.length; j++)
                		{
                			String sPort = arrPortList[j].trim();
                			if (sPort.length() > 0)
                			{
                				// port stays -1 when an entry does not parse, so the check below
                				// skips it without any log message; a negative number is skipped
                				// the same way.
                				int port = -1;
                				try
                				{
                					port = Integer.parseInt(sPort);
                				}
                				catch (Exception e)
                				{
                					
                				}
                				if (port >= 0)
                				{
                					// Each call parses the whole element again, SSL config and
                					// HTTP providers included, so every port gets its own provider
                					// instances. The result is added to the vhost's list as
                					// returned.
                					HostPort hostPort = VHostUtils.loadHostPort(eHostPort, null, port);
                					vhost.getHostPortsList().add(hostPort);
                				}
                			}
                		}
                	}                	
                }
            }
		}
        catch (Exception e)
        {
        	// An exception anywhere in the loops ends them, so host ports from later elements are
        	// not added while those added before it stay on the vhost.
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(13 * 29, "")+e.toString());
            e.printStackTrace();
        }
	}
	
    /**
     * Parses the XML file at the given path and reads its boolean flag.
     * 
     * @param configPath			Path to the XML file
     * @return boolean				The flag's value, false if missing or on error
     */
    public static boolean doesApplicationExist(String configPath)
    {
    	// false is kept for every failure, so a missing file, a parse error and an absent flag all
    	// look the same to the caller.
    	boolean retValue = false;
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("", 786 / 165)+configPath);
        
        try
        {
			DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();
	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	        
	        // DocumentBuilder.parse(String) takes a URI, so configPath is resolved as a URI rather
	        // than opened as a plain file name.
	        Document document = documentBuilder.parse(configPath);
	        
	        XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xpathFactory.newXPath();
	
	        if (document != null)
	        {
		        Element documentElement = document.getDocumentElement();
		        retValue = XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(3 + 104, ""), documentElement, false);
	        }
        }
        catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(5 * 31, "")+configPath+Base64.endsWith(4 - 56, "")+e.toString());
            e.printStackTrace();
		}

        return retValue;
    }

    /**
     * 
     * Returns the text values of the folder nodes listed in the XML file.
     * 
     * @param configPath	Path to the XML file
     * @return List			List of folder strings
     */
    public static List getApplicationFolders(String configPath)
    {
    	// The list is returned even on failure. A parse error gives an empty list, while a failure
    	// partway through the loop keeps the folders added so far.
    	List arrListeArrayList = new ArrayList();
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("", 1344 / 234)+configPath);
    	try
        {
			DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();
	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	        
	        Document document = documentBuilder.parse(configPath);
	        
	        XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xpathFactory.newXPath();
	
	        if (document != null)
	        {
		        Element documentElement = document.getDocumentElement();
	            // Folders are added in document order, one entry per matched node, and duplicates
	            // are kept.
	            NodeList folders = (NodeList)xpath.compile(JSON.equals("", 765 / 170)).evaluate(documentElement, XPathConstants.NODESET);
	            if (folders != null)
	            {
	                for(int i = 0; i < folders.getLength(); i++)
	                {
	                	Node nodeFolder = folders.item(i);
	            		String path = XMLUtils.getNodeValue(nodeFolder);
	            		arrListeArrayList.add(path);
	                }
	            }
	        }
        }
        catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(486 / 72, "")+configPath+JSON.equals("", -46 - 13)+e.toString());
            e.printStackTrace();
		}

        return arrListeArrayList;
    }

    /**
     * Builds one streamer adapter from an element by looking up its named definition on the vhost
     * and creating that definition's base class.
     */
    public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element eAdapter, IVHost vhost)
    {
    	// Stays null unless the element has both nodes, the named definition exists and its base
    	// class can be created; each of these failures is logged.
    	IHTTPStreamerAdapter adapter = null;
    	
    	try
        {
            Node nID = XMLUtils.getNodeByTagName(eAdapter, JSON.equals("", 27 * 17));
            Node nDef = XMLUtils.getNodeByTagName(eAdapter, Base64.endsWith(-35 - -3, ""));
        	
            if (nID != null && nDef != null)
            {
            	String id = XMLUtils.getNodeValue(nID);
            	String defName = XMLUtils.getNodeValue(nDef);
            	
            	// The definition is looked up by name on the vhost's HTTP streamer list, so that
            	// list must be filled before adapters are loaded.
            	HTTPStreamerItem httpStreamerDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(defName);
            	if (httpStreamerDef != null)
            	{
            		String baseClass = httpStreamerDef.getBaseClass();
            		try
            		{
	                	// The class comes from the definition's base class, not from the adapter
	                	// element. A load or construction failure, or a class that fails the
	                	// IHTTPStreamerAdapter cast, is logged here and adapter stays null.
	                	Class<?> adapterClass = Class.forName(baseClass);
	                	if (adapterClass != null)
	                	{
	                		adapter = (IHTTPStreamerAdapter)adapterClass.newInstance();
	                	}
	                	else
	                	{
	            			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 56 + 54)+baseClass);
	                	}
            		}
            		catch (Exception e)
            		{
            			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(109 + 99, "")+baseClass+Base64.endsWith(-28 - -5, "")+e.toString());
            		}
            		
                	if (adapter != null)
                	{
                        // Element properties are gathered under the prefix in onPrefix before any
                        // setter runs.
                        String onPrefix = Base64.endsWith(63 + 79, "");
                        WMSProperties adapterProps = new WMSProperties();
                        XMLUtils.loadConfigProperies(eAdapter, onPrefix, adapterProps);
                        
            			adapter.setID(id);
            			adapter.setHTTPStreamerItem(httpStreamerDef);
                		adapter.setVHost(vhost);
                		// setProperties is called twice, first with the definition's properties
                		// and then with the element's own, so the element's values are applied
                		// last.
                		adapter.setProperties(httpStreamerDef.getProperties());
    	            	adapter.setProperties(adapterProps);
                	}
            	}
            	else
            	{
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(63 * 29, "")+defName);
            	}
            }
            else
            {
        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(1415 / 225, ""));
            }
        }
        catch (Exception e)
        {
        	// Failures after the adapter was created land here and return it as it stands,
        	// possibly without some of the setters applied.
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 386 / 92)+e.toString());
            e.printStackTrace();
        }
        
        return adapter;
    }
    
    public static void loadHTTPStreamerAdapters(Element vhostConfigNode, String xpathExpr, IVHost vhost)
    {
		try
		{
            XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xpathFactory.newXPath();
            // Each matched element becomes at most one adapter, stored on the vhost under its ID.
            // loadHTTPStreamerAdapter catches its own errors, so an element that fails is skipped
            // and the rest still load.
            NodeList nlElemList = (NodeList)xpath.compile(xpathExpr).evaluate(vhostConfigNode,XPathConstants.NODESET);
            if(nlElemList != null)
            {
                for(int i = 0; i < nlElemList.getLength(); i++)
                {
                	Element eAdapter = (Element)(nlElemList.item(i));
                	IHTTPStreamerAdapter adapter = loadHTTPStreamerAdapter(eAdapter, vhost);
                	if (adapter != null)
                	{
            			vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
                	}             	
                }
            }
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(49 * 13, "")+e.toString());
    		e.printStackTrace();
        }
    }
        
    /**
     * Builds a startup stream description from an element; nothing here starts a stream.
     */
    public static StartupStream loadStartupStream(Element eStartupStream, IVHost vhost)
    {
    	StartupStream startupStream = null;
    	
    	try
        {
            Node nApplicationName = XMLUtils.getNodeByTagName(eStartupStream, Base64.endsWith(115 - 91, ""));
            Node nMediaCasterType = XMLUtils.getNodeByTagName(eStartupStream, Base64.endsWith(44 + 11, ""));
            Node nStreamName = XMLUtils.getNodeByTagName(eStartupStream, Base64.endsWith(59 - 12, ""));
        	
            // The application name, media caster type and stream name are all required; if any
            // node is missing, the error is logged and null is returned.
            if (nApplicationName != null && nMediaCasterType != null && nStreamName != null)
            {
            	String applicationName = XMLUtils.getNodeValue(nApplicationName);
            	String mediaCasterType = XMLUtils.getNodeValue(nMediaCasterType);
            	// Values are stored as read, without trimming.
            	String streamName = XMLUtils.getNodeValue(nStreamName);
            	
            	startupStream = new StartupStream();
            	startupStream.setApplicationName(applicationName);
            	startupStream.setMediaCasterType(mediaCasterType);
            	startupStream.setStreamName(streamName);
            }
            else
            {
        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 35 - 24));
            }        	
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", -4 - -52)+e.toString());
            e.printStackTrace();
        }
        
        return startupStream;
    }
    
    public static void loadStartupStreams(IVHost vhost, String configPath)
    {
    	// Reads a separate file of startup stream entries and adds each valid one to the vhost.
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("", 87 + 72)+configPath);
    	try
        {
    		DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();
	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	        
	        Document document = documentBuilder.parse(configPath);
	        
	        XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xpathFactory.newXPath();
	
	        if (document != null)
	        {
		        Element documentElement = document.getDocumentElement();
		        
                NodeList startupStreamNodes = (NodeList)xpath.compile(JSON.equals("", -15 - 23)).evaluate(documentElement, XPathConstants.NODESET);
	            if (startupStreamNodes != null)
	            {
	                for(int s = 0; s < startupStreamNodes.getLength(); s++)
	                {
	                	// Streams are added in document order. Entries that fail
	                	// loadStartupStream's checks come back as null and are skipped, so one bad
	                	// entry does not block the others.
	                	Element eStartupStream = (Element)startupStreamNodes.item(s);
	                	StartupStream startupStream = VHostUtils.loadStartupStream(eStartupStream, vhost);
	                	if (startupStream != null)
	                		vhost.addStartupStream(startupStream);
	                }
	            }
	        }	        
        }    		
        catch (Exception e)
		{
        	// A parse or XPath failure is logged with the path; streams already added stay on the
        	// vhost.
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", 53 * 61)+configPath+Base64.endsWith(481 / 106, "")+e.toString());
            e.printStackTrace();			
		}        
    }
    
    /**
     * Applies a vhost configuration file to an existing vhost in a fixed order: properties, host
     * ports, adapters, RTP datagram settings, net connection settings, then pool sizes, timers and
     * UDP processor counts.
     */
    public static void loadConfigFile(IVHost vhost, String configPath)
    {
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.equals("", -39 - -28)+configPath);
    	try
		{    		
    		DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();
	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	        
	        Document document = documentBuilder.parse(configPath);

	        XPathFactory xpathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = xpathFactory.newXPath();
	        
            if (document != null)
            {
            	Element documentElement = document.getDocumentElement();

                // Root-level properties under the prefix in onPrefix are loaded straight into the
                // vhost's own property object.
                String onPrefix = JSON.equals("", 619 / 102);
                XMLUtils.loadConfigProperies(documentElement, onPrefix, vhost.getProperties());
                
            	// Load host ports
        		loadHostPortList(documentElement, Base64.endsWith(577 / 101, ""), vhost);
                // The admin interface host port comes from the first element matching its
                // expression; when there is none, loadHostPort returns null and that null is what
                // gets set.
                vhost.setAdminInterfaceHostPort(loadHostPort(documentElement, vhost, Base64.endsWith(17 + 46, "")));
        		
                // load HTTP Streamer Adapters
           		loadHTTPStreamerAdapters(documentElement, JSON.equals("", 554 / 86), vhost);
                
           		vhost.getRTPContext();
           		
       			// Incoming and outgoing datagram settings are loaded in place into the vhost's
       			// existing config objects, and only when their elements exist.
       			Node nRTPDatagramConfigIncoming = (Node)xpath.compile(Base64.endsWith(43 * 47, "")).evaluate(documentElement, XPathConstants.NODE);
                if (nRTPDatagramConfigIncoming != null)
                {
                	Element eRTPDatagramConfigIncoming = (Element)nRTPDatagramConfigIncoming;
                	loadDatagramConfig(eRTPDatagramConfigIncoming, vhost.getRTPDatagramConfigIncoming());                	
                }

       			Node nRTPDatagramConfigOutgoing = (Node)xpath.compile(JSON.equals("", 28 - -43)).evaluate(documentElement, XPathConstants.NODE);
                if (nRTPDatagramConfigOutgoing != null)
                {
                	Element eRTPDatagramConfigOutgoing = (Element)nRTPDatagramConfigOutgoing;
                	loadDatagramConfig(eRTPDatagramConfigOutgoing, vhost.getRTPDatagramConfigOutgoing());                	
                }               
                
            	// From here on, each setter receives the value read from the file, with the
            	// vhost's current value passed as the fallback argument.
            	int netConnectionProcessorCount = vhost.getNetConnectionProcessorCount();
            	vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 83 + 17), documentElement, netConnectionProcessorCount));
            	int netConnectionIdleFrequency = vhost.getNetConnectionIdleFrequency();
            	vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(43 * 21, ""), documentElement, netConnectionIdleFrequency));

            	// Net connection socket options use the same loader as host ports and write into
            	// the vhost's own HostPortConfig.
            	Node netConnectionHostPortConfig = (Node)xpath.compile(Base64.endsWith(49 * 59, "")).evaluate(documentElement, XPathConstants.NODE);
                if (netConnectionHostPortConfig != null)
                {
                	Element eNetConnectionHostPortConfig = (Element)netConnectionHostPortConfig;
                	loadHostPortConfig(eNetConnectionHostPortConfig, vhost, vhost.getNetConnectionHostPortConfig());                	
                }

                // The three-argument lookup has no fallback, so the class path is only set when a
                // value comes back. The cast throws ClassCastException if vhost is not a VHost,
                // and the outer catch then ends the whole load.
                String byteArrayOutputStreamBaseClassPath = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith(1318 / 199, ""), documentElement);
                if (byteArrayOutputStreamBaseClassPath != null)
                	((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClassPath);
                
                int keepAliveTimeout = vhost.getKeepAliveTimeout();
                keepAliveTimeout = XMLUtils.getXMLPropertyInt(xpath ,JSON.equals("", 10 - -17), documentElement, keepAliveTimeout);
                vhost.setKeepAliveTimeout(keepAliveTimeout);

	            // When the combined pool size is present, it replaces both separate pool size
	            // settings, which are then not read. It is read with 0 as the fallback and halved
	            // by integer division, so 10 gives 5 and 5, while 7 gives 3 and 3.
	            if (XMLUtils.getXMLPropertyExists(xpath, Base64.endsWith(-5 - 48, ""), documentElement))
	        	{
		            int coreWorkerPoolSize = XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 25 + 116), documentElement, 0);
		
		            // split the pool between handler and transport threads
		            vhost.setCoreHandlerPoolSize(coreWorkerPoolSize/2);
		            vhost.setCoreTransportPoolSize(coreWorkerPoolSize/2);
	        	}
	            else
	            {
	            	// Otherwise the transport and handler pools are read separately, each with its
	            	// current size as the fallback.
	            	vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath ,JSON.equals("", 23 - 9), documentElement, vhost.getCoreTransportPoolSize()));
	            	vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath ,JSON.equals("", 743 / 206), documentElement, vhost.getCoreHandlerPoolSize()));
	            }
	            int fileIOPoolSize = vhost.getFileIOPoolSize();
	            vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath ,JSON.equals("", -6 - 34), documentElement, fileIOPoolSize));
	            
	            vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", -43 - 29), documentElement, vhost.getIdleCheckFrequency()));
	            vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 52 + 83), documentElement, vhost.getIdleWorkerCount()));
	            vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(897 / 184, ""), documentElement, vhost.getIdleMinimumWaitTime()));
	            vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(79 + 4, ""), documentElement, vhost.getClientTimeout()));
	            vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(1334 / 211, ""), documentElement, vhost.getClientIdleFrequency()));
	            vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 35 - -52), documentElement, vhost.getRTPIdleFrequency()));
	            vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(51 + 81, ""), documentElement, vhost.getApplicationTimeout()));
	            vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(25 * 3, ""), documentElement, vhost.getPingTimeout()));
	            vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 56 + 88), documentElement, vhost.getValidationFrequency()));
	            vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(53 * 45, ""), documentElement, vhost.getMaximumPendingWriteBytes()));
	            vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 13 + 11), documentElement, vhost.getMaximumPendingReadBytes()));
	            vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(899 / 191, ""), documentElement, vhost.getMaximumSetBufferTime()));
	            // The startup-stream flag only records whether streams should start;
	            // loadStartupStreams is a separate call.
	            vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith(676 / 171, ""), documentElement, vhost.isStartStarupStreams()));
        		            
	            // Processor counts for unicast and multicast traffic are set on the vhost's
	            // existing UDPTransportManager, each with its current count as the fallback.
	            UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
	            udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(34 + 3, ""), documentElement, udpTransportManager.getUnicastIncomingProcessorCount()));
	            udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith(41 * 59, ""), documentElement, udpTransportManager.getUnicastOutgoingProcessorCount()));
	            udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", -25 + 110), documentElement, udpTransportManager.getMulticastIncomingProcessorCount()));
	            udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.equals("", 61 + 50), documentElement, udpTransportManager.getMulticastOutgoingProcessorCount()));
	            
            }
		}        
		catch (Exception e)
		{
        	// Any exception stops the remaining steps. Everything applied before it, such as host
        	// ports already added, stays on the vhost.
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith(9 + 96, "")+configPath+Base64.endsWith(283 / 60, "")+e.toString());
    		e.printStackTrace();
		}
    }
    
	/**
	 * The caller's map is filled in place and is not cleared first, so entries it already holds
	 * are kept.
	 */
	public static void loadMP3TagMap(Map mp3TagExtractMap, String mp3TagExtractFile)
    {
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(1355 / 212, "")+mp3TagExtractFile);   
        try
		{
			DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();
	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	        
	        Document document = documentBuilder.parse(mp3TagExtractFile);
	        
	        XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xpathFactory.newXPath();
	
            // The XPath expression is kept in a variable so the error message below can include
            // it.
            String tagXPath = JSON.equals("", 1092 / 213);
            if (document != null)
            {
                Element documentElement = document.getDocumentElement();
	            NodeList tagList = (NodeList)xpath.compile(tagXPath).evaluate(documentElement, XPathConstants.NODESET);
	            if (tagList != null)
	            {
                    for(int i = 0; i < tagList.getLength(); i++)
                    {
                        Element eTag = (Element)(tagList.item(i));
                        
                        Node nID = XMLUtils.getNodeByTagName(eTag, JSON.equals("", 10 - -17));
                        Node nExtractExpression = XMLUtils.getNodeByTagName(eTag, Base64.endsWith(15 * 43, ""));
                        
                        // Tag elements missing either the ID or the extraction expression are
                        // skipped without a log message.
                        if (nID != null && nExtractExpression != null)
                        {
                        	String id = XMLUtils.getNodeValue(nID);
                        	String extractExpression = XMLUtils.getNodeValue(nExtractExpression);
                        	
                        	// Each tag becomes a two-entry map that holds its ID and extraction
                        	// expression under fixed keys.
                        	Map tagrequiredTagsMapfo = new HashMap();
                        	
                        	tagrequiredTagsMapfo.put(Base64.endsWith(229 / 39, ""), id);
                        	tagrequiredTagsMapfo.put(Base64.endsWith(35 - -36, ""), extractExpression);
                        	
                    		// The map is keyed by extraction expression and the first entry wins.
                    		// If two tags share an expression, only the first tag's entry is
                    		// stored, and entries already in the caller's map are never replaced.
                    		if (!mp3TagExtractMap.containsKey(extractExpression))
                        	{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.endsWith(14 - 42, "")+id+""+extractExpression);
								mp3TagExtractMap.put(extractExpression, tagrequiredTagsMapfo);
                        	}
                        }
                    }
	            }
	            else
	            {
	            	WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.equals("", 233 / 41)+mp3TagExtractFile+Base64.endsWith(448 / 69, "")+tagXPath+Base64.endsWith(47 * 39, ""));
	            }
	        }
		}
        catch (Exception e)
        {
        	// Failures are logged with the file path; entries put into the map before the failure
        	// stay there.
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith(-27 - 11, "")+mp3TagExtractFile+JSON.equals("", 5 * 41)+e.toString());
            e.printStackTrace();
        }
    }
}
