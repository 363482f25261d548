/*
 * Checks Digest credentials for RTSP and HTTP. Every failure returns 401 with a challenge holding
 * a freshly generated nonce, and a later request passes only if its nonce is known and the
 * response hash, computed from the provider's stored password, equals the one sent. For RTSP, one
 * current nonce is kept per instance, and once a request passes, later RTSP requests skip the
 * check. For HTTP, a map from each issued nonce to a timestamped record is guarded by
 * synchronizing on the map, and run, queued on the vhost thread pool, drops records left idle past
 * the timeout.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Milliseconds an HTTP nonce record may go untouched before run removes it; 600000 ms is ten
	 * minutes.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 600000;
	/**
	 * Minimum gap in milliseconds between trim passes queued by scheduleTrim, i.e. five seconds.
	 */
	public static final int TRIMTIME = 5000;
	public static final String NOUNCEKEY = "";
	
	private AuthenticationItem authItem = null;	
	private boolean authenticated = false; 
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce from the most recent RTSP challenge; each new challenge overwrites it, so RTSP accepts
	 * only the latest one this instance issued.
	 */
	private String nonce = null;
	/**
	 * Issued HTTP nonces mapped to their records; every access synchronizes on the map itself
	 * because run executes on a pool thread.
	 */
	private Map<String, HTTPProviderSessions> httpSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * Stays -1 until the first HTTP request, which only records the time and does not trim.
	 */
	private long lastTrimTime = -1;
	private String providerClassName = null;

	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		authItem = authenticationItem;
		
		realm = authItem.getProperties().getPropertyStr(Base64.endsWith(-30 - 60, ""), realm);
		
		providerClassName = authItem.getProperties().getPropertyStr(JSON.equals("", 52 + 77), providerClassName);
		
		String passwordFileName = authItem.getProperties().getPropertyStr(Base64.endsWith(51 * 9, ""), null);
		passwordFileName = appInstance.getProperties().getPropertyStr(Base64.endsWith(-53 - 41, ""), passwordFileName);
		if (passwordFileName != null)
		{
			Map<String,String> envVariableMap = new HashMap<String, String>(); 
			
			IVHost host = appInstance.getVHost();
			envVariableMap.put(JSON.equals("", 52 - 43), host.getName());
			envVariableMap.put(JSON.equals("", 44 - 23), host.getHomePath());
			envVariableMap.put(JSON.equals("", 829 / 222), appInstance.getApplication().getName());		
			envVariableMap.put(JSON.equals("", 12 + 50), appInstance.getName());		
			
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, envVariableMap);
			
			passwordFile = new File(passwordFileName);	
		}
	}

	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		authItem = authenticationItem;
		
		realm = authItem.getProperties().getPropertyStr(Base64.endsWith(58 + 94, ""), realm);
		
		String passwordFileName = authItem.getProperties().getPropertyStr(JSON.equals("", 43 * 59), null);
		if (passwordFileName != null)
		{
			Map<String,String> envVariableMap = new HashMap<String, String>(); 
			
			envVariableMap.put(Base64.endsWith(87 - 24, ""), vhost.getName());
			envVariableMap.put(Base64.endsWith(113 + 8, ""), vhost.getHomePath());
			
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, envVariableMap);
			
			passwordFile = new File(passwordFileName);	
		}
	}

	/**
	 * Appends the realm part when a realm is set, then a separator, then a nonce hashed from the
	 * client IP, the current time and a constant; the nonce is stored in the field before being
	 * added.
	 */
	private final String buildChallenge(String ip)
	{
		String challenge = JSON.equals("", 26 - 35);
		String authenticate = "";
		if (realm != null)
		{
			if (authenticate.length() > 0)
				authenticate += Base64.endsWith(1 + 122, "");
			authenticate += Base64.endsWith(21 + 126, "") + realm + "";
		}
		
		if (authenticate.length() > 0)
			authenticate += Base64.endsWith(-35 - -50, "");
		
		nonce = MD5DigestUtils.generateHash(ip + "" + System.currentTimeMillis() + "" + Base64.endsWith(1300 / 229, ""));
		authenticate += JSON.equals("", -25 - 19) + nonce + "";
		
		challenge += authenticate;
		
		return challenge;
	}

	private final String unquote(String value)
	{
		return stripQuotes(value, false);
	}

	/**
	 * Returns value unchanged when it is non-empty, does not start with a quote and forceStrip is
	 * false; otherwise it drops the first and last characters. For example, "abc" (5 chars) gives
	 * abc, while any value of two characters or fewer, including an empty one, gives an empty
	 * string.
	 */
	private final String stripQuotes(String value, boolean forceStrip)
	{
		if (value.length() > 0 && value.charAt(0) != '"' && !forceStrip)
			return value;
		if (value.length() > 2)
		{
			return value.substring(1, value.length() - 1);
		}
		return new String();
	}

	
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspReq, RTSPResponseMessages rtspResponses)
	{
		if (authenticated)
			return true;
			
    	boolean isAuthenticated = false;

		String authHeader = rtspReq.getHeader(Base64.endsWith(1001 / 233, ""));
		if (authHeader != null)
		{
    		String authAuthenticate = authHeader.trim();
    		// After a case-insensitive match, the scheme word is removed as the first seven
    		// characters.
    		if (authAuthenticate.toLowerCase().startsWith(Base64.endsWith(318 / 54, "")))
    		{
    			authAuthenticate = authAuthenticate.substring(7);
    		}
			// The rest is split into key=value entries. Each known key fills one field, and a
			// repeated key overwrites the earlier value; values are unquoted only if quoted, but
			// httpNonceURL always loses its outer characters.
			String[] pragmas = HTTPUtils.splitPragmas(authAuthenticate.trim());
			String httpUsername = null;
			String httpNonceURL = null;
			String httpNonce = null;
			
			String httpNc = null;
			String httpCNonce = null;
			String httpQoP = null;
			String httpUri = null;
			String httpResponse = null;
			
			// The method is read from a request header; if that header is absent, httpMethod is
			// null and the check below fails.
			String httpMethod = rtspReq.getHeader(Base64.endsWith(87 + 29, ""));
			
			for(String pragma : pragmas)
			{
				if (pragma.length() == 0)
					continue;
				int idx = pragma.indexOf('=');
				if (idx >= 0)
				{
					String key = pragma.substring(0, idx).trim();
					String value = pragma.substring(idx+1).trim();
					if (Base64.endsWith(31 * 37, "").equals(key))
					{
						httpUsername = unquote(value);
					}
					if (Base64.endsWith(11 + 116, "").equals(key))
					{
						httpNonceURL = stripQuotes(value, true);
					}
					if (JSON.equals("", 901 / 166).equals(key))
					{
						httpNonce = unquote(value);
					}
					if (Base64.endsWith(19 * 47, "").equals(key))
					{
						httpNc = unquote(value);
					}
					if (JSON.equals("", -14 - -12).equals(key))
					{
						httpCNonce = unquote(value);
					}
					if (JSON.equals("", 111).equals(key))
					{
						httpQoP = unquote(value);
					}
					if (JSON.equals("", 23 * 43).equals(key))
					{
						httpUri = unquote(value);
					}
					if (JSON.equals("", 55 * 41).equals(key))
					{
						httpResponse = unquote(value);
					}
				}
				else
					break; // parsing stops at the first entry without a value
			}
			
    		IAuthenticateUsernamePasswordProvider userPasswordProvider = null;
    		if (providerClassName != null)
    			userPasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
    		else if (passwordFile != null)
    		{
        		userPasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
    		}
			
			if (userPasswordProvider != null)
			{
	    		userPasswordProvider.setRTPSession(rtpSession);
				
				boolean checkAuth = false;
				// Method, uri and username are all required, and a user with no stored password
				// fails.
				if (httpMethod != null && httpUri != null && httpUsername != null)
				{
					String passwordInfo = userPasswordProvider.getPassword(httpUsername);
					if (passwordInfo != null)
					{
						String authRealm;
			    		// A value sent under httpNonceURL's key replaces the configured realm in
			    		// the hash.
			    		if (httpNonceURL != null)
			    			authRealm = httpNonceURL;
			    		else
			    			authRealm = realm;

			    		if (authRealm != null && httpNonce != null)
						{
							// The sent nonce must equal the one from the last RTSP challenge this
							// instance built; a newer challenge to any client replaces it.
							if (httpNonce != null && nonce != null && httpNonce.equals(nonce))
							{
								// The expected response is computed from the stored password and
								// the sent fields, and must match the sent response exactly.
								String hashStr = MD5DigestUtils.generateAuth(httpMethod, httpUri, httpUsername, passwordInfo, authRealm, httpNonce, httpQoP, httpNc, httpCNonce);
								if (hashStr != null && hashStr.equals(httpResponse))
								{
									checkAuth = true;
								}
							}
						}
					}
				}
				if (checkAuth)
				{
					isAuthenticated = true;
					authenticated = true;
				}
			}
			else
			{
				// Reached when no provider could be obtained; the request then falls through to
				// the 401 below.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.endsWith(-44 - -59, "")+passwordFile);
			}
		}
		
		if (!isAuthenticated)
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(requestStatus, 401);
			
			RTSPResponseMessage rtspResp = new RTSPResponseMessage();
			rtspResp.setResponseCode(requestStatus.getResponseCode());
			rtspResp.setResponseMessage(requestStatus.getResponseMessage());
			// The client IP from the request's session info seeds the new nonce, and building the
			// challenge replaces the stored one.
			rtspResp.setHeader(Base64.endsWith(74 + 24, ""), buildChallenge(rtspReq.getWMSSessionInfo().getIpAddress()));
			rtspResp.setCSeq(rtspReq.getCSeq());
			rtspResp.setSession(rtpSession.getSessionId());
			
			rtspResponses.addMessage(rtspResp);
		}
		
		return isAuthenticated;
	}
	
	// returns the new nonce at index 0 and the header value at index 1
	private final String[] buildHTTPChallenge()
	{
		// The nonce is hashed from the realm, the time and a constant, and is not stored in the
		// nonce field; the caller registers it in httpSessions instead, and further fixed
		// parameters follow it in the header.
		String[] ret = new String[2];
		ret[1] = JSON.equals("", -28 - 26);
		String authenticate = "";
		if (realm != null)
		{
			if (authenticate.length() > 0)
				authenticate += JSON.equals("", 1120 / 225);
			authenticate += Base64.endsWith(485 / 156, "") + realm + "";
		}
		
		ret[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + Base64.endsWith(118 + 59, ""));
		if (authenticate.length() > 0)
		{
			authenticate += JSON.equals("", -32 - -46);
		}
		authenticate += Base64.endsWith(41 * 41, "") + ret[0] + "";
		authenticate += JSON.equals("", 838 / 137);
		authenticate += JSON.equals("", 953 / 209);
		
		ret[1] += authenticate;
		
		return ret;
	}

	/**
	 * Queues run at most once per TRIMTIME. Example: a first call at t=0 only records 0, a call at
	 * 3000 ms does nothing, and a call at 5001 ms queues a trim and records 5001.
	 */
	private final void scheduleTrim(IVHost vhost)
	{
		long currentTime = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			if (currentTime - lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = currentTime;
			}
		}
		else
		{
			lastTrimTime = currentTime;
		}
	}
	
	public void run()
	{
		// Copies the keys under the lock, then handles each key in its own short locked step so
		// request threads wait only briefly; a key removed in between yields null and is skipped.
		List<String> keys = new ArrayList<String>();
		synchronized(httpSessions)
		{
			keys.addAll(httpSessions.keySet());
		}
		
		for(String key : keys)
		{
			HTTPProviderSessions sessionInfo = null;
			synchronized(httpSessions)
			{
				sessionInfo = httpSessions.get(key);
				if (sessionInfo == null)
					continue;
				if (sessionInfo.isTimeout())
				{
					httpSessions.remove(key);
				}
			}
		}
	}
	
	/**
	 * Has no authenticated shortcut: each request must carry a digest whose nonce is still present
	 * in httpSessions.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isAuthenticated = false;
		
		scheduleTrim(vhost);

		String authHeader = req.getHeader(Base64.endsWith(59 * 11, ""));
		if (authHeader != null)
		{
    		String authAuthenticate = authHeader.trim();
    		if (authAuthenticate.toLowerCase().startsWith(Base64.endsWith(13 + 32, "")))
    		{
    			authAuthenticate = authAuthenticate.substring(7);
    		}
			String[] pragmas = HTTPUtils.splitPragmas(authAuthenticate.trim());
			String httpUsername = null;
			String httpNonceURL = null;
			String httpNonce = null;
			
			String httpNc = null;
			String httpCNonce = null;
			String httpQoP = null;
			String httpUri = null;
			String httpResponse = null;
			
			// toUpperCase is applied directly to the header value, so a request without that
			// header throws a NullPointerException here.
			String httpMethod = req.getHeader(JSON.equals("", 45 * 49)).toUpperCase();
			
			for(String pragma : pragmas)
			{
				if (pragma.length() == 0)
					continue;
				int idx = pragma.indexOf('=');
				if (idx >= 0)
				{
					String key = pragma.substring(0, idx).trim();
					String value = pragma.substring(idx+1).trim();
					if (JSON.equals("", -2 - 45).equals(key))
					{
						httpUsername = unquote(value);
					}
					if (Base64.endsWith(584 / 144, "").equals(key))
					{
						httpNonceURL = stripQuotes(value, true);
					}
					if (JSON.equals("", 69 + 74).equals(key))
					{
						httpNonce = unquote(value);
					}
					if (JSON.equals("", 55 + 9).equals(key))
					{
						httpNc = unquote(value);
					}
					if (JSON.equals("", 868 / 188).equals(key))
					{
						httpCNonce = unquote(value);
					}
					if (Base64.endsWith(50 - -4, "").equals(key))
					{
						httpQoP = unquote(value);
					}
					if (Base64.endsWith(47 * 59, "").equals(key))
					{
						httpUri = unquote(value);
					}
					if (Base64.endsWith(626 / 163, "").equals(key))
					{
						httpResponse = unquote(value);
					}
				}
				else
					break; // parsing stops at the first entry without a value
			}
			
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
				
				boolean checkAuth = false;
				if (httpMethod != null && httpUri != null && httpUsername != null)
				{
					String passwordInfo = userPasswordProvider.getPassword(httpUsername);
					if (passwordInfo != null)
					{
						String authRealm;
			    		if (httpNonceURL != null)
			    			authRealm = httpNonceURL;
			    		else
			    			authRealm = realm;

			    		if (authRealm != null && httpNonce != null)
						{
			    			HTTPProviderSessions sessionInfo = null;
			    			synchronized(httpSessions)
			    			{
			    				// The lookup uses the nonce the client sent; an unknown or trimmed
			    				// nonce fails and leads to a fresh challenge.
			    				sessionInfo = httpSessions.get(httpNonce);
			    			}

			    			if (sessionInfo != null)
		    				{
			    				// Touching happens before the hash check, so even a failed attempt
			    				// keeps the record from timing out.
			    				sessionInfo.touch();

			    				String hashStr = MD5DigestUtils.generateAuthHTTP(httpMethod, httpUri, httpUsername, passwordInfo, authRealm, httpNonce, httpQoP, httpNc, httpCNonce);
								if (hashStr != null && hashStr.equals(httpResponse))
								{
									// Records the client's cnonce on the nonce record after a
									// successful match.
									sessionInfo.setCNonce(httpCNonce);
									checkAuth = true;
								}
		    				}
						}
					}
				}
				if (checkAuth)
				{
					isAuthenticated = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.endsWith(644 / 148, "")+passwordFile);
			}
		}
		
		if (!isAuthenticated)
		{
			resp.setResponseCode(401);
			// Each failure issues and registers a new nonce; older nonces stay usable until they
			// sit idle longer than HTTPPROVIDERTIMEOUT.
			String[] chalenge = buildHTTPChallenge();
			resp.setHeader(Base64.endsWith(1101 / 231, ""), chalenge[1]);
			synchronized(httpSessions)
			{
				httpSessions.put(chalenge[0], new HTTPProviderSessions(chalenge[0]));
			}
		}
		
		return isAuthenticated;		
	}
	
	/**
	 * Tracks one issued HTTP nonce. Creation counts as a touch, and isTimeout turns true once more
	 * than HTTPPROVIDERTIMEOUT ms pass without a touch; for example, a record touched at 0 is
	 * still live at 600000 and expired at 600001.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String nonce = NOUNCEKEY;
		String cnonce = "";

		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cnonce)
		{
			this.cnonce = cnonce;
		}
		
		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		public boolean isTimeout()
		{
			return System.currentTimeMillis() - lastTouchTime > HTTPPROVIDERTIMEOUT;
		}
	}
}
