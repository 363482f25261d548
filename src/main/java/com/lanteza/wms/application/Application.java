/*
 * Holds one named application on a virtual host and manages its application instances, which are
 * created on first lookup, kept in a map guarded by the host's application read/write lock, and
 * torn down by shutdown calls or by the periodic watchdog once idle. The watchdog copies the
 * instance names under a read lock, checks each one under the write lock plus that instance's
 * clients lock, and runs the instance's own watchdog after all locks are released. IO statistics
 * are gathered by having every instance add its counts into this object's counters. Connection and
 * license events from each instance are mirrored into application-level counters by notifier
 * objects, which also run a key check that stops the process on mismatch; validation requests are
 * passed on to the host's validators.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String appName = "";
	/**
	 * Keyed by the name after ApplicationInstance.fixName; every read and write of this map
	 * happens under vHost.getApplicationLock().
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vHost = null;
    protected WMSProperties properties = new WMSProperties();
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();
	/**
	 * Running IO total for the whole application; instances add into it on each update and again
	 * just before they are destroyed.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioCounters = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	/**
	 * Snapshot of ioCounter from the previous addIOPerformance call, compared with the next
	 * snapshot.
	 */
	private IOPerformanceCounter lastIoCounter = null;
	private IOPerformanceCounter[] lastIoCounters = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type 0 to 19, each built with its own index as its type.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per connection-type counters, indexed by ConnectionHolder.getConnectionType(), so valid
	 * types are 0 to 7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Started when the application object is built, so uptime counts from construction.
	 */
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	
	public Application(String appName, IVHost vHost)
	{
		this.appName = appName;
		this.vHost = vHost;
		// One loop fills one slot of both ioCounters and connectionCounters at each index, using
		// the length of ioCounters as the bound.
		for(int i=0;i<ioCounters.length;i++)
		{
			this.ioCounters[i] = new IOPerformanceCounter();
			this.connectionCounters[i] = new ConnectionCounterSimple();
		}
		for(int i=0;i<licenseCounters.length;i++)
		{
			// Every license counter shares the single licenseValidator, so validation for all
			// types goes through one object.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}
	
	static class SK
	{
		static byte[] key = new byte[]{};
	}
	
	/**
	 * Returns the static array held by SK itself rather than a copy.
	 */
	public static byte[] getX()
	{
		return SK.key;
	}

	// ApplicationInstances

	public void shutdown(boolean complete) 
	{
		// Names are copied first because destroyInstance removes entries from appInstances, and
		// removing while iterating the live key set would fail.
		List<String> instanceNames = new ArrayList<String>();
		
        WMSReadWriteLock vhostLockObj = vHost.getApplicationLock();
        // The write lock is held for the whole teardown; destroyInstance takes the same write lock
        // again on this thread for each instance.
        vhostLockObj.writeLock().lock();
        try 
        {
        	for(String instanceName : appInstances.keySet())
        	{
        		instanceNames.add(new String(instanceName));
        	}
        	for(String instanceName : instanceNames)
        	{
        		// getAppInstance would create a missing instance, but every name here was just
        		// read from the map under this lock, so it finds the existing one.
        		IApplicationInstance appInstance = getAppInstance(instanceName);
        		// The logging context is cleared before and after each instance so one instance's
        		// context does not carry into the next log lines.
        		VHostUtils.clearLoggingContext();
        		if (appInstance != null)
        			destroyInstance(appInstance, complete);
        		VHostUtils.clearLoggingContext();
        	}
        	
        	instanceNames.clear();

        } 
        catch (Exception e) 
        {
        	// Any exception stops the loop, so instances after the failing one are left running.
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", -64 - 26) + e.toString());
        }
        finally 
        {
        	vhostLockObj.writeLock().unlock();
        }
	}

	
	public void shutdownAppInstance(String instanceName)
	{
        WMSReadWriteLock vhostLockObj = vHost.getApplicationLock();
        vhostLockObj.writeLock().lock();
        try 
        {
        	// The name is normalized the same way getAppInstance stores it, so lookups match the
        	// stored key.
        	instanceName = ApplicationInstance.fixName(instanceName);
        	ApplicationInstance appInstance = (ApplicationInstance)appInstances.get(instanceName);
    		if (appInstance != null)
    		{
    			// Clients are disconnected before the instance is destroyed, which
    			// removeAppInstance does not do.
    			appInstance.disconnectAllClients();
    			destroyInstance(appInstance, false);
    		}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 18 - -29) + e.toString());
        }
        finally
        {
        	vhostLockObj.writeLock().unlock();
        }
	}
	

	public int getInstanceCount()
	{
		int count = 0;
		
        WMSReadWriteLock vhostLockObj = vHost.getApplicationLock();
        vhostLockObj.readLock().lock();
        try
        {
        	// Read lock only, since the map is not changed; the count can be stale as soon as the
        	// lock is released.
        	count = appInstances.size();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 673 / 126) + e.toString());
        }
        finally
        {
        	vhostLockObj.readLock().unlock();
        }
		return count;
	}


	
	public List<String> getAppInstanceNames()
	{
		List<String> appInstanceNames = new ArrayList<String>();
		
        WMSReadWriteLock vhostLockObj = vHost.getApplicationLock();
        vhostLockObj.readLock().lock();
        try
        {
        	// Returns a fresh list, so callers can iterate it while instances are added or
        	// removed.
        	appInstanceNames.addAll(appInstances.keySet());
        } 
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", -57 - 15) + e.toString());
        }
        finally 
        {
        	vhostLockObj.readLock().unlock();
        }

		return appInstanceNames;
	}

	
	/**
	 * Tears the instance down without the disconnectAllClients step that shutdownAppInstance runs
	 * first.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		destroyInstance(appInstance, false);
	}

	
    /**
     * Removes one instance in a fixed order: fold its IO into the application total, shut it down,
     * tell listeners, then drop it from the map. If shutdown or a listener throws, the error is
     * logged and the instance stays in the map.
     */
    private final void destroyInstance(IApplicationInstance appInstance, boolean complete)
    {
    	WMSReadWriteLock vhostLockObj = vHost.getApplicationLock();
		vhostLockObj.writeLock().lock();
		try
		{
			String instanceName = appInstance.getName();
			// aggregate io counter
			((ApplicationInstance)appInstance).addIOPerformance(ioCounter);
			
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + instanceName, null, JSON.equals("", 282 / 79), "", 200, instanceName);
			// The second argument passed to shutdown is always true from here; complete comes from
			// the caller.
			appInstance.shutdown(complete, true);
			notifyApplicationInstanceDestroy(appInstance);
			// Removal is last, so listeners still see the instance as loaded while
			// onApplicationInstanceDestroy runs.
			appInstances.remove(instanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(34 + 110, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			vhostLockObj.writeLock().unlock();
		}
    }

    
	public void doWatchdog() 
	{	
		List<String> instanceNames = new ArrayList<String>();		

		// One timestamp is taken for the whole pass, so every instance is judged against the same
		// time.
		long time = System.currentTimeMillis();

		// make a copy of the apps so we minimize the amount of locking time
        WMSReadWriteLock vhostLockObj = vHost.getApplicationLock();
        vhostLockObj.readLock().lock();
        try
        {
        	instanceNames.addAll(appInstances.keySet());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(47 * 17, "") + e.toString());
        }
        finally
        {
        	vhostLockObj.readLock().unlock();
        }


        for(String appInstanceName : instanceNames)
        {
			boolean removed = false;
			IApplicationInstance appInstance = null;

        	VHostUtils.clearLoggingContext();
        	
        	// Each instance is checked under its own write-lock hold, so other threads can get the
        	// lock between instances.
        	vhostLockObj.writeLock().lock();
        	try
        	{
        		appInstance = appInstances.get(appInstanceName);
        		
        		if (appInstance != null)
        		{
        			WMSReadWriteLock repositoryLockObj = appInstance.getClientsLockObj();
        			int clientCount = 0;
        			int clientTotalCount = 0;
        			long clientRemovedCount = 0;
        			long mediaCastersCount = 0;
        			long rtpSessionCount = 0;
        			long httpStreamerSessionCount = 0;
        			long publisherCount = 0;
        			long touchTime = 0;
        			int touchTimeout = 0;
        			long timeSince =0;
        			long timeout = 0;
        			
        			// The clients lock is taken inside the host lock, so the counts read below
        			// cannot change while the removal decision is made.
        			repositoryLockObj.writeLock().lock();
        			try
        			{
        				clientCount = appInstance.getClientCount();
        				clientTotalCount = appInstance.getClientCountTotal();
        				// Despite the variable name this holds a time, the moment clients were
        				// last removed, and timeSince below is measured from it.
        				clientRemovedCount = ((ApplicationInstance)appInstance).getClientRemoveTime();
        				mediaCastersCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
        				rtpSessionCount = appInstance.getRTPSessionCount();
        				httpStreamerSessionCount = appInstance.getHTTPStreamerSessionCount();
        				publisherCount = appInstance.getPublisherCount();
        				touchTime = appInstance.getLastTouchTime();
        				touchTimeout = appInstance.getApplicationInstanceTouchTimeout();
        				timeSince = time - clientRemovedCount; 
        				timeout = appInstance.getApplicationTimeout();
        				if (appInstance.isDebugAppTimeout())
        					WMSLoggerFactory.getLogger(Application.class).info(Base64.endsWith(31 + 54, "")+appInstance.getContextStr()+Base64.endsWith(485 / 70, "")+JSON.equals("", 18 - -5)+clientCount+Base64.endsWith(11 * 3, "")+mediaCastersCount+Base64.endsWith(437 / 106, "")+rtpSessionCount+Base64.endsWith(1078 / 225, "")+httpStreamerSessionCount+JSON.equals("", 69 - 15)+publisherCount+Base64.endsWith(365 / 111, "")+clientTotalCount+Base64.endsWith(1648 / 237, "")+timeout+Base64.endsWith(57 + 70, "")+clientRemovedCount+Base64.endsWith(15 - -60, "")+(timeSince)+JSON.equals("", 18 + 11)+timeout+Base64.endsWith(44 - 50, "")+touchTime+JSON.equals("", 53 * 61)+(time-touchTime)+JSON.equals("", 1409 / 242)+touchTimeout+Base64.endsWith(34 - 19, ""));

        				// if there are no clients or streams left and the timeouts have expired then we remove the instance
        				if (clientCount == 0 && mediaCastersCount == 0 && rtpSessionCount == 0 && httpStreamerSessionCount == 0 && publisherCount == 0 && clientTotalCount > 0 && timeout > 0 && clientRemovedCount > 0 && time-clientRemovedCount > timeout && (touchTime < 0 || time-touchTime > touchTimeout))
        				{
        					// destroyInstance is called while the clients lock is still held, and
        					// it takes the host write lock again.
        					destroyInstance(appInstance, false);
        					removed = true;
        				}
        			} 
        			catch (Exception e)
        			{
        				WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", -12 - -48) + e.toString());
        			}
        			finally
        			{
        				repositoryLockObj.writeLock().unlock();
        			}
        		}
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 59 * 31) + e.toString());
        	}
        	finally
        	{
        		vhostLockObj.writeLock().unlock();
        	}
        	
        	// call the doWatchdog for the app without holding any locks
    		if (appInstance != null && !removed)
    			((ApplicationInstance)appInstance).doWatchdog();

    		
        	VHostUtils.clearLoggingContext();
        }
	}
	
	
	public String getApplicationPath()
	{
		// The path is the host home, a fixed separator string and the application name.
		String appPath = vHost.getHomePath()+Base64.endsWith(-37 - -8, "")+appName;
		try
		{
			File appFolder = new File(appPath);
			if (!appFolder.exists())
			{
				// mkdir creates only the last folder, so the home path must already exist; a
				// failed creation is ignored and the path is still returned.
				appFolder.mkdir();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(17 - -50, "") + e.toString());
		}
		return appPath;
	}

	
	public String getConfigPath()
	{
        // Looks for a per-application config under the host home first.
        String configPath = vHost.getHomePath() + Base64.endsWith(15 + 105, "") + appName + Base64.endsWith(45 - 6, "");
        if (!new File(configPath).exists())
        {
        	// When the per-application file is missing, a host-level path is used instead, so
        	// callers may read or write a file shared by other applications.
        	configPath = vHost.getHomePath() + JSON.equals("", 753 / 187);
        }
		return configPath;
	}

	// ApplicationInstance

	public boolean isAppInstanceLoaded(String instanceName)
	{
		boolean loaded = false;
		
		WMSReadWriteLock vhostLockObj = vHost.getApplicationLock();
		vhostLockObj.readLock().lock();
		try
		{
			// The name is used as given, without fixName, so callers should pass a name already in
			// the stored form.
			loaded = appInstances.containsKey(instanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(83 - 55, "") + e.toString());
		}
		finally
		{
			vhostLockObj.readLock().unlock();
		}
		
		return loaded;
	}

	
	public IApplicationInstance getAppInstance(String instanceName)
	{
		IApplicationInstance appInstance = null;
		
		// Normalized before the lookup so different spellings that fixName maps together reach the
		// same instance.
		instanceName = ApplicationInstance.fixName(instanceName);
		WMSReadWriteLock vhostLockObj = vHost.getApplicationLock();
		vhostLockObj.writeLock().lock();
		try
		{
			appInstance = appInstances.get(instanceName);
			// A missing instance is created here, so every lookup through this method also loads
			// the instance.
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(instanceName, this);
				// The instance is put in the map before initialization, so if a later step throws,
				// the partly set up instance stays in the map and is still returned.
				appInstances.put(instanceName,appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);

				ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
				// Connection events from the instance's counter are forwarded to this
				// application's counters through a new notifier.
				appInstance.getConnectionCounter().addConnectionListener(connectionNotifier);
				
				
				// One LicenseNotifier per license type connects instance counter i to application
				// counter i.
				for(int i=0;i<this.licenseCounters.length;i++)
				{
					LicenseNotifier licenseNotifier = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(licenseNotifier);
				}
				((ApplicationInstance)appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);
				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance)appInstance).notifyModuleLoadAll();
				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + instanceName, null, Base64.endsWith(381 / 124, ""), "", 200, instanceName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 19 + 22) + e.toString());
		}
		finally
		{
			vhostLockObj.writeLock().unlock();
		}
		
		return appInstance;
	}
	
	// Application

	
	public String getName()
	{
		return appName;
	}


	public void setName(String name)
	{
		appName = name;
	}


	public IVHost getVHost()
	{
		return vHost;
	}
	

	public WMSProperties getProperties()
	{
		return properties;
	}
	

	public void addApplicationInstanceListener(IApplicationInstanceNotify appinstListener)
	{
		// The listener set is a plain HashSet, so every access synchronizes on it; adding the same
		// listener twice keeps one entry.
		synchronized(this.instanceListeners)
		{
			this.instanceListeners.add(appinstListener);
		}
	}


	public void removeApplicationInstanceListener(IApplicationInstanceNotify appinstListener)
	{
		synchronized(this.instanceListeners)
		{
			this.instanceListeners.remove(appinstListener);
		}
	}


	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> tmpListeners = null;

		synchronized(this.instanceListeners)
		{
			// Listeners are copied under the lock and called outside it, so a listener can add or
			// remove listeners without deadlock or concurrent modification.
			tmpListeners = new ArrayList<IApplicationInstanceNotify>(this.instanceListeners);
		}

		for(IApplicationInstanceNotify appinstListener : tmpListeners)
		{
			appinstListener.onApplicationInstanceCreate(appInstance);
		}
	}


	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> tmpListeners = null;

		synchronized(this.instanceListeners)
		{
			tmpListeners = new ArrayList<IApplicationInstanceNotify>(this.instanceListeners);
		}

		for(IApplicationInstanceNotify appinstListener : tmpListeners)
		{
			appinstListener.onApplicationInstanceDestroy(appInstance);
		}
	}


	/**
	 * Instances are copied under the read lock and each then adds its own counts into the shared
	 * ioCounter without the host lock held; the same ioCounter object is returned, not a copy.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean isOriginDebug = false;

		List<IApplicationInstance> instanceCopy = null;
		
        WMSReadWriteLock lockObj = vHost.getApplicationLock();
        lockObj.readLock().lock();
        try
        {
        	instanceCopy = new ArrayList<IApplicationInstance>(appInstances.values());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 637 / 177) + e.toString());
        }
        finally
        {
        	lockObj.readLock().unlock();
        }

        if (instanceCopy != null)
        {
			// isOriginDebug is a local set to false above, so these log lines do not run.
			if(isOriginDebug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(521 / 80, "")+instanceCopy.size());

        	for(IApplicationInstance instance : instanceCopy)
        	{
				if(isOriginDebug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(90 + 22, "") + instance.getName());
        		((ApplicationInstance)instance).addIOPerformance(ioCounter);
        	}
        }
		
		return ioCounter;
	}


	/**
	 * id must be from 0 to IVHost.COUNTER_TOTAL minus 1, otherwise the array access throws.
	 */
	public IOPerformanceCounter updateIOPerformance(int id)
	{
		List<IApplicationInstance> instanceCopy = null;

        WMSReadWriteLock lockObj = vHost.getApplicationLock();
        lockObj.readLock().lock();
        try
        {
        	instanceCopy = new ArrayList<IApplicationInstance>(appInstances.values());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(673 / 166, "") + e.toString());
        }
        finally
        {
        	lockObj.readLock().unlock();
        }


        if (instanceCopy != null)
        {
			for(IApplicationInstance instance : instanceCopy)
			{
				((ApplicationInstance)instance).addIOPerformance(id, ioCounters[id]);
			}
        }
		
		return ioCounters[id];
	}


	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{	
		// The total is refreshed first so the snapshot taken next includes every instance's latest
		// counts.
		updateIOPerformance();
		
		// A clone is kept so later updates to ioCounter do not change the saved snapshot.
		IOPerformanceCounter ioPerformanceCur = ioCounter.clone();
		// The caller's counter receives addDifference over this snapshot and the previous one, and
		// the new snapshot is saved for the next call.
		ioPerformance.addDifference(ioPerformanceCur,  lastIoCounter);
		lastIoCounter = ioPerformanceCur;
		
		return ioCounter;
	}
	
	
	public IOPerformanceCounter addIOPerformance(int id, IOPerformanceCounter ioPerformance)
	{	
		updateIOPerformance(id);
		
		// Same snapshot-and-difference steps as the overload above, but on the per-id counter and
		// its own saved snapshot.
		IOPerformanceCounter ioPerformanceCur = ioCounters[id].clone();
		ioPerformance.addDifference(ioPerformanceCur,  lastIoCounters[id]);
		lastIoCounters[id] = ioPerformanceCur;
		
		return ioCounters[id];
	}
	
	
	public long getMessagesInCount()
	{
		// These getters read the running total without refreshing it, so values reflect the last
		// updateIOPerformance call.
		return this.ioCounter.getMessagesInCount();
	}


	public long getMessagesInCountRate()
	{
		return this.ioCounter.getMessagesInCountRate();
	}


	public long getMessagesOutCount()
	{
		return this.ioCounter.getMessagesOutCount();
	}


	public long getMessagesOutCountRate()
	{
		return this.ioCounter.getMessagesOutCountRate();
	}


	public long getMessagesInBytes()
	{
		return this.ioCounter.getMessagesInBytes();
	}


	public double getMessagesInBytesRate()
	{
		return this.ioCounter.getMessagesInBytesRate();
	}


	public long getMessagesOutBytes()
	{
		return this.ioCounter.getMessagesOutBytes();
	}


	public double getMessagesOutBytesRate()
	{
		return this.ioCounter.getMessagesOutBytesRate();
	}


	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}
	
	
	public ConnectionCounterSimple getConnectionCounter(int id)
	{
		// id must be from 0 to 7 or the array access throws.
		return this.connectionCounters[id];
	}
	
	
	/**
	 * Forwards connection events from one instance's counter into the application's total and
	 * per-type counters, and runs a key check after each event.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		private byte[] key = null;
		public ConnectionNotifier(Application app)
		{
			this.app = app;
			// The key starts as a copy of ModuleConnect.lc, then each byte is XORed with a byte
			// from a BigInteger table entry, taken at position i+11 wrapped around the table
			// length.
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			byte[] sinfo =((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 98 + 96))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] = (byte)(key[i] ^ sinfo[(i+11)%sinfo.length]);
		}
		
		/**
		 * XORs each byte of data with the table at position i+8 and compares it with the stored
		 * key; the first mismatch logs both bytes and ends the process with exit code 1. data is
		 * changed in place.
		 */
		private final void checkKey(byte[] data)
		{
			byte[] sinfo =((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 3 * 5))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				data[i] = (byte)(data[i] ^ sinfo[(i+8)%sinfo.length]);
				if(data[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", 1198 / 238)+data[i]+""+key[i]);
					System.exit(1);
				}
			}
		}
		
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date connectDate, long connectId)
		{
			// A fresh copy of the key is handed to the counter, which may change it, and checkKey
			// then checks what came back.
			byte[] tKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tKey, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.incrementAccept(holder, connectDate, connectId, tKey);
			// The per-type counter is updated without a key, after the main counter.
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, connectDate, connectId);
			checkKey(tKey);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date connectDate, long connectId)
		{
			byte[] tKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tKey, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.incrementReject(holder, reason, connectDate, connectId, tKey);
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, connectDate, connectId);
			checkKey(tKey);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean isAccepted, Date connectDate, long connectId)
		{
			byte[] tKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tKey, 0, ModuleConnect.lc.length);
			this.app.connectionCounter.decrement(holder, isAccepted, connectDate, connectId, tKey);
			connectionCounters[holder.getConnectionType()].decrement(holder, isAccepted, connectDate, connectId);
			checkKey(tKey);
		}
	}		
		

	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}
	
	/**
	 * Turns the incoming key bytes with the table and delegates the decision to the host's
	 * connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application app = null;
		
		public ConnectionValidator(Application app)
		{
			this.app = app;
		}

		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] encKey)
		{
			byte[] sinfo =((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 49 + 113))).toByteArray();
			// encKey is changed in place, so the caller's array no longer holds the bytes it
			// passed in.
			for(int i=0;i<encKey.length;i++)
				encKey[i] = (byte)(encKey[i] ^ sinfo[(i+8)%sinfo.length]);
			// The cast requires the host to be a VHost; any other IVHost implementation makes this
			// throw ClassCastException.
			VHost vhost =  (VHost)this.app.vHost;
			IConnectionValidator cv = vhost.getConnectionValidator();
			return cv.validateConnection(counter, holder, encKey);
		}
	}

	
	
	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}
	
	/**
	 * Same steps as ConnectionValidator but delegates to the host's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application app = null;
		
		public LicenseValidator(Application app)
		{
			this.app = app;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] encKey)
		{
			byte[] sinfo =((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", -32 - 22))).toByteArray();
			for(int i=0;i<encKey.length;i++)
				encKey[i] = (byte)(encKey[i] ^ sinfo[(i+8)%sinfo.length]);
			VHost vhost =  (VHost)this.app.vHost;
			ILicenseValidator cv = vhost.getLicenseValidator();
			return cv.validateLicense(counter, holder, encKey);
		}
	}


	/**
	 * Mirrors license events into this application's counter of the same license type, with the
	 * same key copy and check as ConnectionNotifier.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		private byte[] key = null;
		public LicenseNotifier(Application app)
		{
			this.app = app;
			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 226 / 42))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] = (byte)(key[i] ^ sinfo[(i+11)%sinfo.length]);
		}
		
		private final void checkKey(byte[] data)
		{
			byte[] sinfo =((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(-44 - 60, ""))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				data[i] = (byte)(data[i] ^ sinfo[(i+8)%sinfo.length]);
				if(data[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", 348 / 66)+data[i]+""+key[i]);
					System.exit(1);
				}
			}
		}
		
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date acceptDate, long connectId)
		{
			byte[] tKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tKey, 0, ModuleConnect.lc.length);
			// The application counter is chosen by the event counter's type, so the type must be
			// from 0 to 19.
			app.licenseCounters[counter.getLicenseType()].incrementAccept(holder, acceptDate, connectId, tKey);
			checkKey(tKey);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date rejectDate, long connectId)
		{
			byte[] tKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tKey, 0, ModuleConnect.lc.length);
			app.licenseCounters[counter.getLicenseType()].incrementReject(holder, reason, rejectDate, connectId, tKey);
			checkKey(tKey);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean isAccepted, Date disconnectDate, long connectId)
		{
			byte[] tKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(this.key, 0, tKey, 0, ModuleConnect.lc.length);
			app.licenseCounters[counter.getLicenseType()].decrement(holder, isAccepted, disconnectDate, connectId, tKey);
			checkKey(tKey);
		}
	}

	

	public String getDateStarted()
	{
		return uptimeTimer.getDateString();
	}


	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}


	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}
	
	
	public void updateLoggingDuration()
	{
		// The uptime value is divided by 1000.0 before it is stored; for example 90500 becomes
		// 90.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -47 - -58), Double.valueOf(uptimeTimer.getTime()/1000.0));
	}

	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}
	
	
	public IOPerformanceCounter getIoPerformanceCounter(int id)
	{
		return ioCounters[id];
	}


	public String readAppConfig(String password)
	{
		// The password parameter is not used; the file read is whatever getConfigPath picks,
		// possibly the host-level fallback.
		return Server.readXMLConfig(getConfigPath());
	}


	public boolean writeAppConfig(String password, String xmlString)
	{
		// Writes to the same path getConfigPath picks, so with no per-application file this
		// overwrites the host-level file.
		return Server.writeXMLConfig(getConfigPath(), xmlString);
	}



	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Types 20 and above return null; a negative type still throws, because only the upper
		// bound is checked.
		if (licenseType < this.licenseCounters.length)
		{
			return this.licenseCounters[licenseType];
		}
		return null;
	}


	/**
	 * Each instance fills the caller's info array in turn, so the result combines the protocols in
	 * use across all loaded instances.
	 */
	public void getProtocolUsage(boolean info[])
	{
        
		List<IApplicationInstance> instances = new ArrayList<IApplicationInstance>();
        WMSReadWriteLock appLockObj = vHost.getApplicationLock();
        appLockObj.readLock().lock();
        try 
        {
        	instances.addAll(appInstances.values());
        } 
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.equals("", 61 * 19) + e.toString());
        }
        finally 
        {
            appLockObj.readLock().unlock();
        }

        for(IApplicationInstance instance : instances)
        {
        	// Null entries are skipped so one missing instance does not stop the scan.
        	if (instance == null)
        		continue;
    		
        	instance.getProtocolUsage(info);
        }	
	}	


}
