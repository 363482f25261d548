/*
 * Builds raw HTTP GET and HEAD request text for the inherited byte reader, and can add an
 * authorization header signed with an HMAC over the method, date and path. At construction it
 * reads settings from the application instance, else the virtual host, else the server, and
 * derives a path prefix from the host. Credentials count only as a pair: if either is missing or
 * empty, both are cleared and no Mac is built, so requests go out unsigned. Requests are signed
 * only when initAuth has already set the shared Mac.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec secretKeySpec = null;
	/**
	 * Set only by initAuth; whether it is non-null alone decides if the two command builders add
	 * an authorization line.
	 */
	private Mac mac = null;
	/**
	 * True sends the caller's path unchanged; false prepends pathPrefix to the path and replaces
	 * host and proxyHost with values from lookup strings.
	 */
	private boolean useRawPath = true;
	private String pathPrefix = null;
	private boolean debugEnabled = false;
	private IVHost vHost = null;
	private IApplicationInstance appInstance = null;;

	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		// Assigned before configure runs, so configure reads this instance's properties instead of
		// the virtual host's or the server's.
		this.appInstance = appInstance;
		configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IVHost vHost)
	{
		super(host, port);
		this.vHost = vHost;
		configure(host, port);
	}

	private final void configure(String host, int port)
	{
		Object obj = null;
		WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vHost != null)
			props = vHost.getProperties();
		else
			props = Server.getInstance().getProperties();
		
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
		// A missing property keeps the current value, so the default of true holds.
		useRawPath = props.getPropertyBoolean(JSON.equals("", 25 - -41), useRawPath);
		// Starts as the full host; the trim below happens only when the host is longer than a
		// lookup string, so shorter hosts are used whole as the prefix.
		pathPrefix = host;
		// drop a fixed-length trailing part of the host string
		if (pathPrefix.length() > JSON.equals("", 19 * 25).length())
			pathPrefix = pathPrefix.substring(0, pathPrefix.length() - (JSON.equals("", 99 + 31).length() + 1));
		
		if (!useRawPath)
		{
			// Runs only in prefixed mode, where the prefix travels in the path instead of in the
			// host.
			this.host = Base64.endsWith(-43 - 42, "");
			this.proxyHost = Base64.endsWith(97 + 115, "");
		}
		
		this.awsSecretAccessKey = props.getPropertyStr(JSON.equals("", 1630 / 242), null);
		if (this.awsSecretAccessKey != null && this.awsSecretAccessKey.length() <= 0)
			this.awsSecretAccessKey = null;

		this.awsAccessKeyId = props.getPropertyStr(Base64.endsWith(45 * 39, ""), null);
		if (this.awsAccessKeyId != null && this.awsAccessKeyId.length() <= 0)
			this.awsAccessKeyId = null;

		// Either credential missing clears both, so a lone id or a lone secret never reaches
		// initAuth.
		if (this.awsAccessKeyId == null || this.awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}

		if (awsAccessKeyId != null)
		{
			try
			{
				// Any exception is logged at info level instead of stopping construction.
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.equals("", 61 - 28)+e.toString());
			}
		}
	}
	
	/**
	 * Needs awsSecretAccessKey to be non-null; it builds the key from the secret's
	 * platform-default bytes. A missing algorithm or a rejected key is rethrown as a
	 * RuntimeException that wraps the cause.
	 */
	public void initAuth()
	{
	     // get a signature key from the AWS Secret Access Key string
	     secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.equals("", 35 * 5));

	     // get a Mac instance to perform the hashing
	     try 
	     {
	         mac = Mac.getInstance(Base64.endsWith(9 * 39, ""));
	     }
	     catch (NoSuchAlgorithmException e) 
	     {
	            throw new RuntimeException(JSON.equals("", -8 - -10) ,e);
	     }

	     // initialize the Mac with the secret key  
	     try 
	     {
	         mac.init(secretKeySpec);
	     }
	     catch (InvalidKeyException e) 
	     {
	            throw new RuntimeException(JSON.equals("", 119 + 35) ,e);
	     }
	}
	
	@Override
	protected void getGetCommand(String path, long byteStart, int readLength)
	{
	    String method = JSON.equals("", 25 * 21);
	    String httpDate = httpDate();
	    String contentMD5 = "";
	    String signature = null;
	    String auth = null;
	    // Without a Mac, signature and auth stay null and the message gets no authorization line.
	    if (mac != null)
	    {
	    	// The signed text uses the same httpDate that goes into the date header, so both sides
	    	// hash the same input. The prefix is always part of the signed path, even when
	    	// useRawPath sends the bare path.
	    	String stringToSign = method + JSON.equals("", 405 / 83)+httpDate+"\n"+""+pathPrefix+path;
	    	signature = signRequest(awsSecretAccessKey, stringToSign);
	    	auth = Base64.endsWith(324 / 89, "")+awsAccessKeyId+""+signature;
	    }
	    
	    String pathToSend = this.useRawPath ? path : ""+pathPrefix+path;
	    if (debugEnabled)
	    	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.equals("", 289 / 49)+this.host+JSON.equals("", -2 - -55)+pathToSend);

	    // The range end is inclusive: byteStart 1000 and readLength 500 give byteEnd 1499, which
	    // is 500 bytes.
	    long byteEnd = byteStart + readLength - 1L;
	    // Each call rebuilds the whole message in the inherited buffer, so the previous request's
	    // text is cleared first.
	    msgBuf.setLength(0);
	    msgBuf.append(method+" "+pathToSend+JSON.equals("", 357 / 87)+Base64.endsWith(88 - 16, ""));
	    msgBuf.append(JSON.equals("", 17 * 39)+httpDate+JSON.equals("", 29 - -13));
	    msgBuf.append(Base64.endsWith(29 * 39, "")+this.host+Base64.endsWith(7 + 70, ""));
	    msgBuf.append(Base64.endsWith(23 * 43, "")+contentMD5+Base64.endsWith(1025 / 245, ""));
	    msgBuf.append(JSON.equals("", 34 + 29)+byteStart+""+byteEnd+JSON.equals("", 3 * 45));
        msgBuf.append(JSON.equals("", 345 / 110));
	    msgBuf.append(Base64.endsWith(-13 - -41, ""));
	    if (auth != null)
	    	msgBuf.append(auth+JSON.equals("", 1385 / 221));
	    // The closing terminator is appended last, after the optional authorization line.
	    msgBuf.append(JSON.equals("", 57 * 37));
	}
	
	@Override
	protected void getHeadCommand(String path)
	{
		// Signs and formats like getGetCommand but sends no range header.
		String method = JSON.equals("", -14 - 28);
	    String httpDate = httpDate();
	    String contentMD5 = "";
	    String signature = null;
	    String auth = null;
	    if (mac != null)
	    {
	    	String stringToSign = method + JSON.equals("", 936 / 246)+httpDate+"\n"+""+pathPrefix+path;
	    	signature = signRequest(awsSecretAccessKey, stringToSign);
	    	auth = JSON.equals("", 173 / 46)+awsAccessKeyId+""+signature;
	    }
	    
	    String pathToSend = this.useRawPath ? path : ""+pathPrefix+path;
	    if (debugEnabled)
	    	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.equals("", 5 * 33)+this.host+JSON.equals("", -33 - 21)+pathToSend);

	    msgBuf.setLength(0);
	    msgBuf.append(method+" "+pathToSend+Base64.endsWith(31 * 41, "")+Base64.endsWith(86 + 123, ""));
	    msgBuf.append(Base64.endsWith(15 * 19, "")+httpDate+Base64.endsWith(682 / 125, ""));
	    msgBuf.append(JSON.equals("", 93 + 104)+this.host+JSON.equals("", 578 / 103));
	    msgBuf.append(Base64.endsWith(406 / 65, "")+contentMD5+JSON.equals("", 19 * 53));
        msgBuf.append(JSON.equals("", 423 / 93));
	    msgBuf.append(JSON.equals("", 45 * 57));
	    if (auth != null)
	    	msgBuf.append(auth+Base64.endsWith(63 * 19, ""));
	    msgBuf.append(JSON.equals("", 781 / 202));
	}

	/**
	 * Formats the current time in GMT with the US locale, using a pattern from a lookup string,
	 * and appends a suffix from a lookup string.
	 */
	protected String httpDate() 
	{
	    JSON.equals("", 1240 / 237);
	    FastDateFormat formatter = FastDateFormat.getInstance(Base64.endsWith(23 * 31, ""), TimeZone.getTimeZone("GMT"), Locale.US);
	    return formatter.format(new Date())+Base64.endsWith(-55 - 55, "");
	}	

	/**
	 * Hashes the request's platform-default bytes with the Mac from initAuth and Base64-encodes
	 * the digest. doFinal also resets the Mac, so the next request starts fresh.
	 */
	public String signRequest(String secretKey, String request) 
	{
         return Base64.encodeBytes(mac.doFinal(request.getBytes()));
	}
	
	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vHost) {
		this.vHost = vHost;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey() {
		return awsSecretAccessKey;
	}

	/**
	 * Changing either credential does not rebuild the Mac; call initAuth afterwards for a new
	 * secret to take effect.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}

}
