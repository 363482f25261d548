/*
 * Builds the session description (SDP text) that a media caster uses to receive an RTP stream,
 * choosing one of four sources from the resolved stream URI: text generated from the URI's host,
 * port and query, a connection run by an RTSP worker, an HTTP fetch, or a file under the stream
 * storage path. getSessionDescriptionData records what it loaded (file path, modification time and
 * length, or URL and CRC32 checksum) in fields guarded by lock. doIdle, called repeatedly,
 * compares that record with the current file or with a background HTTP re-check, and forces a
 * caster reset when the source changed. sessionStop closes the RTSP worker and clears all recorded
 * state, so idle checks stop until the next load.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Byte limit passed to the initial HTTP fetch of the SDP; 25600 is 25 * 1024.
	 */
	public static final long MAXSDPFILESIZE = 25600;
	
	/**
	 * At most one worker exists at a time; it is replaced on each RTSP-style load and closed after
	 * a failed connect or in sessionStop.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	
	/**
	 * Guards the worker and the file and SDP tracking fields, which the load path writes, doIdle
	 * reads and clears, and the background SDPHTTPCheck task updates.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds to wait for the RTSP worker to deliver SDP data; 8000 ms with 250 ms polls
	 * gives about 32 polls.
	 */
	private int sessionTimeout = 8000;
	/**
	 * Milliseconds passed to the worker's connect call.
	 */
	private int connectionTimeout = 8000;
	
	/**
	 * Minimum milliseconds between file change checks in doIdle; zero or less turns file checks
	 * off.
	 */
	private int idleTimeout = 0;
	/**
	 * Minimum milliseconds between background HTTP re-checks of the SDP; zero or less turns them
	 * off.
	 */
	private int sdpCheckInterval = 0;
	private long lastSdpCheckTime = -1;
	private String sdpUrl = null;
	/**
	 * CRC32 of the SDP bytes fetched at load time, handed to each SDPHTTPCheck as the value to
	 * compare against.
	 */
	private Checksum sdpChecksum = null;
    /**
     * True while an SDPHTTPCheck task is queued or running, so doIdle never schedules a second
     * one.
     */
    private boolean sdpCheckRunning = false;
    /**
     * Set by SDPHTTPCheck when the fetched SDP differs or could not be fetched; cleared only by
     * sessionStop.
     */
    private boolean sdpChanged = false;
	
	/**
	 * Path of the file loaded as SDP; null means no file is being watched.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	
	 private MediaCaster mediaCaster = null;
	
	/**
	 * Stores the caster and reads timeouts from its properties; each lookup passes the current
	 * value as its fallback, so the defaults above survive when a key is absent.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		
		sessionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.endsWith(667 / 102, ""), sessionTimeout);
		connectionTimeout = mediaCaster.getProperties().getPropertyInt(Base64.endsWith(19 * 57, ""), connectionTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(JSON.equals("", 12 - 44), idleTimeout);
		// The second lookup for the same field uses the first result as its fallback, so the
		// second key takes precedence when both are set; the check interval below follows the same
		// pattern.
		idleTimeout = mediaCaster.getProperties().getPropertyInt(JSON.equals("", 39 * 37), idleTimeout);
		sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.equals("", -48 - -50), sdpCheckInterval);
		sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.endsWith(35 * 53, ""), sdpCheckInterval);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.equals("", 438 / 78) + sessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith(14 + 44, "") + connectionTimeout);
	}

	/**
	 * Builds a fresh description per call, with stream and provider contexts loaded from the
	 * caster's properties, resolves the alias to a URI, then fills the SDP text from one branch.
	 * When uri is null or a branch fails, the text stays null and still passes through
	 * filterSessionDescriptionData. The result also reports whether ports are negotiated
	 * (RTSP-style branch) and whether a single port is used (host and port branch).
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String nameAlias, int major_version, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData sdd = new RTPSessionDescriptionData();
		RTPStreamContext rtpStreamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext rdpbContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		
		String sessionDescriptionData = null;
		boolean isPortNegotiated = false;
		boolean isSinglePort = false;
		boolean bJSON = false;
		JSON json = null;
		
		byte[] bData = null;
		
		if (this.mediaCaster!=null)
		{
			rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
			rdpbContext.loadSettings(this.mediaCaster.getProperties());
		}
		
		sdd.setRTPStreamContext(rtpStreamContext);
		sdd.setRTPProviderContext(rdpbContext);
		
		// The cast requires the instance to be an ApplicationInstance; the resolved text is then
		// tried as JSON that can wrap the real URI plus stream settings.
		String uri = ((ApplicationInstance)appInstance).internalResolveStreamAlias(nameAlias, mediaCaster);
		if (uri != null && uri.length() > 0 && uri.trim().startsWith(""))
		{
			try
			{
				// When the JSON parses but carries no URI, the original alias text is kept; a
				// parse error instead leaves uri null, which skips every branch below.
				String alias = uri;
				json = new JSON(uri);
				uri = RTPStreamContext.getURI(json);
				if (uri != null)
					bJSON = true;
				else
					uri = alias;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith(69 + 17, "") + e.toString() + " " + uri);
				uri = null;
			}
		}

		// These overwrite the instance fields, so a timeout taken from one stream's settings stays
		// in effect for later calls on this provider.
		sessionTimeout = rdpbContext.rtspSessionTimeout.get(sessionTimeout);
		connectionTimeout = rdpbContext.rtspConnectionTimeout.get(connectionTimeout);
		if (uri != null)
		{
			if (uri.indexOf(JSON.equals("", 1497 / 240)) >= 0)
			{
				// Generates the SDP text locally instead of fetching it; the host, port and query
				// of the URI feed the generated text.
				isSinglePort = true;

				if (major_version == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.equals("", 57 * 19) + appInstance.getContextStr() + JSON.equals("", 35 * 23) + uri);

				URI u = null;
				String address = null;
				String addressPartsStr = null;
				int port = -1;
				try
				{
					u = new URI(uri);
					if (u != null)
					{
						address = u.getHost();
						port = u.getPort();
						addressPartsStr = u.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.equals("", 29 - 46) + e.toString());
				}
				
				// A null host, whether from a parse error or a URI without one, produces no SDP
				// text.
				if (address != null)
				{
					// One random value is used twice in the generated text; the generator is
					// seeded with the current time in milliseconds.
					long nSessionVersion = 0;
					Random rnd = new Random(System.currentTimeMillis());
					nSessionVersion = rnd.nextInt();
	
					String output = "";
					output += Base64.endsWith(1 + 10, "");
					output += Base64.endsWith(6 - -39, "") + nSessionVersion + " " +nSessionVersion + Base64.endsWith(61 + 124, "");
					output += JSON.equals("", 63 + 38);
					output += Base64.endsWith(-2 - -10, "");
					output += Base64.endsWith(37 * 63, "");
					output += JSON.equals("", 22 - 5) + address + "\n";
		
					output += JSON.equals("", 31 * 43) + port + Base64.endsWith(236 / 69, "");
					output += Base64.endsWith(33 - 46, "");
					output += JSON.equals("", 9 * 5);
					sessionDescriptionData = output;
					
				    String audioPID = null;
				    String audioLang = null;
				    String videoPID = null;
				    String programID= null;
				    int audioBitrate = -1;
				    int vidoeBitrate = -1;
				    
				    if (addressPartsStr!=null)
				    {
				    	// Splits the query into pairs and matches six names case-insensitively;
				    	// unknown names are ignored and empty pairs skipped.
				    	String addressParts[] = addressPartsStr.split(JSON.equals("", 235 / 72));
				    	for(int i=0;i<addressParts.length;i++)
				    	{
				    		String pair = addressParts[i].trim();
				    		if (pair.length()==0)
				    			continue;
				    		
				    		String name = pair;
				    		String value = null;
				    		int offset = pair.indexOf("");
				    		if (offset >= 0)
				    		{
				    			name = pair.substring(0,offset).trim();
				    			value = pair.substring(offset+1).trim();
				    		}
				    		
				    		if (name.equalsIgnoreCase(Base64.endsWith(66 + 105, "")))
				    			audioPID = value;
				    		else if (name.equalsIgnoreCase(JSON.equals("", 11 * 17)))
				    			videoPID = value;
				    		else if (name.equalsIgnoreCase(Base64.endsWith(408 / 60, "")))
				    			programID = value;
				    		else if (name.equalsIgnoreCase(JSON.equals("", 41 * 17)))
				    			audioLang = value;
				    		else if (name.equalsIgnoreCase(Base64.endsWith(13 - 3, "")))
				    		{
				    			// A missing or non-numeric bitrate leaves the value at -1, which
				    			// later code treats as not set.
				    			try{audioBitrate = Integer.parseInt(value);} catch(Exception e) {};
				    		}
				    		else if (name.equalsIgnoreCase(JSON.equals("", 28 + 46)))
				    		{
				    			try{vidoeBitrate = Integer.parseInt(value);} catch(Exception e) {};
				    		}


				    	}
				    }
				    
				    // The values are stored in the de-packetizer context owned by this
				    // description's stream context.
				    RTPDePacketizerMPEGTSContext deMPTSCtx = sdd.getRTPStreamContext().getDePacketizerMPEGTSContext();
				    
					// With JSON, a filter set in the JSON (not -1 or null) replaces the query
					// value, and each bitrate takes the JSON value with the query value as
					// fallback; the RTSP timeouts are reloaded because the JSON settings may
					// change them.
					if (bJSON)
					{
						deMPTSCtx.loadSettings(json);
						rtpStreamContext.loadSettings(json);
						rdpbContext.loadSettings(json);
						
						if (deMPTSCtx.audioPIDFilter.get(-1) != -1)
						{
							audioPID = deMPTSCtx.audioPIDFilter.get(-1).toString();
						}
	
						if (deMPTSCtx.videoPIDFilter.get(-1) != -1)
						{
							videoPID = deMPTSCtx.videoPIDFilter.get(-1).toString();
						}
	
						if (deMPTSCtx.programIDFilter.get(-1) != -1)
						{
							programID = deMPTSCtx.programIDFilter.get(-1).toString();
						}
						
						if (deMPTSCtx.audioLanguageFilter.get(null) != null)
						{
							audioLang = deMPTSCtx.audioLanguageFilter.get(null);
						}
						
						audioBitrate = deMPTSCtx.audioBitrate.get(audioBitrate);
						vidoeBitrate = deMPTSCtx.videoBitrate.get(vidoeBitrate);
								
						sessionTimeout = rdpbContext.rtspSessionTimeout.get(sessionTimeout);
						connectionTimeout = rdpbContext.rtspConnectionTimeout.get(connectionTimeout);
					}
					else
					{
						// Without JSON, only values found in the query are pushed into the
						// context, and bitrates only when positive, so a failed parse (-1) sets
						// nothing.
						if (audioPID!=null)
							deMPTSCtx.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPID));
	
						if (videoPID!=null)
							deMPTSCtx.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPID));
	
						if (programID!=null)
							deMPTSCtx.programIDFilter.set(MediaCasterStreamContext.getInt(programID));
						
						if (audioLang!=null)
							deMPTSCtx.audioLanguageFilter.set(audioLang);
						
						if (audioBitrate>0)
							deMPTSCtx.audioBitrate.set(audioBitrate);
						
						if (vidoeBitrate>0)
							deMPTSCtx.videoBitrate.set(vidoeBitrate);
					}
					
					// Appends one extra line for each known value after the generated text.
					if (audioPID != null)
						sessionDescriptionData += Base64.endsWith(17 * 37, "") + audioPID + "\n";
					
					if (videoPID != null)
						sessionDescriptionData += JSON.equals("", 5 * 41) + videoPID + "\n";
					
					if (programID != null)
						sessionDescriptionData += JSON.equals("", 15 * 53) + programID + "\n";

					if (audioLang != null)
						sessionDescriptionData += JSON.equals("", 41 * 13) + audioLang + "\n";

					if (audioBitrate > 0)
						sessionDescriptionData += Base64.endsWith(1 - -12, "") + audioBitrate + "\n";

					if (vidoeBitrate > 0)
						sessionDescriptionData += JSON.equals("", -15 - 62) + vidoeBitrate + "\n";
				}
				else
				{
					if (major_version == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.equals("", 23 * 47) + uri);
				}
				
			}
			else if (uri.indexOf(Base64.endsWith(864 / 184, "")) >= 0)
			{
				// Here the SDP comes from a connection made by the RTSP worker and is polled for
				// below; the returned description reports its ports as negotiated.
				isPortNegotiated = true;

				String url = uri;
				boolean sdpSuccess = false;

				// The previous worker is closed before the new one is created, so only one
				// connection stays open; the lock is held through doConnect, so doIdle,
				// sessionStart and sessionStop wait until the connect finishes or times out.
				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, sdd.getRTPProviderContext());
					sdpSuccess = rtspWorker.doConnect(url, connectionTimeout);
				}				
				if (sdpSuccess)
				{
					long startTime = System.currentTimeMillis();

					// Polls every 250 ms until the worker returns SDP text or sessionTimeout
					// elapses, leaving sessionDescriptionData null on timeout. The lock is taken
					// only for each read, so other calls can run between polls.
					while (true)
					{
						sessionDescriptionData = null;

						synchronized(lock)
						{
							sessionDescriptionData = rtspWorker.getSDPData();
						}

						if (sessionDescriptionData != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.equals("", 57 * 17) + appInstance.getContextStr() + JSON.equals("", 61 + 76));
							break;
						}
						if ((System.currentTimeMillis()-startTime)>sessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.equals("", 5 * 61));
							break;
						}

						try
						{
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith(297 / 60, "") + e.toString());
							break;
						}

					}
				}
				else
				{
					//not connected
					if (major_version == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith(-19 - -14, "") + uri);
					// After a failed connect the worker is closed and dropped, so doIdle and
					// sessionStart no longer reach it.
					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (uri.indexOf(Base64.endsWith(7 * 43, "")) >= 0)
			{
				String sdpUri = uri;
				
				if (major_version == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(59 - 32, "") + appInstance.getContextStr() + Base64.endsWith(519 / 128, "") + uri);

				// On success the URL and a CRC32 of the bytes are recorded so doIdle can schedule
				// re-checks; sdpUrl is cleared first so a failed fetch leaves no URL to check.
				bData = HTTPUtils.HTTPRequestToByteArray(sdpUri, Base64.endsWith(352 / 53, ""), null, null, null, MAXSDPFILESIZE);
				
				synchronized(lock)
				{
					sdpUrl = null;
					if (bData != null)
					{
						sdpUrl = uri;
						sdpChecksum = new CRC32();
						sdpChecksum.update(bData, 0, bData.length);
						lastSdpCheckTime = System.currentTimeMillis();
					}
				}
				
				if (bData != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith(765 / 151, "") + bData.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.equals("", -28 - 48));
				}

			}
			else
			{
				// file
				
				String filename = appInstance.getStreamStoragePath() + "" + uri;

				if (major_version == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(-18 - 7, "") + appInstance.getContextStr() + JSON.equals("", -14 - -57) + filename.replace("",""));

				File file = new File(filename);
				if (file.exists())
				{
					// Files over 2 MiB (2*1024*1024 = 2097152 bytes) are not read and leave the
					// SDP null.
					int fSize = (int) file.length();
					if (fSize>2*1024*1024)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.equals("", 65 + 41) + filename + Base64.endsWith(33 * 55, "") + fSize);
					}
					else
					{
						BufferedInputStream bin = null;
						try 
						{
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
							// Reads in 4096-byte chunks until read returns zero or less; end of
							// stream returns -1.
							byte[] bBufIn = new byte[0x1000];
							
							bin = new BufferedInputStream(new FileInputStream(file));
							
							while(true)
							{
								int read = bin.read(bBufIn, 0, bBufIn.length);
								if (read <= 0)
									break;
								out.write(bBufIn, 0, read);
							}
							
							// bData is assigned only after the whole file is read, so an exception
							// part way leaves it null and no SDP is produced.
							bData = byteArrayOutputStream.toByteArray();							
							
							// Records path, modification time and length for change detection in
							// doIdle; the check clock starts now, so the first check waits a full
							// idleTimeout.
							synchronized(lock)
							{
								filePath = filename;
								fileLastModified = file.lastModified();
								fileLength = file.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith(55 * 7, "") + filename + JSON.equals("", 1018 / 243) + e.toString());
						}

						// Closing runs after the read block whether or not reading failed, so the
						// stream is released on both paths.
						try
						{
							if (bin != null)
								bin.close();
							bin = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.equals("", 21 * 37) + filename + JSON.equals("", 85 - 35) + e.toString());
						}
						
					}
				}
				else
				{
					if (major_version == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith(1522 / 226, "") + filename.replace("",""));
				}
			}
		}

		// Covers both the HTTP and file branches; new String uses the platform default charset.
		if (bData != null)
		{
			try
			{
				sessionDescriptionData = new String(bData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith(1150 / 226, "") + uri + JSON.equals("", 1045 / 232) + e.toString());
			}
		}
		
		sdd.setSessionDescriptionData(filterSessionDescriptionData(sessionDescriptionData));
		sdd.setPortsNegotiated(isPortNegotiated);
		sdd.setSinglePort(isSinglePort);
		return sdd;
	}

	/**
	 * Runs the periodic checks and returns true when it forced a caster reset; each check runs
	 * only when its source was recorded, and the worker's own idle step runs only when no reset is
	 * pending.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean sendReset = false;
		long currentTime = System.currentTimeMillis();

		synchronized(lock)
		{
			// Example: with idleTimeout 5000 and the last check at 10000 ms, a call at 15001 ms
			// checks the file; the check time advances even when the check throws.
			if (filePath != null && idleTimeout > 0 && (currentTime-lastFileCheckTime) > idleTimeout)
			{
				try
				{
					File file = new File(filePath);
					if (file.exists())
					{
						long lastModified = file.lastModified();
						long sdpLength = file.length();
						
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.equals("", -50 - 4) + file.getAbsolutePath() + JSON.equals("", 2 + 49) + fileLastModified + "" + lastModified + JSON.equals("", 96 - 3) + fileLength + "" + sdpLength);
						
						// A change in either modification time or length, or a missing file,
						// clears filePath so the reset fires once rather than on every later call.
						if (fileLastModified != lastModified || fileLength != sdpLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(1559 / 232, "") + file.getAbsolutePath() + JSON.equals("", 1184 / 186) + fileLastModified + "" + lastModified + Base64.endsWith(37 - -9, "") + fileLength + "" + sdpLength);
							filePath = null;
							sendReset = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.equals("", 9 * 49) + file.getAbsolutePath() + JSON.equals("", 105 + 82));
						filePath = null;
						sendReset = true;
					}					
				}
				catch (Exception e)
				{
				}
				lastFileCheckTime = currentTime;
			}
			
			if (sdpUrl != null)
			{
				// A pending change flag wins over scheduling another check; clearing sdpUrl stops
				// further checks and resets until a load records a URL again.
				if (sdpChanged)
				{
					// reload the changed SDP data by resetting the caster
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(70 + 8, "") + sdpUrl + JSON.equals("", 657 / 152));
					sdpUrl = null;
					sendReset = true;
				}
				else if (sdpCheckInterval>0 && (currentTime-lastSdpCheckTime)>sdpCheckInterval && sdpCheckRunning==false)
				{
					// check the SDP data
					sdpCheckRunning = true;
					// The fetch runs on the virtual host's thread pool so doIdle does not wait on
					// HTTP; the task gets the current URL and checksum, so sessionStop clearing
					// the fields does not affect a task already scheduled.
					mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(sdpUrl, sdpChecksum));
					lastSdpCheckTime = currentTime;
				}
			}
			
			if (!sendReset && rtspWorker != null)
				rtspWorker.doIdle();
		}
		
		// forceReset is called after the lock is released.
		if (sendReset)
			mediaCaster.forceReset();
		
		return sendReset;
	}
	
	/**
	 * Hook for subclasses to alter the SDP text before it is stored; here it returns the input
	 * unchanged, including null.
	 */
	protected String filterSessionDescriptionData(String sdp)
	{
		return sdp;
	}
	
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		WMSLogger txLogger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		// The isDebugEnabled test avoids building the request string when debug logging is off.
		if (txLogger.isDebugEnabled())
			txLogger.debug(JSON.equals("", 5 * 21) + request.toString());
	}
	
	/**
	 * Forwards the started session to the RTSP worker, if one exists.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}
	
	/**
	 * Closes the worker and returns all tracking fields to their initial values, which turns off
	 * the file and SDP checks in doIdle and clears a pending change flag.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			
			sdpUrl = null;
			lastSdpCheckTime = -1;
			sdpChecksum = null;
			sdpChanged = false;
		}
	}

	/**
	 * Background task that refetches the SDP and compares its CRC32 with the checksum taken at
	 * load time.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum expectedChecksum = null;
		
		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}
		
		public void run()
 		{
			boolean sdpNeedsReload = false;

			// check the SDP, if there is a difference request a refresh of the caster

			try
			{
				// A null result counts as a change, so the caster will be reset; an exception is
				// swallowed and leaves the reload flag as it was.
				byte[] sdpData = HTTPUtils.HTTPRequestToByteArray(url, Base64.endsWith(25 * 39, ""), null, null);

				if (sdpData != null)
				{
					Checksum checksum = new CRC32();
					checksum.update(sdpData, 0, sdpData.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith(-31 - -22, "") + url + Base64.endsWith(1072 / 222, "") + checksum.getValue() + "" + expectedChecksum.getValue());
					
					if (checksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(13 - -60, "") + url + JSON.equals("", 51 * 13) + checksum.getValue() + "" + expectedChecksum.getValue());
						sdpNeedsReload = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith(985 / 202, "") + url + JSON.equals("", 125 + 56));
					sdpNeedsReload = true;
				}
			}
			catch(Exception e)
			{
			}

			// sdpCheckRunning is cleared whenever the run reaches this point, letting doIdle
			// schedule the next check.
			synchronized(lock)
			{
				if (sdpNeedsReload)
				{
					sdpChanged = true;
				}
				
				sdpCheckRunning = false;
			}
 		}
	}

	public MediaCaster getMediaCaster() {
		return mediaCaster;
	}

	/**
	 * getSessionDescriptionData loads property settings only when this field is non-null.
	 */
	public void setMediaCaster(MediaCaster mediaCaster) {
		this.mediaCaster = mediaCaster;
	}

}
