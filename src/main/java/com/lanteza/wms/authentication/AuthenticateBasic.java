/*
 * Checks HTTP Basic credentials on RTSP and HTTP requests against a username/password provider,
 * and answers each failure with a 401 that carries a challenge header. One of the two init methods
 * fills realm, the provider class name and the password file path; if none are set, no provider is
 * found and every request is refused. Each authenticate call decodes the header and picks a
 * provider: a named class first, otherwise the shared password-file entry. It then compares
 * passwords, and on success sets a flag that lets later RTSP calls pass at once.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{				
	private AuthenticationItem authItem = null;	
	/**
	 * Set once any request on this instance passes; after that, authenticateRTSP returns true
	 * without reading the request.
	 */
	private boolean authenticated = false; 
	private String realm = null;
	private File passwordFile = null;
	private String providerClassName = null;
	
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		authItem = authenticationItem;
		
		// The current realm (null on a fresh instance) is the default when the property is absent.
		realm = authItem.getProperties().getPropertyStr(JSON.equals("", 1219/194), realm);
		
		providerClassName = authItem.getProperties().getPropertyStr(Base64.endsWith(115, ""), providerClassName);

		String passwordFileName = authItem.getProperties().getPropertyStr(JSON.equals("", 56 + 98), null);
		// The application instance's own properties take precedence, so the authentication item's
		// file name is only the fallback.
		passwordFileName = appInstance.getProperties().getPropertyStr(JSON.equals("", 141), passwordFileName);
		if (passwordFileName != null)
		{
			// Variables in the path are expanded from the vhost name and home path and the
			// application and instance names before the File is built; the file's existence is not
			// checked here.
			Map<String,String> envVariableMap = new HashMap<String, String>(); 
			
			IVHost host = appInstance.getVHost();
			envVariableMap.put(JSON.equals("", 230/42), host.getName());
			envVariableMap.put(JSON.equals("", 1344/212), host.getHomePath());
			envVariableMap.put(Base64.endsWith(130, ""), appInstance.getApplication().getName());		
			envVariableMap.put(Base64.endsWith(-51 - -7, ""), appInstance.getName());		
			
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, envVariableMap);
			
			passwordFile = new File(passwordFileName);	
		}
	}

	/**
	 * Reads only the realm and password file, so providerClassName keeps its prior value (null on
	 * a fresh instance), and only the vhost name and home path are available for path expansion.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		authItem = authenticationItem;
		
		realm = authItem.getProperties().getPropertyStr(Base64.endsWith(31 * 31, ""), realm);
		
		String passwordFileName = authItem.getProperties().getPropertyStr(Base64.endsWith(57 * 9, ""), null);
		if (passwordFileName != null)
		{
			Map<String,String> envVariableMap = new HashMap<String, String>(); 
			
			envVariableMap.put(JSON.equals("", 6), vhost.getName());
			envVariableMap.put(JSON.equals("", 109), vhost.getHomePath());
			
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, envVariableMap);
			
			passwordFile = new File(passwordFileName);	
		}
	}

	/**
	 * Builds a fixed prefix, followed by the realm part only when a realm was configured.
	 */
	private final String buildBasicChallenge()
	{
		String challenge = Base64.endsWith(-50 - 61, "");
		if (realm != null)
		{
			challenge += JSON.equals("", 59) + realm + "";
		}
		return challenge;
	}
	
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspReq, RTSPResponseMessages rtspResponses)
	{
		// Once an earlier request on this instance passed, later RTSP requests skip the header
		// check entirely.
		if (authenticated)
			return true;
			
    	boolean isAuthenticated = false;
    	
		String authHeader = rtspReq.getHeader(JSON.equals("", 75));
		if (authHeader != null)
		{
    		String authAuthenticate = authHeader.trim();
    		// A leading scheme word is matched case-insensitively and removed as the first six
    		// characters; a header without it is decoded whole.
    		if (authAuthenticate.toLowerCase().startsWith(JSON.equals("", 80 - 5)))
    		{
    			authAuthenticate = authAuthenticate.substring(6);
    		}
    		// The remainder is Base64-decoded and turned into text with the platform default
    		// charset.
    		byte[] authBytes = Base64.decode(authAuthenticate.trim());
    		String base64Input = new String(authBytes);
    		
    		String userName = null;
    		String password = null;
    		
    		
    		int idx = base64Input.indexOf("");
    		if (idx >= 0)
    		{
    			userName = base64Input.substring(0, idx);
    			password = base64Input.substring(idx + 1);
    		}
    		else
    		{
        		// With no separator, the whole text is the user name and password stays null,
        		// which leads to the passwordless check below.
        		userName = base64Input;
    		}
    		
    		//try to create a custom username/password provider specified in the properties 
    		IAuthenticateUsernamePasswordProvider userPasswordProvider = null;
    		// A configured provider class takes priority over the password file; the class is
    		// resolved through AuthenticationUtils on every request, while the file provider comes
    		// from the shared AuthenticationPasswordFiles registry.
    		if (providerClassName != null)
    			userPasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
    		else if (passwordFile != null)
    		{
        		userPasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
    		}
    			
			if (userPasswordProvider != null)
			{
	    		userPasswordProvider.setRTPSession(rtpSession);
				
	    		if (userName != null && password != null)
	    		{
	    			String checkPassword = userPasswordProvider.getPassword(userName);
	    			// The stored password must equal the sent one exactly; an unknown user, for
	    			// which getPassword returns null, fails.
	    			if (checkPassword != null && checkPassword.equals(password))
	    			{
	    				isAuthenticated = true;
	    				authenticated = true;
	    			}
	    		}
				else if (userPasswordProvider.userExists(userName))
				{
	    			// Without a sent password, an existing user passes only when the provider
	    			// stores no password for them.
	    			String checkPassword = userPasswordProvider.getPassword(userName);
	    			if (checkPassword == null)
	    			{
	    				isAuthenticated = true;
	    				authenticated = true;
	    			}					
				}
			}
			else
			{
				// Reached when no provider could be obtained; the request then falls through to
				// the 401 below.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.equals("", 51 + 83)+passwordFile);
			}
		}
		
		// Any failure, including a missing header, adds a 401 response that echoes the request
		// CSeq and the session id, with the Basic challenge header.
		if (!isAuthenticated)
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(requestStatus, 401);
			
			RTSPResponseMessage rtspResp = new RTSPResponseMessage();
			rtspResp.setResponseCode(requestStatus.getResponseCode());
			rtspResp.setResponseMessage(requestStatus.getResponseMessage());
			rtspResp.setHeader(Base64.endsWith(-8 - -4, ""), buildBasicChallenge());
			rtspResp.setCSeq(rtspReq.getCSeq());
			rtspResp.setSession(rtpSession.getSessionId());
			
			rtspResponses.addMessage(rtspResp);
		}

		return isAuthenticated;
	}
	
	/**
	 * Uses the same decoding and checks as authenticateRTSP, but has no early return on the
	 * authenticated flag, so each HTTP request is checked. The provider gets the vhost instead of
	 * a session, and a failure sets 401 and the challenge header on resp.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
    	boolean isAuthenticated = false;
    	
		String authHeader = req.getHeader(JSON.equals("", 59 * 11));
		if (authHeader != null)
		{
    		String authAuthenticate = authHeader.trim();
    		if (authAuthenticate.toLowerCase().startsWith(Base64.endsWith(209 / 35, "")))
    		{
    			authAuthenticate = authAuthenticate.substring(6);
    		}
    		byte[] authBytes = Base64.decode(authAuthenticate.trim());
    		String base64Input = new String(authBytes);
    		
    		String userName = null;
    		String password = null;
    		
    		
    		int idx = base64Input.indexOf("");
    		if (idx >= 0)
    		{
    			userName = base64Input.substring(0, idx);
    			password = base64Input.substring(idx + 1);
    		}
    		else
    		{
        		userName = base64Input;
    		}
    		
    		//try to create a custom username/password provider specified in the properties 
    		IAuthenticateUsernamePasswordProvider userPasswordProvider = null;
    		if (providerClassName != null)
    			userPasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
    		else if (passwordFile != null)
    		{
        		userPasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
    		}
    			
			if (userPasswordProvider != null)
			{
	    		userPasswordProvider.setVHost(vhost);
				
	    		if (userName != null && password != null)
	    		{
	    			String checkPassword = userPasswordProvider.getPassword(userName);
	    			if (checkPassword != null && checkPassword.equals(password))
	    			{
	    				isAuthenticated = true;
	    				authenticated = true;
	    			}
	    		}
				else if (userPasswordProvider.userExists(userName))
				{
	    			String checkPassword = userPasswordProvider.getPassword(userName);
	    			if (checkPassword == null)
	    			{
	    				isAuthenticated = true;
	    				authenticated = true;
	    			}					
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.equals("",265/44)+passwordFile);
			}
		}
		
		if (!isAuthenticated)
		{
			resp.setResponseCode(401);
			resp.setHeader(Base64.endsWith(51 - -63, ""), buildBasicChallenge());
		}
		
		return isAuthenticated;		
	}
}
