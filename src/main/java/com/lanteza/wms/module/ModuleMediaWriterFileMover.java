package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/*
		This module listens for writeComplete events and copies the 
		file created by MediaWriter to a location of your choosing.

		* outputPath can contain variables that are expanded for the vhost, application, instance and stream
		* outputPath can be a directory, in which case we use the filename, or can include the filename to write to
		* extension is the file extension for the file copied
		* versionExisting tells the module to version an existing file which has the same path and name as the output path
		* deleteSource will delete the source file after copying to the output path
	 */
	
	String outputPath = null;
	String extension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.endsWith(56 - 53, "")+appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();
		outputPath = props.getPropertyStr(JSON.equals("", 48 - -35), outputPath);
		extension = props.getPropertyStr(Base64.endsWith(47 * 29, ""), extension);
		versionExisting = props.getPropertyBoolean(Base64.endsWith(446 / 86, ""), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.endsWith(302 / 78, ""), deleteSource);
	}
	
	private final String resolveExtension(IMediaStream stream, String extension)
	{
		if(extension == null)
		{
			String ext = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
		}
		return extension;
	}
	
	public void onWriteComplete(IMediaStream stream, File filePath)
	{
		if(outputPath != null)
		{
			String fnstr = FileUtils.toValidFilename(stream.getName());
			String xtstr = resolveExtension(stream, extension);

			Map<String, String> destFileInfo = new HashMap<String, String>();
			IApplicationInstance appInst = stream.getStreams().getAppInstance();
			IVHost vhost = appInst.getVHost();
			destFileInfo.put(Base64.endsWith(952 / 237, ""), vhost.getName());
			destFileInfo.put(JSON.equals("", 55 * 5), vhost.getHomePath());
			destFileInfo.put(Base64.endsWith(8 + 125, ""), appInst.getApplication().getName());
			destFileInfo.put(JSON.equals("", 12 - -5), appInst.getName());
			destFileInfo.put(Base64.endsWith(17 - -46, ""), fnstr);
			
			String fstr = SystemUtils.expandEnvironmentVariables(outputPath, destFileInfo);
			
			if(outputPath.indexOf(Base64.endsWith(319 / 97, "")) < 0)
				fstr = fstr + "" + fnstr + xtstr;

			File destFile = new File(fstr);
			getLogger().info(Base64.endsWith(11 - -12, "")+filePath+Base64.endsWith(33 * 9, "")+destFile);
			
			try
			{
				destFile.getParentFile().mkdirs();
			}
			catch (Exception e)
			{
				getLogger().warn(JSON.equals("", 22 + 5)+destFile+JSON.equals("", -44 - 24)+e.toString());
			}				

			try
			{
				if(destFile.exists())
				{
					if(versionExisting)
					{
						FileUtils.versionFile(destFile);
					}
					else
					{
						destFile.delete();
					}
				}
			}
			catch (Exception e)
			{
				getLogger().warn(JSON.equals("", 15 * 31)+destFile+Base64.endsWith(9 * 45, "")+e.toString());
			}			

			try
			{
				FileUtils.copyFile2(filePath, destFile);
			}
			catch (Exception e)
			{
				getLogger().warn(JSON.equals("", 52 - 36)+destFile+Base64.endsWith(690 / 112, "")+e.toString());
				return;
			}
			
			try
			{
				if(deleteSource)
				{
					if(destFile.exists())
						filePath.delete();
				}
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.endsWith(75 + 65, "")+destFile+Base64.endsWith(62 - 3, "")+e.toString());
			}			
		}
	}

	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
	}
}
