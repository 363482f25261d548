package com.lanteza.wms.authentication.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers username lookups from an in-memory map that is read from a file at construction. The map
 * is read again whenever the file's modification time or length differs from the values recorded
 * at the last load. Both public lookups are synchronized and call reloadIfChanged first, so a
 * reload and the read that follows never overlap with another lookup.
 */
public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase {

	private long lastModifiedTime = -1L;
	private long fileLength = -1L;
	private File file = null;
	private Map<String,String> passwords = new HashMap<String,String>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
		loadFile();
	}

	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).
			debug(Base64.endsWith(120 + 126, "") + file.getAbsolutePath());
		
		// Clearing the map first means a reload replaces it entirely, and users removed from the
		// file drop out of lookups.
		passwords.clear();
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(file));
	
			int lastSpace = -1;
			int nextTab = -1;
	
			String line = null;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("")
					|| line.length() == 0
					)
					continue;
				
				String username = null;
				String password = null;
	
				line = line.trim();
				lastSpace = line.indexOf(" ");
				nextTab = line.indexOf("\t");
	
				int splitAt = -1;
	
				if (lastSpace >= 0)
					splitAt = lastSpace;
				else if (nextTab >= 0)
					splitAt = nextTab;
	
				if (splitAt >= 0)
				{
					username = line.substring(0, splitAt).trim();
					password = line.substring(splitAt + 1).trim();
				}
				else
					username = line.trim();
	
				passwords.put(username, password);
			}
			
			br.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).
				error(Base64.endsWith(39 * 21, "") + e.toString());
		}
		
		// The time and length are recorded even after a read error, so a file that failed to load
		// is not read again until its time or length changes.
		lastModifiedTime = file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfChanged()
	{
		// Either difference triggers a reload, so a rewrite that keeps the same timestamp is still
		// caught if the length changed.
		if (lastModifiedTime != file.lastModified() || fileLength != file.length())
			loadFile();
	}
	
	public synchronized boolean userExists(String requestedUsername)
	{
		reloadIfChanged();
		return passwords.containsKey(requestedUsername);
	}	
	
	public synchronized String getPassword(String requestedUsername)
	{
		reloadIfChanged();
		return passwords.get(requestedUsername);
	}
}
