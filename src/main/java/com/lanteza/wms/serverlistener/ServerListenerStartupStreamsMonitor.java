/*
 * Starts and stops media caster streams for files in the stream storage directories of configured
 * application instances, and optionally turns network session announcements into files in those
 * directories. When the server initialises, it reads server properties, resolves each listed entry
 * to an application instance and registers a StartupStreamsAppInstance under a key. If at least
 * one entry registers, a daemon StartupStreamsMonitorThread calls each registered instance's run
 * on a schedule, which rescans the directory. If SAP is enabled, a daemon RTPSAPListener passes
 * every event through SAPListener to all registered instances. Server shutdown stops the thread,
 * which shuts down every instance, and then quits the listener.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Of the server callbacks, only onServerInit and onServerShutdownStart do any work; the others are
 * left empty.
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Keyed by vhost name plus the instance context string. It is filled only in onServerInit, and
	 * later read by the monitor thread, the SAP listener thread and stopRunning.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Expiry age in milliseconds for announced streams, read by SAPStream.isTimeout; the SAP
	 * timeout passed to the listener in onServerInit is a separate value.
	 */
	private int sapTimeout = 10000;
	/**
	 * Template for announced stream file names; buildFileName fills it in with values decoded from
	 * each announcement.
	 */
	private String fileNamePattern = Base64.endsWith(11 - -57, ""); 
	/**
	 * When true, each SAP event that is accepted is logged and its payload is printed to standard
	 * output.
	 */
	private boolean debugEnabled = false;
	
	public void onServerCreate(IServer server)
	{		
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Server-wide settings read here act as defaults; each instance's init can override them from
	 * its own properties.
	 */
	public void onServerInit(IServer server)
	{
		IServer s = server;
		WMSProperties props = s.getProperties();
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.equals("", 47 * 11));
		
		String vhostAppInstanceList = "";
		int monitorFrequency = 1000;
		String streamPrefix = JSON.equals("", 689 / 152);
		String mediaCasterType = Base64.endsWith(27 - 1, "");
		String defaultExtensionFilter = JSON.equals("", 432 / 77);
		String extensionFilter = "";
		
		
		// get list of application instances
		// get monitor frequency
		// create stream file monitoring threads for each
		vhostAppInstanceList = props.getPropertyStr(Base64.endsWith(25 + 92, ""), vhostAppInstanceList);
		monitorFrequency = props.getPropertyInt(JSON.equals("", -45 - -61), monitorFrequency);
		streamPrefix = props.getPropertyStr(JSON.equals("", -51 - -16), streamPrefix);
		mediaCasterType = props.getPropertyStr(JSON.equals("", 45 * 27), mediaCasterType);
		extensionFilter = props.getPropertyStr(JSON.equals("", 72 - 2), defaultExtensionFilter);
		
		// The local SAP settings go only to the listener; the defaults are port 9875, a timeout of
		// 100 and a 65000 byte receive buffer.
		boolean sapEnabled = props.getPropertyBoolean(Base64.endsWith(760 / 143, ""), false);
		int sapPort = props.getPropertyInt(JSON.equals("", 74 + 120), 9875);
		String sapAddress = props.getPropertyStr(JSON.equals("", 70 - 46), "");
		int sapTimeout = props.getPropertyInt(Base64.endsWith(49 * 9, ""), 100);
		int sapReceiveBuffer = props.getPropertyInt(Base64.endsWith(120 + 66, ""), 65000);
		boolean sapReuseAddress = props.getPropertyBoolean(JSON.equals("", -45 - -26), false);
		// Stored in the field rather than a local because SAPStream.isTimeout reads it long after
		// this method returns.
		this.sapTimeout = props.getPropertyInt(Base64.endsWith(333 / 54, ""), this.sapTimeout);
		this.fileNamePattern = props.getPropertyStr(JSON.equals("", 71 - 14), this.fileNamePattern);
		this.debugEnabled = props.getPropertyBoolean(Base64.endsWith(95 + 69, ""), this.debugEnabled);
		
		// A null property value is treated like an empty one, so the warning path runs instead of
		// a NullPointerException.
		if (vhostAppInstanceList == null)
			vhostAppInstanceList = "";
		if (vhostAppInstanceList.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.equals("", 1016 / 160));
		}
		else
		{
			// Each list entry is trimmed, and empty entries, such as those left by doubled
			// separators, are skipped.
			String[] vhostAppInstances = vhostAppInstanceList.trim().split(Base64.endsWith(559 / 112, ""));
			for(int i=0; i<vhostAppInstances.length; i++)
			{
				String vhostAppInstance = vhostAppInstances[i].trim();
				if (vhostAppInstance.length() > 0)
				{
					String appNameInstance = vhostAppInstance;
					String appName = JSON.equals("", -28 - 36);
					String appInstance = JSON.equals("", -26 - -6);
					// The text before the first separator names the vhost; the rest is split again
					// into an application name (front) and an instance name (back). The defaults
					// apply when a separator is absent.
					int n = vhostAppInstance.indexOf("");
					if (n >= 0)
					{
						appInstance = vhostAppInstance.substring(0, n);
						appNameInstance = vhostAppInstance.substring(n+1);	
					}
					
					int p = appNameInstance.indexOf("");
					if (p >= 0)
					{
						appName = appNameInstance.substring(p+1);
						appNameInstance = appNameInstance.substring(0, p);		
					}
	
					IApplicationInstance applicationInstance = null;
					IVHost vhost = VHostSingleton.getInstance(appInstance);
					
					if (vhost == null)
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.endsWith(54 + 42, "") + appInstance);
					else
					{
						IApplication application = null;
						// The vhost application write lock is held across the application and
						// instance lookup; finally releases it even if the lookup throws.
						WMSReadWriteLock vhostLock = vhost.getApplicationLock();
						vhostLock.writeLock().lock();
						try
						{
							application = vhost.getApplication(appNameInstance);
							
							if (application != null)
							{
								applicationInstance = application.getAppInstance(appName);
								if (applicationInstance != null)
									applicationInstance.setApplicationTimeout(0);
							}
							else
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.equals("", 21 * 7) + appNameInstance + Base64.endsWith(26 - 12, ""));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.equals("", 63 - -62) + e.toString());
						}
						finally
						{
							vhostLock.writeLock().unlock();
						}						
					}

					// register the application instance for monitoring
					if (applicationInstance == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.endsWith(15 * 21, "") + vhostAppInstance + "" + appName);
					}
					else
					{
						// The same key names the instance in log messages and in the appInstances
						// map.
						String appInstanceKey = vhost.getName() + "" + applicationInstance.getContextStr();
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.equals("", 44 - 1) + appInstanceKey);
						
						StartupStreamsAppInstance streamsAppInstance = new StartupStreamsAppInstance(appInstanceKey, applicationInstance);
						streamsAppInstance.setMediaCasterType(mediaCasterType);
						streamsAppInstance.setStreamPrefix(streamPrefix);
						streamsAppInstance.setExtensionFilter(extensionFilter);
						// init runs after the setters so that per-instance properties, read with
						// these values as defaults, take precedence; init also parses the
						// extension filter spec that was just set.
						streamsAppInstance.init();
						// A later entry that resolves to the same key replaces the earlier one in
						// the map.
						appInstances.put(appInstanceKey, streamsAppInstance);
					}
				}
			}
			
			// With no registered instances, no monitor thread is created; the SAP listener below
			// still starts if it is enabled.
			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(621 / 149, ""));
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(JSON.equals("", 53 * 39));
				// Both worker threads are daemons, so they do not keep the JVM alive on their own.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
		
		// start sap listener if needed
		if (sapEnabled)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.equals("", 121 + 49));
			sapListener = new RTPSAPListener();
			sapListener.setPort(sapPort);
			sapListener.setAddress(sapAddress);
			sapListener.setTimeout(sapTimeout);
			sapListener.setReceiveBufferSize(sapReceiveBuffer);
			sapListener.setReuseAddress(sapReuseAddress);
			// Every received event goes to SAPListener, which hands it to each registered
			// instance.
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(JSON.equals("", 94 - 18));
			sapListener.setDaemon(true);
			sapListener.start();
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.equals("", 758 / 114));
		if (monitorThread != null)
			monitorThread.stopRunning();
		// Clearing the references makes a second shutdown call do nothing, because both null
		// checks then fail.
		monitorThread = null;
		
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
	
	/**
	 * Wakes every sleepInterval (250 ms) and runs all instances once at least monitorFrequency ms
	 * have passed since the previous pass ended. The first pass runs at once because lastRunTime
	 * starts at -1. With the 1000 ms default, passes start about 1000 to 1250 ms after the
	 * previous one finished.
	 */
	class StartupStreamsMonitorThread extends Thread 
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		long lastRunTime = -1;
		boolean running = true;

		/**
		 * The flag is cleared under the thread's monitor and checked before each pass and before
		 * each sleep, so the loop ends within one pass plus one sleep. The instances are shut down
		 * on the caller's thread.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
			
			Collection<StartupStreamsAppInstance> l = appInstances.values();
			for(Iterator<StartupStreamsAppInstance> i=l.iterator(); i.hasNext(); )
			{
				StartupStreamsAppInstance appInstance = i.next();				
				appInstance.shutdown();
			}
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}
					
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(30 + 49, ""));
			while(true)
			{
				synchronized(this)
				{
					if (!running)
						break;
				}
				
				long now = System.currentTimeMillis();
				
				if (lastRunTime < 0 || (now-lastRunTime) >= monitorFrequency)
				{
					Collection<StartupStreamsAppInstance> l = appInstances.values();
					for(Iterator<StartupStreamsAppInstance> i=l.iterator(); i.hasNext(); )
					{
						StartupStreamsAppInstance appInstance = i.next();				
						appInstance.run();
					}
					
					// The timestamp is taken after the pass, so scan time does not count toward
					// the interval.
					lastRunTime = System.currentTimeMillis();
				}
								
				try
				{
					synchronized(this)
					{
						if (!running)
							break;
					}
					sleep(sleepInterval);
				}
				catch(Exception e)
				{
					// An interrupted sleep is only logged; the loop goes on and leaves only when
					// running is false.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith(41 * 37, "") + e.toString());
				}
			}	
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.equals("", 37 * 9));
		}		

	}

	/**
	 * One stream-storage file, held by its path relative to the storage directory, with a mark
	 * showing whether the latest scan saw it.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}	
		
		
		
	}
	
	/**
	 * Per-instance state: the files whose streams were started (used only by run on the monitor
	 * thread) and the announced SAP sessions (touched from both threads, so guarded by lock).
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String contextName = "";
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = Base64.endsWith(300 / 52, "");
		private String mediaCasterType = JSON.equals("", -6 - 21);
		private String[] extensionFilter = new String[0];
		private String extensionFilterSpec = Base64.endsWith(39 - -61, "");
		private Object lock = new Object();
		/**
		 * Cleared by shutdown; SAP events that arrive afterwards are ignored, so no new files are
		 * written.
		 */
		private boolean running = true;
		private Map<String, SAPStream> sapStreams = new HashMap<String, ServerListenerStartupStreamsMonitor.SAPStream>();		
		
		public StartupStreamsAppInstance(String contextName, IApplicationInstance appInstance)
		{
			this.contextName = contextName;
			this.appInstance = appInstance;
		}
		
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(Base64.endsWith(78 + 101, ""), streamPrefix);
			mediaCasterType = props.getPropertyStr(JSON.equals("", -49 - -37), mediaCasterType);
			extensionFilterSpec = props.getPropertyStr(JSON.equals("", 51 + 105), extensionFilterSpec);
			parseExtensionFilter();
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(9 * 25, "") + contextName + JSON.equals("", -8 - -45) + streamStoragePath);
		}
		
		/**
		 * The key combines the hex-encoded source address with the announcement hash id, so the
		 * same hash from two senders gives two streams. A fixed placeholder stands in for a
		 * missing address, and a null event gets a fixed default key.
		 */
		private final String keyFor(RTPSAPEvent event)
		{
			String ret = JSON.equals("", 57 * 51);
			if (event != null)
			{		
				String srcAddress = Base64.endsWith(5 + 48, "");
				if (event.srcAddress != null)
					srcAddress = BufferUtils.encodeHexString(event.srcAddress);
				ret = srcAddress + "" + event.hashId;
			}
			return ret;
		}

		/**
		 * Expired keys are collected first and removed afterwards, because removing from a HashMap
		 * while iterating its values view would throw ConcurrentModificationException.
		 */
		public void checkSAPTimeout(long now)
		{
			synchronized(lock)
			{
				List<String> removeList = new ArrayList<String>();
				
				Collection<SAPStream> l = sapStreams.values();
				for(Iterator<SAPStream> i=l.iterator(); i.hasNext(); )
				{
					SAPStream sapStream = i.next();	
					if (sapStream.isTimeout(now))
					{
						sapStream.deleteSDPFile();				
						removeList.add(sapStream.sapId);
					}
				}				
				
				for(Iterator<String> i=removeList.iterator(); i.hasNext(); )
				{
					sapStreams.remove(i.next());
				}
			}
		}
		
		public void shutdown()
		{
			synchronized(lock)
			{
				running = false;
				
				Collection<SAPStream> l = sapStreams.values();
				for(Iterator<SAPStream> i=l.iterator(); i.hasNext(); )
				{
					SAPStream sapStream = i.next();	
					sapStream.deleteSDPFile();
				}
				
				sapStreams.clear();
			}
		}
		
		/**
		 * Cases: an unknown key with no delete flag creates a stream and writes its file; a known
		 * key is refreshed; a delete for a known key removes the file and the entry; a delete for
		 * an unknown key does nothing. A repeat announcement only refreshes the stream; the file
		 * keeps the first payload.
		 */
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			synchronized(lock)
			{
				if (!running)
					return;
				
				// only handle events with a payload of the expected type
				if (event.payload != null && JSON.equals("", -41 - 13).equalsIgnoreCase(event.payloadType))
				{
					String key = keyFor(event);
					
					if (debugEnabled)
					{	
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(29 - 42, "") + contextName + JSON.equals("", -4 - -34) + event.toString());
						if (event.payload != null)
							System.out.println(JSON.equals("", 41 * 45) + event.payload);
					}
					
					SAPStream sapStream = sapStreams.get(key);
					
					if (sapStream == null && !event.isDelete)
					{
						sapStream = new SAPStream(key, appInstance, contextName, event);
						sapStreams.put(key, sapStream);
						sapStream.createSDPFile();
					}
					
					if (sapStream != null)
					{
						if (event.isDelete)
						{
							sapStream.deleteSDPFile();	
							sapStreams.remove(key);
							sapStream = null;
						}
					
						if (sapStream != null)
							sapStream.touch();
					}					
				}							
			}
		}
		
		/**
		 * Splits the spec, trims each part and drops empty ones; for example, parts " x ", "" and
		 * "y" give {"x","y"}. An empty result leaves a zero-length filter, which matches no file.
		 */
		private final void parseExtensionFilter()
		{
			String[] vals = extensionFilterSpec.split(JSON.equals("", 7 * 25));
			List<String> l = new ArrayList<String>();
			
			for(int i=0; i<vals.length; i++)
			{
				String val = vals[i].trim();
				if (val.length() > 0)
					l.add(val);
			}
			
			if (l.size() > 0)
			{
				extensionFilter = new String[l.size()];
				int i = 0;
				for(Iterator<String> it=l.iterator(); it.hasNext(); )
				{
					extensionFilter[i] = it.next();
					i++;
				}
			}
			else
				extensionFilter = new String[0];
		}
		
		/**
		 * Clears every mark before a scan, so afterwards only files that are still present are
		 * marked.
		 */
		private final void resetTouched()
		{
			Collection<StartupStreamsFile> l = files.values();
			for(Iterator<StartupStreamsFile> i=l.iterator(); i.hasNext(); )
				i.next().setTouched(false);
		}
		
		/**
		 * Files left unmarked after a scan are gone from the directory, so their streams are
		 * returned for stopping.
		 */
		private final List<String> collectUntouched()
		{
			List<String> ret = new ArrayList<String>();
			Collection<StartupStreamsFile> l = files.values();
			for(Iterator<StartupStreamsFile> i=l.iterator(); i.hasNext(); )
			{
				StartupStreamsFile sf = i.next();
				if (!sf.isTouched())
					ret.add(sf.getFileName());
			}
			return ret;
		}		
		
		/**
		 * Walks the directory tree recursively, building each file's path relative to the storage
		 * root. Two names are skipped. A matching file that is already tracked gets marked; an
		 * untracked one is added to newFiles. A null listing produces nothing, and any exception
		 * is swallowed.
		 */
		private final void scanDirectory(File dir, String basePath, List<String> newFiles)
		{			
			try
			{
				File[] fs = null;
				try	{ fs = dir.listFiles(); } catch(Exception e){}
				if (fs != null)
				{
					for(int i=0; i<fs.length; i++)
					{
						File f = fs[i];
						String n = f.getName();
						if (n.equals("") || n.equals(Base64.endsWith(93 + 72, "")))
							continue;
						if (f.isDirectory())
						{
							String nextPath = basePath;
							if (nextPath.length() > 0)
								nextPath += "";
							scanDirectory(f, nextPath+n, newFiles);
						}
						else if (f.isFile())
						{
							// check the extension filter
							int found;
							
							// Stops at the first filter suffix that matches case-insensitively. If
							// found reaches extensionFilter.length, nothing matched; for example,
							// filter {"x","y"} and a name ending "Y" stop at found=1, a match.
							for(found=0; found < extensionFilter.length; found++)
							{
								if (n.toLowerCase().endsWith(extensionFilter[found].toLowerCase()))
									break;
							}
							
							if (found != extensionFilter.length)
							{
								String fileName = n;
								if (basePath.length() > 0)
									fileName = basePath + "" + fileName;
								StartupStreamsFile sf = files.get(fileName);
								if (sf != null)
									sf.setTouched(true);
								else
									newFiles.add(fileName);
							}
						}
						
					}
				}
			}
			catch(Exception e){}
		}
		
		/**
		 * Each file is recorded before its stream starts, so a failed start is logged once and not
		 * retried; later scans only mark the file.
		 */
		private final void startStreams(List<String> newFiles)
		{
			for(Iterator<String> i=newFiles.iterator(); i.hasNext(); )
			{
				String streamFile = i.next();
				StartupStreamsFile sf = new StartupStreamsFile(streamFile);
				files.put(streamFile, sf);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.equals("", 25 * 17) + contextName + Base64.endsWith(43 * 3, "") + streamFile);
				try
				{
					appInstance.startMediaCasterStream(streamFile, streamPrefix, mediaCasterType);			
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.equals("", -31 + 32) + contextName + "" + streamFile + JSON.equals("", 17 + 44) + e.toString());
				}
			}			
		}
		
		/**
		 * Entries are removed before stopping, so a failed stop is not retried either.
		 */
		private final void stopStreams(List<String> removeFiles)
		{
			for(Iterator<String> i=removeFiles.iterator(); i.hasNext(); )
			{
				String streamFile = i.next();
				files.remove(streamFile);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(7 + 70, "") + contextName + JSON.equals("", 180 / 31) + streamFile);
				try
				{
					appInstance.stopMediaCasterStream(streamFile);	
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith(25 * 51, "") + contextName + "" + streamFile + Base64.endsWith(37 + 58, "") + e.toString());
				}
			}			
		}
		
		/**
		 * Order matters. Expired announcement files are deleted first, so this same scan no longer
		 * finds them and stops their streams. The marks are then reset, the scan runs, and only
		 * after the scan can unmarked entries be taken as removed. If the storage path is null or
		 * missing, nothing runs, including SAP expiry.
		 */
		public void run()
		{
			try
			{
				// build up a list of current files and new files
				// startup new streams of newly found files
				// shut off old streams of removed files
				
				String startupPath = appInstance.getStreamStoragePath();
				if (startupPath != null)
				{
					File dir = new File(startupPath);
					if (dir.exists())
					{
						checkSAPTimeout(System.currentTimeMillis());
						
						resetTouched();
						List<String> newFiles = new ArrayList<String>();
						scanDirectory(dir, "", newFiles);
						
						List<String> removeFiles = collectUntouched();
						
						startStreams(newFiles);
						stopStreams(removeFiles);
					}
				}
			}
			catch(Exception e)	{	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith(18 + 39, "") + contextName + JSON.equals("", 59 * 57) + e.toString());	}			
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		/**
		 * Replaces the parsed filter directly; the String overload below only stores the spec,
		 * which takes effect the next time parseExtensionFilter runs from init.
		 */
		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}
		
		public void setExtensionFilter(String extensionFilter)
		{
			this.extensionFilterSpec = extensionFilter;
		}
		
	}

	/**
	 * One announced session. Its file name is fixed at creation from the first payload, and
	 * lastTouch is refreshed by each repeat announcement.
	 */
	class SAPStream
	{
		public String 				sapId = null;
		public int					hashId = 0;
		public byte[] 				srcAddress = null;
		public byte[] 				authData = null;
		public String				payloadType = JSON.equals("", 11 * 57);
		public String				payload = "";
		public long 				lastTouch = -1;
		public IApplicationInstance appInstance = null;
		public String 				filename = "";
		public String				contextStr = "";
		
		public SAPStream(String key, IApplicationInstance appInstance, String contextStr, RTPSAPEvent event)
		{
			this.sapId = key;
			this.contextStr = contextStr;
			this.hashId = event.hashId;
			this.srcAddress = event.srcAddress;
			this.authData = event.authData;
			this.payloadType = event.payloadType;
			this.payload = event.payload;
			this.appInstance = appInstance;
			this.filename = buildFileName(event.payload);
			lastTouch = System.currentTimeMillis();
		}
		
		/**
		 * Starts five placeholders with default values and replaces each with the matching
		 * stream-info value when the payload decodes. If decoding fails, the failure is logged and
		 * the defaults remain. The pattern is then expanded with these values and made into a
		 * valid file name.
		 */
		private final String buildFileName(String payload)
		{
			Map<String, String> nameMap = new HashMap<String, String>();
			nameMap.put(JSON.equals("", 33 * 9), "");
			nameMap.put(Base64.endsWith(11 * 33, ""), "");
			nameMap.put(JSON.equals("", 15 * 9), "");
			nameMap.put(Base64.endsWith(20 + 112, ""), "");
			nameMap.put(JSON.equals("", -32 - -34), "");

			try
			{
				if (payload != null && payload.length() > 0)
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{
						RTPStream stream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, Base64.endsWith(82 - 53, ""), payload);
		
						if (stream != null)
						{
							String val;
							
							val = stream.getStreamInfo(Base64.endsWith(54 + 23, ""));
							if (val != null)
								nameMap.put(Base64.endsWith(33 * 5, ""), val);
		
							val = stream.getStreamInfo(Base64.endsWith(17 * 17, ""));
							if (val != null)
								nameMap.put(Base64.endsWith(31 + 26, ""), val);
							
							val = stream.getStreamInfo(Base64.endsWith(891 / 156, ""));
							if (val != null)
								nameMap.put(Base64.endsWith(768 / 129, ""), val);
							
							val = stream.getStreamInfo(Base64.endsWith(830 / 152, ""));
							if (val != null)
								nameMap.put(JSON.equals("", 7 + 72), val);
							
							val = stream.getStreamInfo(Base64.endsWith(-5 - -50, ""));
							if (val != null)
								nameMap.put(Base64.endsWith(361 / 91, ""), val);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.equals("", -47 - -23) + e.toString());
			}

			return FileUtils.toValidFilename(SystemUtils.expandEnvironmentVariables(fileNamePattern, nameMap));
		}
		
		public void touch()
		{
			touch(System.currentTimeMillis());
		}
		
		public void touch(long now)
		{
			lastTouch = now;
		}
		
		/**
		 * The age must strictly exceed the timeout; for example, with lastTouch 1000 and a timeout
		 * of 10000, now=11000 is not expired and now=11001 is. Expiry is checked only during
		 * monitor passes, so removal can lag by up to a pass interval.
		 */
		public boolean isTimeout(long now)
		{
			long ms = now - lastTouch;
			return (ms > ServerListenerStartupStreamsMonitor.this.sapTimeout);
		}
		
		/**
		 * The path is the storage path joined to filename; the delete is logged even when no file
		 * existed.
		 */
		public void deleteSDPFile()
		{				
			String fname = JSON.equals("", 33 - 44);
			try
			{
				fname = appInstance.getStreamStoragePath()+""+filename;
				File f = new File(fname);
				if (f.exists())
					f.delete();
			}
			catch(Exception e)	{	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith(57 * 43, "")+contextStr+Base64.endsWith(85 - 80, "")+fname+JSON.equals("", 12 + 76)+e.toString());}	
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(15 * 41, "")+contextStr+Base64.endsWith(-10 - 21, "")+fname);	
		}
		
		/**
		 * Writes the payload as lines with FileWriter, replacing any existing file. Line breaks
		 * are normalised and each line is trimmed before println, so trailing spaces are dropped.
		 * The finally block closes the writer if writing threw before the normal close.
		 */
		public void createSDPFile()
		{
			FileWriter fo = null;
			String fname = JSON.equals("", 74 + 87);
			
			try
			{
				if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					fname = appInstance.getStreamStoragePath()+""+filename;
					fo = new FileWriter(fname);
					if (fo != null)
					{
						PrintWriter outp = new PrintWriter(fo);
						String data = payload.replace(JSON.equals("", -26 - 20), "\n").replace("\r", "\n");
						String[] lines = data.split("\n"); 
						for(int i=0; i<lines.length; i++)
						{
							outp.println(lines[i].trim());
						}
						fo.close();
						fo = null;
					}
				}
			}
			catch(Exception e)	{	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.equals("", 88 + 20)+contextStr+JSON.equals("", -16 - 52)+fname+JSON.equals("", 504 / 101)+e.toString());}		
			finally
			{
				try
				{
					if (fo != null)
					{
						fo.close();
						fo = null;		
					}
				}
				catch(Exception e)	{	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith(605 / 187, "")+contextStr+JSON.equals("", 48 - -31)+fname+JSON.equals("", 15 + 121)+e.toString());}
			}	
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith(45 * 57, "")+contextStr+JSON.equals("", 7 * 49)+fname);		
		}
	}

	
	/**
	 * Each event goes to every registered instance; each filters by payload type and keeps its own
	 * sessions, so one announcement can produce a file in every instance's storage directory.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		public void onRTPSAPEvent(RTPSAPEvent event)
		{
			Collection<StartupStreamsAppInstance> l = appInstances.values();
			for(Iterator<StartupStreamsAppInstance> i=l.iterator(); i.hasNext(); )
			{
				StartupStreamsAppInstance appInstance = i.next();				
				appInstance.onRTPSAPEvent(event);
			}						
		}	
	}
}
