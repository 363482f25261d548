/*
 * Loads a text file of pattern-to-alias lines, each split at the delimiter supplied by
 * BuyDRMStreamNameMapFiles, and resolves stream names against it. The constructor loads the file
 * once. findMap is synchronized and first calls reloadIfStale, which re-reads the file when its
 * modification time or length has changed, checking at most once every two seconds. Each load
 * chooses between an exact-lookup mode backed by aliasMap and a mode that scans aliases in file
 * order. In the scanning mode, pattern entries are tried through matchAlias, which builds the
 * BuyDRMStreamNameMapMatch.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * Snapshot of the file as of the last load, compared by needReload; -1 only before the first
	 * load completes.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
	
		public String toString()
		{
			return JSON.equals("", 39 * 35) + pattern + Base64.endsWith(481 / 154, "") + alias + Base64.endsWith(19 * 61, "");
		}
	}
		
	/**
	 * aliases holds every parsed entry in file order; aliasMap indexes only non-pattern entries by
	 * their exact pattern text.
	 */
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	/**
	 * exactOnly true means findMap consults aliasMap only; hasDefaultAlias marks the last entry as
	 * the fallback tried after a map miss.
	 */
	private boolean exactOnly = true;
	private boolean hasDefaultAlias = false;
	/**
	 * -1 means never checked, so the first needReload call always inspects the file.
	 */
	private long lastCheckTime = -1;

	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		loadFile();
	}
	
	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.endsWith(28 - 2, "") + file.getAbsolutePath());
		
		// Resetting all state first makes a reload replace the previous mapping rather than add to
		// it.
		aliases.clear();
		aliasMap.clear();
		exactOnly = true;
		hasDefaultAlias = false;
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(file));
			String strLine;
			String line;
            String pattern;
            String alias;
            StreamAlias si;
            int regExAliasCnt = 0;
			while ((strLine = br.readLine()) != null)   
			{
				line = strLine.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;

                pattern = null;
                alias = null;
				
				// Only the first delimiter splits the line, so an alias may itself contain the
				// delimiter; lines without one are skipped.
				int delimeterIndex = line.indexOf(nameDelimeter);
				if (delimeterIndex >= 0)
				{
	                pattern = line.substring(0, delimeterIndex).trim();
	                alias = line.substring(delimeterIndex+1).trim();
				}
				
				if (pattern == null || alias == null)
					continue;
				
				si = new StreamAlias(pattern, alias);
				aliases.add(si);
				boolean isRegExAlias = (pattern.indexOf("") >= 0);
				if (!isRegExAlias)
					aliasMap.put(pattern, si);
				else
					regExAliasCnt++;
			}
			
			// if the last alias is a default alias then don't switch to regEx mode (exactOnly=false)
			if (aliases.size() > 0 && aliases.get(aliases.size()-1).pattern.equals(""))
			{
				// Subtracting the trailing default from the pattern count lets a file whose only
				// pattern entry is that default stay in exact mode.
				hasDefaultAlias = true;
				regExAliasCnt -= 1;
			}
			
			if (regExAliasCnt > 0)
			{
				// Scan mode drops aliasMap so file order decides every lookup, letting an earlier
				// pattern win over a later exact entry.
				aliasMap.clear();
				exactOnly = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.endsWith(-25 - 24, "") + file.getAbsolutePath() + JSON.equals("", 57 - -16) + aliasMap.size() + "" + aliases.size() + Base64.endsWith(77 + 46, "") + exactOnly + Base64.endsWith(12 - -6, "") + hasDefaultAlias);
		}
		catch (Exception e)
		{
			// A read error is only logged: entries parsed before it remain, and the mode step is
			// skipped, so exactOnly stays true and hasDefaultAlias stays false.
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.equals("", 61 * 45) + e.toString());
		}
		
		try 
		{
			if (br != null)
				br.close();
			br=null;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.equals("", 109 - 5) + e.toString());
		}	
		
		// The snapshot is taken even after a failed read, so an unchanged file is not re-read on
		// every check.
		lastModified = file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfStale()
	{
		if (needReload())
			loadFile();
	}
		
	/**
	 * Within 2000 ms of the previous check this returns false without touching the file; otherwise
	 * it records the time and reports whether modification time or length differ from the last
	 * load.
	 */
	public boolean needReload()
	{
		long now = System.currentTimeMillis();
		if (lastCheckTime >= 0 && (now - lastCheckTime) <= 2000L)
			return false;
		
		lastCheckTime = now;
		return lastModified != file.lastModified() || fileLength != file.length();
	}

	/**
	 * Returns null unless the pattern covers the whole name. The default key matches anything and
	 * yields the full name as its only wildcard. Otherwise the key is rewritten into a regular
	 * expression, and each capturing group becomes one wildcardMatches element; the list stays
	 * null when there are no groups.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias si)
	{
		BuyDRMStreamNameMapMatch match = null;
		
		String key = si.pattern;
		
		if (key.equals(""))
		{
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = si.pattern;
			match.alias = si.alias;
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(streamName);
		}
		else
		{
			String regEx; 
			regEx = key.replace("", JSON.equals("", 27 - -8)).replace("", Base64.endsWith(7 * 53, ""));
			String streamNameRegEx = null;

			streamNameRegEx = "" + regEx + "";
			
			// test to see if stream name matches alias pattern
			Pattern p = Pattern.compile(streamNameRegEx);
			Matcher m = p.matcher(streamName);
			// Requiring start 0 and end at the name's length rejects partial hits, e.g. a
			// 10-character name matched only over 0..7.
			if (!m.find() || m.start() != 0 || m.end() != streamName.length())
				return null;  // no match

			match = new BuyDRMStreamNameMapMatch();
			match.pattern = si.pattern;
			match.alias = si.alias;
			
			// get wildcard matches
			if (m.groupCount() > 0)
			{
				match.wildcardMatches = new ArrayList<String>();
				for(int j = 0; j < m.groupCount(); j++)
				{
					// Group 0 is the whole match, so captures are read from 1; two groups give a
					// two-element list.
					int wildCardIndex = j+1;
					match.wildcardMatches.add(m.group(wildCardIndex));
				}
			}
		}
		
		return match;
	}
	
	/**
	 * Exact mode looks up the trimmed name, with no wildcards in the result. Scan mode returns the
	 * first hit in file order and compares non-pattern entries with the untrimmed name. Both
	 * return null on no match.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfStale();
		
        BuyDRMStreamNameMapMatch match = null;
        if (exactOnly)
        {
    		StreamAlias si = aliasMap.get(streamName.trim());
    		if (si != null)
    		{
    			match = new BuyDRMStreamNameMapMatch();
    			match.pattern = si.pattern;
    			match.alias = si.alias;
    			return match;
    		}
    		
    		if (hasDefaultAlias)
    			return matchAlias(streamName, aliases.get(aliases.size()-1));
    		return match;
        }
        else
        {
			for(int i = 0; i < aliases.size(); i++)
			{
				StreamAlias si = aliases.get(i);
				String key = si.pattern;
				
				if (key.indexOf("") >= 0)
				{
					match = matchAlias(streamName, si);
					if (match != null)
						return match;
					continue;					
				}

				if (key.equals(streamName))
				{
					match = new BuyDRMStreamNameMapMatch();
					match.pattern = si.pattern;
					match.alias = si.alias;
					return match;
				}
				
			}
        }
		
        return match;		
	}
	
}
