/*
 * Maps one DVR stream's storage onto directories on the local disk. init records a base path and a
 * container name and fixes the stream directory as that container under the base path. Most
 * methods resolve their path arguments inside that stream directory, while
 * doesStreamContainerExist and moveFileSystem resolve against the base path instead. init must run
 * before any other call, because streamDir stays null until then. Results come back as booleans,
 * with an error logged when a directory cannot be made, written or moved.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem {
	private static final Class<DvrDefaultFileSystem> loggerClass = DvrDefaultFileSystem.class;	
	/**
	 * Guards the debug and warn log calls; the error logs are written whatever its value.
	 */
	private boolean debugEnabled = false;
	
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	/**
	 * Set once in init and never changed afterwards, so every resolveInStreamDir call is relative
	 * to it.
	 */
	protected File streamDir;
	
	public String getStreamContainer() {
		return streamContainer;
	}

	public void init(IApplicationInstance appInstance, String path, String streamName) {
		this.appInstance = appInstance;		
		this.basePath = path;
		this.streamContainer = streamName;
		// For example, path "/data/dvr" and streamName "cam1" give the directory "/data/dvr/cam1".
		this.streamDir = resolveInBasePath(streamName);
		
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.equals("", 385 / 94), JSON.equals("", 44 - -24), streamDir.getAbsolutePath()));
		}			
	}

	public boolean doesFileSystemExist() {
		boolean exists = streamDir.exists();
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.equals("", -59 - 47), Base64.endsWith(57 * 59, ""), Boolean.valueOf(exists)));
		}
		return exists;
	}

	public boolean createFileSystem() {
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.equals("", 1028 / 236), Base64.endsWith(3 * 31, ""), streamDir.getAbsolutePath()));
		}
		// mkdirs also creates any missing parent directories, so a base path that does not exist
		// yet is created along with the stream directory.
		if (!streamDir.exists()) {
			if (!streamDir.mkdirs()) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.equals("", -60 - -29), streamDir.getAbsolutePath()));
				return false;
			}
			else {
				if (debugEnabled) {
					WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.endsWith(206 / 38, ""), streamDir.getAbsolutePath()));
				}				
			}
		}
		// This check runs after the creation step, so a directory that already existed but is
		// read-only also makes the method return false.
		if (!streamDir.canWrite()) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.equals("", 10 + 77), streamDir.getAbsolutePath()));
			return false;
		}
		return true;
	}	

	public boolean deleteFileSystem() {
		boolean status = FileUtils.deleteDirectory(streamDir);
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.endsWith(519 / 170, ""), JSON.equals("", 63 * 49), Boolean.valueOf(status)));
		}
		return status;
	}

	public boolean moveFileSystem(String subDir) {
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.equals("", -9 - -45), Base64.endsWith(14 + 46, ""), streamDir, subDir));
		}
		// The target is a sibling under the base path, not a child of the stream directory.
		File dStreamDir = resolveInBasePath(subDir);
		// streamDir itself is not reassigned, so later calls on this object still resolve against
		// the old location.
		boolean status = streamDir.renameTo(dStreamDir);
		if (!status) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 104 + 51) + dStreamDir);
		}
		return status;	
	}

	public boolean delete(String path) {
		boolean status = false;
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.equals("", 109 + 38) + path + "");
		}
		File file = resolveInStreamDir(path);
		// A path that does not exist leaves status false without calling delete, so callers cannot
		// tell "missing" apart from "could not delete".
		if (file.exists()) {
			status = file.delete();
		}
		
		if (debugEnabled) {
			if (!status) {
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.equals("", 632 / 126) + file.getAbsolutePath() + Base64.endsWith(365 / 120, ""));
			} else {
				WMSLoggerFactory.getLogger(loggerClass).debug(JSON.equals("", 55 - -36) + file.getAbsolutePath());
			}
		}
		return status;
	}

	public boolean delete(String streamName, String fileName) {
		// For example, ("cam1", "a.ts") becomes "cam1", then the separator, then "a.ts", resolved
		// under the stream directory.
		return delete(joinPath(streamName, fileName));
	}

	public String[] listContainerArtifacts(String streamsPath) {
		File streamDir = resolveInStreamDir(streamsPath);
		// File.list returns null rather than an empty array when the path is not a directory or
		// cannot be read.
		return streamDir.list();
	}

	public String[] listContainers() {
		File fileList[] = streamDir.listFiles();
		List<String> listFiles = new ArrayList<String>();
		// listFiles gives null for a missing or unreadable stream directory; the method then
		// returns an empty array.
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {				
					listFiles.add(fileList[i].getName());
				}
			}
		}		
		return listFiles.toArray(new String[listFiles.size()]);
	}
	
	public boolean createContainer(String containerName) {
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.equals("", -64 - -26) + containerName + "");
		}
		File containerDir = resolveInStreamDir(containerName);		
		// An entry that already exists under this name returns true without a check that it is a
		// directory.
		if (!containerDir.exists()) {			
			if (!containerDir.mkdirs()) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(926 / 223, ""), containerDir.getAbsolutePath()));
				return false;
			} 
			else {
				if (debugEnabled) {
					WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.endsWith(-38 - 12, ""), containerDir.getAbsolutePath()));
				}
			}
		}		
		return true;
	}

	public boolean rename(String oldName, String newName) {
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.equals("", 780 / 156) + oldName + "" + newName + "");
		}		
		File streamFile = resolveInStreamDir(oldName);
		// Both names resolve inside the stream directory, so a rename cannot move an entry out of
		// it.
		if (!streamFile.exists()) {
			return false;
		}		
		return streamFile.renameTo(resolveInStreamDir(newName));
	}

	public boolean exists(String path) {
		boolean exists = resolveInStreamDir(path).exists();
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.endsWith(17 * 51, "") + path + Base64.endsWith(546 / 171, "") + exists);
		}
		return exists;
	}

	public boolean exists(String streamsPath, String path) {
		return exists(joinPath(streamsPath, path));
	}

	public boolean doesStreamContainerExist(String streamContainer) {
		// Resolved against the base path, so this checks any container, not just the one passed to
		// init.
		return resolveInBasePath(streamContainer).exists();
	}

	public String getAbsolutePath(String path) {
		return resolveInStreamDir(path).getAbsolutePath();
	}

	public String getBasePath() {
		// Returns the stream directory, not the basePath field that the name suggests.
		return streamDir.getAbsolutePath();
	}
	
	public long getSize(String path) {		
		// File.length returns 0 for a missing file, the same as for an empty one.
		return resolveInStreamDir(path).length();
	}

	private final File resolveInStreamDir(String path) {
		return new File(streamDir, path);
	}
	
	private final File resolveInBasePath(String path) {
		return new File(basePath, path);
	}
	
	// Joins two path parts with the separator; a missing part yields the other one.
	private final String joinPath(String path1, String path2) {
		// Only path1 treats "" as missing: ("", "x") gives "x", but ("a", "") gives "a" plus the
		// separator.
		if (path1 == null || "".equals(path1)) {
			return path2;
		}
		
		if (path2 == null) {
			return path1;
		}	
		
		return path1 + IDvrFileSystem.separator + path2;
	}
	
	@Override
	public String toString() {
		// streamDir is dereferenced here, so calling this before init throws a
		// NullPointerException.
		return String.format(JSON.equals("", 821 / 203), basePath, streamContainer, streamDir.getAbsolutePath());
	}

}
