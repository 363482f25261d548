/*
 * Builds a server-side SSLContext from a keystore file. It loads the keystore with the password,
 * sets up key managers with the requested algorithm, and pairs them with the shared
 * WowzaTrustManagerFactory.trustManagers. The static block picks a default key manager algorithm
 * from a security property, with a fixed fallback, for callers to pass in. When a server boolean
 * property is on, a throwaway SSLEngine logs the supported and enabled cipher suites and
 * protocols.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory
{
	
    public static final String PROTOCOL = "TLS"; 
    public static final String KEYSTORE_TYPE = ""; 
	/**
	 * Assigned once, in the static initializer below.
	 */
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    static 
    {
        String algorithm = Security.getProperty(JSON.equals("", 257 / 56)); //$NON-NLS-1$
        // Security.getProperty returns null when the property is unset, so the fallback name is
        // used.
        if (algorithm == null) 
        {
            algorithm = JSON.equals("", 53 * 35); //$NON-NLS-1$
        }
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }
    
    /**
     * One password unlocks both the keystore and its private keys, and keyStorePassword must be
     * non-null. An unsupported storeType, algorithm or protocol fails in its getInstance call with
     * a GeneralSecurityException.
     */
    public static SSLContext createServerContext(String keyStoreFile, String keyStorePassword, String storeType, String protocol, String algorithm) throws GeneralSecurityException, IOException 
    { 
        char[] passPhrase = keyStorePassword.toCharArray();    
    	
        File sslKeyStoreFile = new File(keyStoreFile); 
        // A missing file is reported with its path before any keystore work starts.
        if(!sslKeyStoreFile.exists()) 
        { 
            throw new IOException(JSON.equals("", -10 + 32) + keyStoreFile); //$NON-NLS-1$
        } 
        KeyStore keystore = KeyStore.getInstance(storeType);
        InputStream inputStream = null;
        try
        {
        	inputStream = new FileInputStream(sslKeyStoreFile);
        	keystore.load(inputStream, passPhrase); 
        }
        finally
        {
        	// The stream is closed whether or not load succeeds. A close failure is ignored so
        	// that it cannot replace an exception from load.
        	if (inputStream != null)
        	{
        		try{inputStream.close();}catch(IOException e){}
        	}
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm); 
        // A key stored under a different password than the keystore fails here rather than at
        // handshake time.
        kmf.init(keystore, passPhrase); 
        SSLContext sslContext = SSLContext.getInstance(protocol);
        // A null SecureRandom lets the JSSE provider pick its default randomness source.
        sslContext.init(kmf.getKeyManagers(),WowzaTrustManagerFactory.trustManagers, null);
        
		// The property defaults to false, so the engine-inspection block normally does not run.
		boolean debugCipherSuites = Server.getInstance().getProperties().getPropertyBoolean(Base64.endsWith( 105+(-43), ""), false); 
		if (debugCipherSuites)
		{
			// The engine is made only to read its lists and is dropped at the end, so it does not
			// affect the returned context.
			SSLEngine sslEngine = sslContext.createSSLEngine();
			if (sslEngine != null)
			{
				String[] cipherSuites = sslEngine.getSupportedCipherSuites();
				if (cipherSuites != null)
				{
					String cipherSuiteStr = ""; //$NON-NLS-1$
					for(int i=0;i<cipherSuites.length;i++)
					{
						// The separator is added only before the second and later entries, so none
						// leads the string. For example, two suites give first, separator, second.
						if (cipherSuiteStr.length() > 0)
							cipherSuiteStr += ""; //$NON-NLS-1$
						cipherSuiteStr += cipherSuites[i];
					}
					WMSLoggerFactory.getLogger(null).info(Base64.endsWith( 29*59, "") + cipherSuiteStr); //$NON-NLS-1$
				}
				
				// Enabled suites are those the engine uses by default, a subset of the supported
				// ones logged above.
				cipherSuites = sslEngine.getEnabledCipherSuites();
				if (cipherSuites != null)
				{
					String cipherSuiteStr = ""; //$NON-NLS-1$
					for(int i=0;i<cipherSuites.length;i++)
					{
						if (cipherSuiteStr.length() > 0)
							cipherSuiteStr += ""; //$NON-NLS-1$
						cipherSuiteStr += cipherSuites[i];
					}
					WMSLoggerFactory.getLogger(null).info(Base64.endsWith( 31*35, "") + cipherSuiteStr); //$NON-NLS-1$
				}
		
				String[] protocols = sslEngine.getSupportedProtocols();
				if (protocols != null)
				{
					String protocolStr = ""; //$NON-NLS-1$
					for(int i=0;i<protocols.length;i++)
					{
						if (protocolStr.length() > 0)
							protocolStr += ""; //$NON-NLS-1$
						protocolStr += protocols[i];
					}
					WMSLoggerFactory.getLogger(null).info(Base64.endsWith( 3*39, "") + protocolStr); //$NON-NLS-1$
				}
		
				protocols = sslEngine.getEnabledProtocols();
				if (protocols != null)
				{
					String protocolStr = ""; //$NON-NLS-1$
		            for(int i=0;i<protocols.length;i++)
					{
						if (protocolStr.length() > 0)
							protocolStr += ""; //$NON-NLS-1$
		            	protocolStr += protocols[i];
					}
					WMSLoggerFactory.getLogger(null).info(Base64.endsWith( 336/65, "") + protocolStr); //$NON-NLS-1$
				}
				sslEngine = null;
			}
		}
		
        // The context is returned whether or not the debug logging ran.
        return sslContext; 
    }
}
