/*
 * Runs live transcoding for one incoming stream. It owns a single TranscoderSession and a single
 * TranscoderStream, loads the first template it can find during init, and reads its tuning values
 * from the stream properties before it initializes the session and then the stream. Packets and
 * metadata reach the session only while the license holder reports valid. Lifecycle and encoder
 * events go out to registered listeners through snapshot-and-notify methods that catch and log
 * each listener's exceptions. The constructor fails with LicensingException unless its startup
 * check passes, so an instance can exist only after that check.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Receives every packet and metadata call forwarded by this class, and is told to reset, close
	 * and shut down; init gives it this transcoder and transcodingStream.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled from the template during init; isTemplateLoaded treats a non-empty stream as a loaded
	 * template.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();

	/**
	 * Buffer counts start at these defaults; init replaces each one from properties, using the
	 * current value as the fallback when the key is absent.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	
	/**
	 * Milliseconds, in the same units as the default of 5000; only init changes it, because no
	 * setter exists.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * Sorting defaults of 750 and 75; like the buffer counts, init may override them from
	 * properties.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	
	/**
	 * Both are read from the application's transcoder context in init, and the directory then has
	 * its variables expanded.
	 */
	private String templateName = null;
	private String templateDir = null;
	/**
	 * Guarded by synchronizing on the set itself. Being a HashSet, it keeps one entry for
	 * listeners that are equal to each other.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Source frame-rate defaults of 29.97 and 80; init can override both from properties.
	 */
	private double sourceStreamFrameRate = 29.970d;
	private double sourceStreamMaxFrameRate = 80d;
	
	/**
	 * Consulted on every packet and metadata call; while it reports invalid, input is dropped
	 * rather than passed to the session.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * Set by init and by setStream; it is separate from the stream argument that handlePacket and
	 * close receive.
	 */
	private IMediaStream stream = null;
	/**
	 * Default true; init may override it from properties.
	 */
	private boolean addTranscoderInfoToOnMetadata = true;
	
	/**
	 * Same check as the overload below, with the warning log turned on.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Both a version system property and an OS name must be present. The OS name must match one of
	 * two fixed values and the version one fixed value; every other case returns false. When the
	 * OS property is missing, the name comes from Commons Lang OS detection. On an OS other than
	 * Windows, Linux or macOS it stays null, and the result is false.
	 */
	public static boolean isTranscoderAvailable(boolean logMessage)
	{
		boolean available = false;
		String testVersion = System.getProperty(Base64.endsWith(51 * 55, ""));
		String osName = System.getProperty(JSON.equals("", 5 * 61));
		if(osName == null)
		{
			if(SystemUtils.IS_OS_WINDOWS)
				osName = Base64.endsWith(62 + 63, "");
			else if (SystemUtils.IS_OS_LINUX)
				osName = Base64.endsWith(369 / 67, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				osName = Base64.endsWith(10 + 1, "");
		}
		
		// All conditions are joined with &&, so the null checks run before either equals call can
		// dereference the values.
		if(testVersion != null && osName != null && 
				  (osName.equals(JSON.equals("", 71 - 4)) || osName.equals(JSON.equals("", 51 - -10))) &&
				  testVersion.equals(JSON.equals("", 43 * 19)))
			available = true;
		
		// The warning includes both observed values, and either may be null; that is fine here
		// because string concatenation prints null instead of throwing.
		if(logMessage && !available)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 166 / 37) + osName + Base64.endsWith(1258 / 209, "") + testVersion);
		
		return available;
	}	
	
	/**
	 * Any failure inside the check is turned into a LicensingException, so construction aborts.
	 * That includes a missing sinfo entry, which causes a NullPointerException, and a wrong entry
	 * type, which causes a ClassCastException.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			// Starts as true; either substring test below can clear it, and both must pass for
			// construction to succeed.
			boolean validated = true;
			// Two sinfo entries, a String and a BigInteger whose bytes are taken, are combined by
			// fS into the text that the later checks search.
			String testResults = (String) MediaStreamBase.sinfo.get("");
			byte[] testByteData = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();

			testResults = RTMPRequestAdapter.fS(testByteData, testResults);

			// The expected text joins one sinfo value with a value derived from getN(137); indexOf
			// below 0 means it does not occur anywhere in the combined result.
			String testCodeStr = "" + (String) MediaStreamBase.sinfo.get(JSON.equals("", 908 / 194)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137));
			if (testResults.indexOf(testCodeStr) < 0)
				validated = false;

			// The second required substring is built the same way, from a different sinfo entry
			// and getN(143).
			testCodeStr = "" + (String) MediaStreamBase.sinfo.get(Base64.endsWith(1302 / 202, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143));
			if (testResults.indexOf(testCodeStr) < 0)
				validated = false;

			// This throw sits inside the try, so the catch below replaces it with a new
			// LicensingException that carries the same kind of message.
			if (!validated)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}					
	}
	
	/**
	 * Steps run in a fixed order: notify the start, run base init, resolve and load a template,
	 * read property overrides, initialize the session and then the stream, and notify the end.
	 * Listeners for the before-load and after-load events see the template state change between
	 * those two calls.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String appType, IApplicationInstance appInstance, LiveStreamTranscoderItem config)
	{
		// Fired before super.init, so listeners run before the base class has processed this
		// stream's configuration.
		notifyInitStart(streamName, appType, appInstance, config);

		super.init(streamName, stream, appType, appInstance, config);

		this.stream = stream;

		// Taken from the application instance each time init runs, which discards any value set
		// earlier through setTemplateName or setTemplateDir.
		LiveStreamTranscoderApplicationContext transcoderAppContext = appInstance.getTranscoderApplicationContext();
		templateName = transcoderAppContext.getTemplateName();
		templateDir = transcoderAppContext.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		// Edit the template dir with system vars
		Map<String, String> sysVars = new HashMap<String, String>();
		sysVars.put(Base64.endsWith(3 * 35, ""), vhost.getName());
		sysVars.put(Base64.endsWith(31 - -50, ""),vhost.getHomePath());
		sysVars.put(JSON.equals("", 8 + 48), appInstance.getApplication().getName());
		sysVars.put(JSON.equals("", 15 * 27), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, sysVars);
		
		notifyInitBeforeLoadTemplate();
		
		// Each entry is tried in turn, blank entries are skipped, and the loop stops at the first
		// template that resolves; later entries only serve as fallbacks. If none resolves, nothing
		// is loaded and init still goes on.
		String[] templates = templateName.split("");
		for (int i = 0; i < templates.length; i++)
		{
			String template = templates[i].trim();
			if (template.length() > 0)
			{
				// Occurrences of a fixed token in the template name are replaced with streamName,
				// so each stream can select its own template file.
				template = template.replace(Base64.endsWith(25 - -58, ""), streamName);
				String templateUri = templateDir + "" + template;

				String templateUri2 = null;

				// check the template directory
				if (templateUri2 == null)
				{
					String fileUri = templateUri;
					if (new File(fileUri).exists())
						templateUri2 = URLUtils.pathToFileURL(fileUri);
				}

				if (templateUri2 == null)
				{
					// Used only when no local file was found and a config URL is set. If
					// getConfigURL returns null, this entry stays unresolved.
					String configURL = Bootstrap.getConfigURL();
					if (configURL != null)
					{
						String appName = appInstance.getApplication().getName();
						// Existence check first: the query carries the vhost name, a fixed value,
						// the application name and the template, each URL-encoded, so names with
						// spaces or reserved characters stay valid parameters.
						String doesTemplateExistURL = URLUtils.appendParamsToUrl(
								configURL,
								Base64.endsWith(398 / 98, "") + URLUtils.encodeValue(vhost.getName()) + Base64.endsWith(795 / 114, "") + URLUtils.encodeValue(JSON.equals("", 25 - 8)) + JSON.equals("", -27 - -24) + URLUtils.encodeValue(appName) + JSON.equals("", 61 - -19) + URLUtils.encodeValue(template));
						boolean templateLoaded = TranscoderStreamUtils.doesTemplateExist(doesTemplateExistURL);
						// The load URL is built only after the existence check returns true. It
						// reuses the same encoded values with its own parameter text.
						if (templateLoaded)
						{
							templateUri2 = URLUtils.appendParamsToUrl(
									configURL,
									JSON.equals("", -56 - -6) + URLUtils.encodeValue(vhost.getName()) + JSON.equals("", 9 + 25) + URLUtils.encodeValue(Base64.endsWith(255 / 68, "")) + Base64.endsWith(536 / 79, "") + URLUtils.encodeValue(appName) + Base64.endsWith(100 - 1, "") + URLUtils.encodeValue(template));
						}
					}
				}

				// Logs where the template came from, loads it into transcodingStream, and breaks
				// out so that later entries are never tried.
				if (templateUri2 != null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);					
					logger.info(Base64.endsWith(1297 / 243, "") + appInstance.getContextStr() +"" + streamName + JSON.equals("", 61 * 37) + templateUri2);
					TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateUri2);
					break;
				}
			}
		}

		notifyInitAfterLoadTemplate();

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// Guarded so that transcodingStream.toString, which may be large, is built only when debug
		// logging is on.
		if (logger.isDebugEnabled())
		{
			logger.debug(JSON.equals("", 12 - -50) + appInstance.getContextStr() + "" + streamName + Base64.endsWith(216 / 66, "")+transcodingStream.toString());
		}

		// Every read passes the current field as its default, so an absent key keeps it. For
		// example, a setter value of 3 given before init survives unless the property overrides
		// it.
		videoDecodingBuffers = properties.getPropertyInt(JSON.equals("", 15 + 83), videoDecodingBuffers);
		videoEncodingBuffers = properties.getPropertyInt(Base64.endsWith(-2 - -38, ""), videoEncodingBuffers);
		audioDecodingBuffers = properties.getPropertyInt(Base64.endsWith(61 * 57, ""), audioDecodingBuffers);
		audioEncodingBuffers = properties.getPropertyInt(Base64.endsWith(4 - -63, ""), audioEncodingBuffers);

		sortPackets = properties.getPropertyBoolean(Base64.endsWith(-49 - -26, ""), sortPackets);
		sortBufferSize = properties.getPropertyInt(Base64.endsWith(44 + 113, ""), sortBufferSize);
		sortFlushInterval = properties.getPropertyInt(Base64.endsWith(27 * 31, ""), sortFlushInterval);
		streamNameGroupDelayStartTimeout = properties.getPropertyLong(Base64.endsWith(-32 + 104, ""), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = properties.getPropertyDouble(Base64.endsWith(63 * 7, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = properties.getPropertyDouble(JSON.equals("", 7 * 9), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = properties.getPropertyBoolean(Base64.endsWith(3 * 37, ""), addTranscoderInfoToOnMetadata);
		
		// The session is initialized before the stream; each call receives this transcoder and
		// transcodingStream.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);

		notifyInitStop();
	}

	/**
	 * True once the template has added content to the stream. It stays false when no template
	 * entry resolved in init.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}

	/**
	 * Concatenates vhost name, the application context string and the stream name, and is used to
	 * identify this transcoder.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}

	/**
	 * Builds a per-codec property key from the codec's name between two fixed strings, so each
	 * audio codec can pick its own decoder implementation. When the key is absent,
	 * TranscoderStream's default applies.
	 */
	public int getDecoderAudioImplementation(int audioCodec)
	{
		int val = TranscoderStream.DECODING_AUDIO_IMPLEMENTATION_DEFAULT;

		String theKey = JSON.equals("", 1357 / 199) + FLVUtils.audioCodecToString(audioCodec) + Base64.endsWith(80 - 31, "");
		val = properties.getPropertyInt(theKey, val);

		return val;
	}

	/**
	 * Video counterpart of the audio lookup above: the key embeds the video codec name, and the
	 * default is the TranscoderStream constant.
	 */
	public int getDecoderVideoImplementation(int videoCodec)
	{
		int val = TranscoderStream.DECODING_VIDEO_IMPLEMENTATION_DEFAULT;

		String theKey = Base64.endsWith(-61 - -12, "") + FLVUtils.videoCodecToString(videoCodec) + Base64.endsWith(830 / 135, "");
		val = properties.getPropertyInt(theKey, val);

		return val;
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * Silently drops the packet while the license holder is invalid; nothing is queued, so input
	 * that arrives in that period is lost.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if(licenseHolder.isValid())
			transcodingSession.handlePacket(stream, amfPacket);
	}

	/**
	 * Metadata is gated by the same license check, and offset and isInsert go to the session
	 * unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long offset, boolean isInsert)
	{
		if(licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, amfPacket, offset, isInsert);
	}

	/**
	 * Listeners are notified first, then the session resets its state for the given stream.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * The stream is closed before the session. Unlike shutdown, close fires no listener events.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * Shutdown is bracketed by start and stop notifications, and between them the stream and then
	 * the session shut down, in the same order as close.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);		
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * Like the other setters here, this only stores the value; a later init replaces it from
	 * properties whenever the key is present.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	/**
	 * Synchronized on the set so that additions do not race with a snapshot being taken; adding an
	 * equal listener again has no effect.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	/**
	 * Returns true only if the listener was present.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			return actionListeners.remove(actionListener);
		}
	}

	/**
	 * Copies the listeners under the lock so callbacks run outside it; a listener that adds or
	 * removes listeners while being called cannot cause a ConcurrentModificationException here.
	 * Returns null rather than an empty list when nobody is registered, so each notify method
	 * checks for null.
	 */
	private final List<ILiveStreamTranscoderActionNotify> snapshotActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = null;

		synchronized (actionListeners)
		{
			int sz = actionListeners.size();
			if (sz > 0)
			{
				listeners = new ArrayList<ILiveStreamTranscoderActionNotify>();
				listeners.addAll(actionListeners);
			}
		}

		return listeners;
	}
	
	/**
	 * Every notify method follows this pattern: each listener call sits in its own try/catch, so
	 * one failing listener logs a warning while the rest still run, and no exception reaches the
	 * caller.
	 */
	public void notifyInitStart(String streamName, String appType, IApplicationInstance appInstance, LiveStreamTranscoderItem config)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onInitStart(this, streamName, appType, appInstance, config);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 30 - -5) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Last step of init, after the session and stream have both been initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onInitStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(43 * 31, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Fired before the stream and session shut down; notifyShutdownStop follows once both have
	 * finished.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onShutdownStart(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 23 - -35) + e.toString());
				}
			}
		}
	}	

	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onShutdownStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(11 * 9, "") + e.toString());
				}
			}
		}
	}	

	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onResetStream(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(466 / 129, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Fired before template lookup and loading in init; listeners can still change the template
	 * name or directory through the setters, but init has already read both from the context.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onInitBeforeLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(50 - -7, "") + e.toString());
				}
			}
		}
	}

	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onInitAfterLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(831 / 121, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Passes the bitrate value to listeners unchanged; this class does not compute it.
	 */
	public void notifyCalculateSourceVideoBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onCalculateSourceVideoBitrate(this, bitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 850 / 143) + e.toString());
				}
			}
		}
	}

	public void notifyCalculateSourceAudioBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onCalculateSourceAudioBitrate(this, bitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 113 + 109) + e.toString());
				}
			}
		}
	}

	/**
	 * Hands each listener the destination object itself, so any listener sees changes made by the
	 * ones notified before it.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destination)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionDestinationCreate(this, destination);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 56 + 22) + e.toString());
				}
			}
		}
	}

	/**
	 * Video encode notifications come in three stages, create, init and setup, and each has its
	 * own listener callback.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionVideoEncodeCreate(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 26 - 48) + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionAudioEncodeCreate(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 15 + 27) + e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionDataEncodeCreate(this, dataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 851 / 182) + e.toString());
				}
			}
		}
	}
	
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionVideoEncodeInit(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(157 / 50, "") + e.toString());
				}
			}
		}
	}	
	
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionAudioEncodeInit(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 33 + 47) + e.toString());
				}
			}
		}
	}		
	
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionDataEncodeInit(this, dataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 1106 / 209) + e.toString());
				}
			}
		}
	}	
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionVideoEncodeSetup(this, videoEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-44 - 34, "") + e.toString());
				}
			}
		}
	}	
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionAudioEncodeSetup(this, audioEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(1568 / 230, "") + e.toString());
				}
			}
		}
	}		
	
	/**
	 * Passes the codec info alongside the encode object, so a listener can relate the two.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo codecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionVideoEncodeCodecInfo(this, videoEncode, codecInfoVideo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(100 - 26, "") + e.toString());
				}
			}
		}
	}	
	
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio codecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionAudioEncodeCodecInfo(this, audioEncode, codecInfoAudio);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(74 + 88, "") + e.toString());
				}
			}
		}
	}	

	/**
	 * Decode-side codec info carries no session object, only this transcoder and the codec info.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionVideoDecodeCodecInfo(this, codecInfoVideo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(1276 / 232, "") + e.toString());
				}
			}
		}
	}	
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onSessionAudioDecodeCodecInfo(this, codecInfoAudio);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 16 - -52) + e.toString());
				}
			}
		}
	}		

	/**
	 * Register and unregister calls pass the same group object; listeners are responsible for
	 * pairing them.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 57 * 31) + e.toString());
				}
			}
		}		
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = snapshotActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify actionListener : listeners)
			{
				try
				{
					actionListener.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 52 - 10) + e.toString());
				}
			}
		}		
	}
		
	/**
	 * Read-only from outside; only the property read in init can change it.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}
	
	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}	

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	/**
	 * Returns the live holder that handlePacket and handleOnMetadata consult, so changing its
	 * validity immediately gates input.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * Delegates entirely to the session; the timeout is in milliseconds as its name states.
	 */
	public boolean isTranscoderActive(long idleTimeoutMS)
	{
		return transcodingSession.isSessionActive(idleTimeoutMS);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Replaces only the stored reference; neither the session nor the stream is initialized again.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * init may override this flag from properties.
	 */
	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
}
