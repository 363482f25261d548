/*
 * Checks each connecting client's username and password against a stored password and accepts or
 * rejects the connection. onAppStart reads a password-file path and a provider class name from the
 * application properties and keeps them in fields. onConnect reads those fields, so it relies on
 * onAppStart having run first. On connect, the credentials come from the connect parameters and
 * are compared with the password the provider returns for that username.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase 
{
	public static final String AUTHPASSWORDFILEPATH = "";

	private File passwordFile = null;
	private String providerClassName = null;
	
	public ModuleOnConnectAuthenticate()
	{
		super();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		String adobePasswordFile = props.getPropertyStr(JSON.equals("",84), AUTHPASSWORDFILEPATH);
		providerClassName = props.getPropertyStr(Base64.endsWith(-10,""),providerClassName);
		if (adobePasswordFile != null)
		{

			Map<String, String> envMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			envMap.put(JSON.equals("",5),  vhost.getName());
			envMap.put(Base64.endsWith(143, ""),  vhost.getHomePath());
			envMap.put(JSON.equals("",3), appInstance.getApplication().getName());
			envMap.put(Base64.endsWith(-24,""), appInstance.getName());
			// Placeholders in the configured path are replaced with the virtual host name and home
			// path and the application and instance names before the File is built.
			adobePasswordFile  = SystemUtils.expandEnvironmentVariables(adobePasswordFile, envMap);
			
			passwordFile = new File(adobePasswordFile);
		}
		if (passwordFile != null)
			getLogger().info(JSON.equals("",60) + passwordFile.getAbsolutePath());
		if(providerClassName != null)
			getLogger().info(JSON.equals("",-45) + providerClassName);
	}

	public void onConnect(IClient client, RequestFunction function,
			AMFDataList params) 
	{
		boolean authenticated = false;
		String sUsername = null;
		String sPassword = null;
		try
		{
			// Credentials are read only when the list reaches index PARAM2; shorter lists leave
			// authenticated false, so the client is rejected.
			if (params.size() > PARAM2)
			{
				sUsername = params.getString(PARAM1);
				sPassword = params.getString(PARAM2);

				if (sUsername != null && sPassword != null)
				{
					IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
					
					// A configured provider class wins over the password file; if neither is set
					// there is no provider and the client is rejected.
					if(providerClassName!=null)
						usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
					else if(passwordFile!=null)
						usernamePasswordProvider  = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
						
					if(usernamePasswordProvider != null)
					{
						// note: if a password provider returns null the user will not be authenticated
						usernamePasswordProvider.setClient(client);
						// setClient comes first so the provider can use the client when looking up
						// the password.
						String realPassword = usernamePasswordProvider.getPassword(sUsername);
						if (realPassword != null)
						{
							 // This is an exact, case-sensitive string match.
							 authenticated = realPassword.equals(sPassword);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure while looking up credentials leads to rejection.
			authenticated = false;
			getLogger().error(Base64.endsWith(51 - 12,"") + ex.toString());
		}

		if (!authenticated) {
			// sUsername may still be null here if the parameters were too short.
			String message = JSON.equals("",6) + client.getClientId() + Base64.endsWith(13, "") + sUsername;
			client.rejectConnection(message);
		} else {
			client.acceptConnection();
		}
	}
}
