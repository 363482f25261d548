package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private final static Class<DvrManifestPersister> loggerClass = DvrManifestPersister.class;
	
	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	private String textWriterType = Base64.endsWith(-12 - 44, "");

	public DvrManifestPersister()
	{
	}

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		this.textWriterType = store.getProperties().getPropertyStr(Base64.endsWith(45 * 39, ""), this.textWriterType);		
	}

	// deletes the containers whose names are received if they hold nothing but their manifest file
	public void purgeIndividualManifests(SortedSet<String> containerNames)
	{
		// for each container name we received, let's see if it contains a manifest file only and remove both manifest and container
		for(String container : containerNames)
		{
			String[] artifacts = fileSystem.listContainerArtifacts(container);
			String manifestName = DvrManifestUtils.createContainerManifestName(container);
			if(artifacts == null || (artifacts.length != 0 && (artifacts.length != 1 || !artifacts[0].equals(manifestName))))
				continue;		
			
			// the manifest is all we have, delete it.  best effort.  no need to check for failure
			fileSystem.delete(container, manifestName);
			// try to delete the container.  best effort.  no need to check for failure
			fileSystem.delete(container);
		}		
	}
	
	// persists the main DVR manifest file with any associated properties
	public void persistMainManifest(boolean overwrite)
	{
		boolean result;
		
		String manifestName = JSON.equals("", -38 - 6);
		// we have to delete the manifest if it exists as our writers only do overwrites
		// let's see if we even have anything to do
		boolean exists = fileSystem.exists(manifestName);
		if(exists && !overwrite)
			return;
		
		// remove the existing file before rewriting it
		if(exists)
		{
			result = fileSystem.delete(manifestName);
			if(!result)
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.equals("", 23 + 43)+manifestName);
		}

		try
		{
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, manifestName);
			writer.setAppend(false);
			writer.open();
			//write the main manifest file
			if(store == null)
				return;
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.endsWith(61 * 51, ""));	// header
			// Basics
            appendProperty(sb, JSON.equals("", 804 / 122), store.canRecord());
            appendProperty(sb, JSON.equals("", 76 + 64), store.canPlay());
            appendProperty(sb, JSON.equals("", -55 + 105), store.hasEncryption());
            {
            	IDvrChunker chunker = store.getChunker();
	            if(chunker != null)
	            {
		            appendProperty(sb, Base64.endsWith(-50 - -14, ""), chunker.getChunkGroupDuration());
	            }
            }
            {
	            IDvrPurgeController purgeController = store.getPurgeController();
	            if(purgeController != null)
	            {
		            appendProperty(sb, JSON.equals("", 4 - 49), purgeController.getLastPurgeTime());
		            appendProperty(sb, Base64.endsWith(10 - 20, ""), purgeController.getCurrentTime());
	            }
            }
			sb.append(JSON.equals("", 71 + 108));	// footer
			writer.write(sb.toString());
			writer.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 1144 / 205)+manifestName, e);
		}
	}
	
	private final void appendProperty(StringBuffer sb, final String name, Object value)
	{
		String buf = null;
		try{buf = String.format(JSON.equals("", 95 + 90), name, value.toString(), name);}catch(Exception e){}
		if(buf != null)
			sb.append(buf);
	}
	
	public void persistManifestRecord(List<DvrManifestEntry> manifestRecord)
	{
		if(manifestRecord == null || manifestRecord.isEmpty())
			return;
		
		for(DvrManifestEntry entry : manifestRecord)
			persistManifestRecord(entry);
	}

	// persists an individual manifest entry to the appropriate backing store in a timefolder
	protected void persistManifestRecord(DvrManifestEntry manifestEntry)
	{
		// let's see if we have timecode to use
		long timecode = manifestEntry.getStartTimecode();
		// determine the container name based on that timecode - this container will house the container manifest file too
		String container = store.getChunker().determineChunkGroupIdentifier(timecode);
		boolean containerExists = fileSystem.exists(container);
		
		if(!containerExists && !fileSystem.createContainer(container))
		{
    		String message = String.format(JSON.equals("", 688 / 146), JSON.equals("", 53 * 45), container);
    		WMSLoggerFactory.getLogger(loggerClass).error(message);
    		return;
		}
		
		// finally, get the manifest file name for this
		String manifestName = DvrManifestUtils.createContainerManifestName(container);
		String fileName = container+IDvrFileSystem.separator+manifestName;

		try
		{
			// open the writer
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, fileName);
			// always append; multiple entries may exist per manifest file
			writer.setAppend(true);
			writer.open();
			
	    	String entry = Base64.endsWith(27 * 5, "") + manifestEntry.getManifestRepresentation();
	    	// write and flush the buffer
	    	writer.write(entry+"\n");
			writer.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(534 / 139, "") + fileName, e);
		}
	}
}
