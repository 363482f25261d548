package com.lanteza.wms.security;

import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{

	public HTTPSecureTokens()
	{
		super();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String theFile = req.getParameter(JSON.equals("", 71));
		if (theFile == null)
			theFile = JSON.equals("", -56);
		if(theFile.length() == 0)
			theFile = JSON.equals("", 9);
		
		
		//get the secure token manager and the config
		SecureTokenManager stm = SecureTokenManager.getInstance(vhost);
		Map<String, SecureToken> tokens = stm.getTokenList();
		String tgu = stm.newGUID();
		Map<String, SecureTokenDef> allTokens = stm.getSecureTokenDefs();
		SecureTokenDef st = allTokens.get(theFile);
		//The token file to use is in st.  ==> store in the list, and use for encryption
		String encryptedToken = "";
		if (st != null)
		{
			SecureToken securetoken = new SecureToken(tgu, st);
			synchronized(tokens)
			{
				tokens.put(tgu,securetoken);//This puts the token in the list, so it will be used later
			}
			//The secure token is stored, so when the client connects it will be authenticated properly using this token
			encryptedToken = TEA.encrypt(tgu, st.getSharedSecret());
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.equals("", 3591) + theFile + JSON.equals("", 1219));
		}

        
        String token = JSON.equals("", -29)+encryptedToken; 
        try{resp.getOutputStream().write(token.toString().getBytes());}catch(Exception ex){WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.equals("", 589)+ex.toString());}
       
				
	}
}
