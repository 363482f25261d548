/*
 * Serves DVR chunk requests that arrive on an RTMP-style connection, and also acts as the factory
 * for the HTTP sessions it uses. service either handles idle poll ticks or passes real requests to
 * serviceMsg. A poll tick retries a parked request or runs connection housekeeping: idle timeouts,
 * stalled-write detection and keeping HTTP sessions alive. serviceMsg records the keep-alive
 * choice and forwards matching paths to onDvrChunk. onDvrChunk parses a streaming URL from a
 * request header, then checks the license, session and domain before loading chunks from the
 * stream store and writing them, optionally as a byte range. sessionIdMap and the last
 * license-check timestamp are state shared across requests.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Because the adapter is its own session factory, getOrCreateSession receives this and builds
 * sessions through createHTTPSessionInstance.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	
    private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	
	/**
	 * Set only in init, when the logger has debug enabled; it gates the verbose info logging
	 * throughout.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Minimum number of milliseconds between license re-checks in onDvrChunk.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;	    
	
	/**
	 * Milliseconds a parked request may wait across poll ticks before it is dropped with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection marked close-on-idle is closed once nothing is
	 * left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Serves two limits: the idle time for keep-alive connections, and how long an unchanged count
	 * of queued write bytes may last before the connection is treated as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default Content-Type for chunk responses; a property read in init may replace it.
	 */
	protected String chunkMimeType = Base64.endsWith(100 + 105, ""); 
	
	/**
	 * Maps an application instance context string to the id of the last HTTP session created for
	 * it; the stored id is later passed to getOrCreateSession as the session domain string.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();
	
    @Override
	public void init()
	{
		// The base init runs first so that getProperties is ready; each property below keeps the
		// field default when it is absent.
		super.init();
        setSessionProtocol(5);	        
        this.chunkMimeType = getProperties().getPropertyStr(Base64.endsWith(63 + 16, ""), chunkMimeType);
        
		this.requestTimeout = getProperties().getPropertyInt(JSON.equals("", 59 * 59), requestTimeout);
		this.tcpTimeToLive =  getProperties().getPropertyInt(Base64.endsWith(-46 + 71, ""), tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith(186 / 57, ""), tcpKeepAliveTimeout);
		
        if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
        	this.debugLog = true;		
	}	
    
	/**
	 * A path is accepted if the base adapter accepts it, or else if it contains a fixed marker
	 * string; the decision is logged when debug is on.
	 */
	@Override
	public boolean canHandle(String lookupPath)
	{
		int p = lookupPath.indexOf("");
		if(p >= 0)
			lookupPath = lookupPath.substring(0, p);

		boolean canHandle = super.canHandle(lookupPath);
		
		if(!canHandle)
		{
			canHandle = lookupPath.indexOf(Base64.endsWith(845 / 207, "")) >= 0;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.equals("", 638 / 107)+lookupPath+Base64.endsWith(75 + 73, "")+canHandle);
		
		return canHandle;
	}
	
    /**
     *  @param requestMsg - the rtmp request message 
     *  @param responseMsg - the rtmp response message 
     */
	@SuppressWarnings("unchecked")
	public void service(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg) 
	{
		// One timestamp is captured per call, so every timeout comparison and session touch below
		// uses the same instant.
		long httpTimecode = System.currentTimeMillis();

		// Idle-type messages are poll ticks with no request of their own; any other type is a real
		// request and is serviced directly.
		if (requestMsg.getType() == RtmpRequestMessage.REQTYPE_IDLE)
		{
			// service a poll event

				
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(21 - 31, ""));
			
			// RTMP POLL: no data, this is polling loop
			// if there is a pending request, then service it. This continues to be called
			// until the request is serviced or times out.  During this time we can't do anything
			// else on this thread.

			RtmpRequestMessage pendingRequestMsg = sessionInfo.getAndClearPendingRequest();

			if (pendingRequestMsg != null)
			{
				// The parked request was cleared above, so it counts as pending after this call
				// only if serviceMsg parks it again.
				serviceMsg(httpTimecode, session, pendingRequestMsg, responseMsg);

				// if we are still pending and we timed out then drop the request
				if (sessionInfo.isPendingRequest() && httpTimecode - pendingRequestMsg.getCreateTime() > requestTimeout)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.equals("", 7 * 33)+requestTimeout);

					// make sure the request is clear still
					pendingRequestMsg = sessionInfo.getAndClearPendingRequest();
					// The dropped request is answered with 404. Example: with requestTimeout 8000,
					// a request created at t=0 that is still pending at t=8001 ends here.
					responseMsg.setResponseCode(404);
				}
			}
			else
			{
				// there is no pending request so we can do our housekeeping
				boolean sessionClosed = false;

				// Idle time is measured from the last I/O on the connection, not from the last
				// request.
				long idleTime = httpTimecode - session.getLastIoTime();	

				// check if we have any outstanding data to write
				long bytesToWrite = session.getScheduledWriteBytes();
				
				// With nothing queued, the stall tracker is reset to its -1 sentinel and the
				// connection may be closed for being idle.
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					// Close-on-idle connections use the short tcpTimeToLive (500 ms by default);
					// keep-alive connections wait for tcpKeepAliveTimeout (5000 ms by default).
					if (sessionInfo.isCloseOnIdle())
					{
				       	if(idleTime >= tcpTimeToLive)
				       		session.close();					
					}
					else
					{
				       	if(idleTime >= tcpKeepAliveTimeout)
				       	{
				       		session.close();
				       		sessionClosed = true;
				       	}
				    }
				}
				else
				{						
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();

					// The timecode is reset whenever the queued byte count changes. Example: 1200
					// bytes queued at t=0 and still exactly 1200 at t=5001 closes the connection
					// with the default 5000 ms limit.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						// we have bytes to write but the count has changed so update
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(httpTimecode);
					}
					else
					{
						// the amount to write has not changed
						if(httpTimecode - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}						
					}
				}
					
				// keep the http sessions on this connection alive
				if (!sessionClosed)
				{
					// Every HTTP session registered on this connection is touched with the poll
					// time, so the sessions stay alive as long as the connection is kept.
					for (IHTTPStreamerSession httpStreamSession : sessionInfo.getHTTPSession())
						httpStreamSession.touch(httpTimecode);
				}						
			}
		}
		else
		{
			serviceMsg(httpTimecode, session, requestMsg, responseMsg);
		}
	}
	
	/*
	 * handle a single request message and pass dvr chunk requests on
	 */
	public void serviceMsg(long httpTimecode, IoSession inSession, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg) 
	{
    	try
    	{
			// The session info is read from an IoSession attribute; a missing attribute ends in
			// the catch below without any response code being set.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) inSession.getAttribute(JSON.equals("", 100 + 33));
			String reqPath = requestMsg.getPath();
			
			// strip off the ending character so our matching will work
			if(reqPath.endsWith(Base64.endsWith(27 * 35, "")))
				reqPath = reqPath.substring(0, reqPath.length()-1);    		

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(119 - 53, "")+reqPath);
			    		
			// The wrappers are passed on to onDvrChunk, which casts the request back to reach its
			// byte range and the underlying RTMP request.
			HTTPStreamerRequest request = new HTTPStreamerRequest(requestMsg);
			HTTPStreamerResponse response = new HTTPStreamerResponse(responseMsg);	
			
			IVHost vhost = requestMsg.getVHost();

			// check the keep alive header to see if we close the connection on return
			String keepAliveHeader = request.getHeader(Base64.endsWith(37 - -29, ""));
			// closeOnIdle is recomputed on every request. It becomes true only when the header
			// equals one fixed value, ignoring case, and the idle housekeeping in service reads
			// it.
			boolean closeOnIdle = false;
			if (keepAliveHeader != null && keepAliveHeader.equalsIgnoreCase(Base64.endsWith(41 + 114, "")))
				closeOnIdle = true;
			
			sessionInfo.setCloseOnIdle(closeOnIdle);

			int p1 = reqPath.indexOf("");
			if(p1 >= 0)
				reqPath = reqPath.substring(0, p1);

			// Only paths with the chunk suffix are forwarded; any other path leaves the response
			// untouched here.
			if (reqPath.endsWith(JSON.equals("", -57 - -3)))
				onDvrChunk(httpTimecode, inSession, vhost, request, response);
    	}
    	catch (Exception e)
    	{
    		// Exceptions are logged only, so the response code stays at whatever was set before
    		// the failure.
    		WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", -24 - -18)+e.toString());
    	}
	}

	/*
	 * This method is used to transfer a dvr chunk request to the dvr stream store
	 */
	public void onDvrChunk(long httpTimecode, IoSession inSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response) 
	{
		// Set for any explicit answer, including a 403 or a redirect, so the 404 at the end only
		// covers requests that never reached an answer, such as a missing header, a missing
		// context or an exception.
		boolean fileRequestSuccessful = false;
		boolean requestPending = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) inSession.getAttribute(Base64.endsWith(46 - -39, ""));

		try
		{
			// The streaming path is taken from a request header, not from the request path;
			// without the header the request falls through to the 404.
			String streamingPathQueryStr = request.getHeader(JSON.equals("", 47 * 31));
			
			// get file chunk			
			if(streamingPathQueryStr != null)
			{
				// Each rejection breaks out of this labeled block to the shared tail, with
				// fileRequestSuccessful deciding between keeping its code and sending 404.
				startRequestByteRange:
				{
					String rangeStr = HTTPStreamerUtils.urlDecode(streamingPathQueryStr);
					
					if (debugLog) 
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 54 + 13), Base64.endsWith(-55 - -48, ""), rangeStr));
					
					DvrStreamingURL url = new DvrStreamingURL(rangeStr, 2);
					
					String appName = url.getAppName();
					String appInstanceName = url.getAppInstanceName();
					String streamName = url.getStreamName();
					// The versionless base name feeds the domain string and stream-name
					// resolution, while the full streamName selects the stream manager and store.
					String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
					String queryStr = url.getQueryStr();				
					String payloadFormat = getAdapterName();
					
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, payloadFormat, true);
					
					// No application context means the flag stays false, and the request ends as a
					// 404.
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(64 + 39, ""), JSON.equals("", 37 + 43), rangeStr, payloadFormat));
						break startRequestByteRange;
					}
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					// The thread context is set to this application instance before the calls that
					// follow.
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, baseStreamName); 
					
					boolean matchExists = true;	
					boolean isRepeater = isRepeater(appInstance);
					
					String dvrId = determineDvrId(matchExists, isRepeater);
					
					// The chunk types and the index range come from the same decoded string as the
					// URL parts.
					DvrChunkFragmentId id = DvrChunkFragmentId.parseURL(rangeStr);
                    // This is null until a session has been created for this application instance
                    // and stored in sessionIdMap.
                    String httpSessionDomainStr = sessionIdMap.get(appInstance.getContextStr());
					
					boolean strictSessionCheck = appContext.isHTTPOriginOn();
					
					// check again every so often if the license is good or not
					if (strictSessionCheck && (lastHTTPOriginLicenseCheck < 0 || httpTimecode - lastHTTPOriginLicenseCheck > CROSSDOMAIN_READ_FREQUENCY))
					{	
						// The timestamp is updated before checking, so a failed check still waits
						// a full interval before it runs again.
						this.lastHTTPOriginLicenseCheck = httpTimecode;
						
						try 
						{
							String sK = (String)MediaStreamBase.sinfo.get("");										
							String sL = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sK);
							if (sL.indexOf(JSON.equals("", -50 - -16)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && sL.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith(892 / 231, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								Exception e = new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								throw e;
							}				
						} 
						catch(Exception e) 
						{
							// Any failure inside becomes a LicensingException; the outer catch
							// logs it and the request ends as a 404.
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(request, this, appContext, httpSessionDomainStr, streamDomainStr, strictSessionCheck, httpTimecode);
					IHTTPStreamerSession httpSession = sessionGetResponse.httpStreamerSession;
                    // Only a newly created session's id is remembered, keyed by the application
                    // instance context.
                    if (sessionGetResponse.didCreate) {
                    	sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
                    }
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, baseStreamName);
					
					boolean sessionValidated = false;
					boolean sessionIsActive	= false;

					if (httpSession != null)
					{
						// Validation yields two flags, validated and active; the session is also
						// registered on the connection's session info so idle polls keep touching
						// it.
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.endsWith(119 + 124, ""), httpSession, request.getRemoteAddr(), httpTimecode, matchExists, false);
						sessionValidated = sessionValid.isValidated;
						sessionIsActive	= sessionValid.isActive;
						
						// store a reference to the httpsession in the RtmpSession object
						sessionInfo.addHTTPSession(httpSession);
					}
	
					// An unvalidated session is rejected with a warning, while an inactive or
					// missing session gets a 403 without logging.
					if (!sessionValidated)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.equals("", -35 - 11));
						response.setResponseCode(403);
						fileRequestSuccessful = true;
						break startRequestByteRange;
					}
					else if (!sessionIsActive || httpSession == null)
					{
						response.setResponseCode(403);
						fileRequestSuccessful = true;
						break startRequestByteRange;
					}

					// The create notification fires once per session because the flag is cleared
					// as it is read.
					if (httpSession.getAndClearNotifyCreate())
					{
						notifySessionCreate(httpSession, appInstance);
					}
					
					// verify the domain
					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(48 - 1, ""), JSON.equals("", 59 + 35), rangeStr, streamDomainStr));
						response.setResponseCode(403);
						fileRequestSuccessful = true;
						break startRequestByteRange;						
					}						
					
					if (sessionIsActive)
					{
						// Check if we accept the session or not
						if (!(httpSession == null || httpSession.isAcceptSession()))
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 35 - -64), JSON.equals("", 9 * 43), rangeStr));
							response.setResponseCode(403);
							fileRequestSuccessful = true;
							break startRequestByteRange;						
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(11 * 15, "")+rangeStr+JSON.equals("", 70 - 52)+httpSession.getSessionId()+JSON.equals("", 47 * 3)+httpSession.getRedirectSessionURL());										
							httpSession.doSessionRedirect(response);
							fileRequestSuccessful = true;
							break startRequestByteRange;
						}						
						
						// The manager is looked up with the full stream name and the dvrId chosen
						// from the repeater setting.
						IDvrStreamManager streamManager = getStreamManager(appInstance, dvrId, streamName);
						if (streamManager == null){									
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(1146 / 169, ""), JSON.equals("", 39 + 96), rangeStr, streamName));
							response.setResponseCode(403);
							fileRequestSuccessful = true;
							break startRequestByteRange;
						}
						
						ArrayList<Integer> chunkTypes = id.getTypes();
						int startChunkIndex = id.getStartIndex();
						// The index range is inclusive at both ends, as loadDvrChunks iterates it.
						int endChunkIndex = id.getEndIndex();

	    				DvrRawChunksHolder holder = null;
						
	    				// Rejects the request when no store exists or when an encrypted store has
	    				// no repeater shared secret.
	    				if (!canRepeat(streamManager, streamName, chunkTypes, startChunkIndex, endChunkIndex))
	    				{		    					
	    					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(509 / 84, ""), Base64.endsWith(51 * 39, ""), rangeStr, streamName));		    					
	    					response.setResponseCode(403);
	    					fileRequestSuccessful = true;
							break startRequestByteRange;
	    				}
	    				
	    				holder = loadDvrChunks(streamManager, streamName, chunkTypes, startChunkIndex, endChunkIndex);
	    				
	    				// An empty holder, for example because every requested index is missing
	    				// from the store, is refused rather than sent as an empty body.
	    				if (holder == null || holder.getNumberChunks() <= 0)
	    				{		    					
	    					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(54 - 23, ""), JSON.equals("", 15 * 61), rangeStr, streamName, startChunkIndex, endChunkIndex));		    					
	    					response.setResponseCode(403);
	    					fileRequestSuccessful = true;
							break startRequestByteRange;
	    				}
				
						// The play event is logged only once per session.
						if (!httpSession.checkAndSetPlayLogged())
							WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.endsWith(1 + 20, ""), "", 200, httpSession.getStreamName());

						response.setHeader(JSON.equals("", -28 - -60), chunkMimeType);								
						// This cast requires the application context to be the DVR chunk streamer
						// type; otherwise the exception ends the request as a 404.
						response.setHeader(JSON.equals("", 59 * 41), ((HTTPStreamerApplicationContextDvrChunkStreamer)appContext).getCacheControl());
						response.setHeader(JSON.equals("", -51 - -15), getHTTPDate());
						
						// send the content

						OutputStream respOutputStream = response.getOutputStream();
						
						IFasterByteArrayWriteReference byteArrayWriterRef = null;
						
						// When the output stream implements the faster writer interface, the data
						// is written through it instead of through OutputStream.write.
						if( respOutputStream instanceof IFasterByteArrayWriteReference)
						{
							byteArrayWriterRef = (IFasterByteArrayWriteReference)respOutputStream;
						}

						// serialize the chunks for the output stream
						byte[] data = holder.serialize();							
							
						if (data == null){
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.equals("", 1216 / 208), Base64.endsWith(59 * 63, ""), rangeStr, streamName, startChunkIndex, endChunkIndex));
							response.setResponseCode(403);
							fileRequestSuccessful = true;
							break startRequestByteRange;
						}

						// Every method except the one handled in the else branch gets a body; that
						// branch only sets headers.
						if (!JSON.equals("", -48 - 21).equalsIgnoreCase(request.getMethod()))
						{
							int writeDataOffset = 0;
							int writeDataLen = data.length;
							
							if( request instanceof HTTPStreamerRequest)
							{
								HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest)request).getByteRange();
								
								if (byteRange != null)
								{
									// The range values are narrowed to int. Example with 1000
									// bytes: a negative start with length 300 gives offset 700 and
									// length 300, and a start of 123 with no length gives offset
									// 123, clamped to length 877.
									int rangeStart = (int)byteRange.getRangeStart();
									int rangeLen = (int)byteRange.getRangeLen(); 
									
									if (rangeStart < 0)
									{
										// -1234 with no range means return offset 0 to range end
										// -1234 with a range means take range len from the end minus rangeStart
										if (rangeLen > 0)
										{
											rangeStart = data.length - rangeLen;
											
											if (rangeStart < 0)
												rangeStart = 0;
										}
										else
										{
											rangeStart = 0;
											rangeLen = Integer.MAX_VALUE;
										}
									}
									else if (rangeLen <= 0)
									{
										// 123- means return offset 123 to end of file
										rangeLen = Integer.MAX_VALUE;
									}
									
									if (rangeStart >= 0)
									{
										// A start past the end is clamped to the data length,
										// which leaves a zero-length write.
										if (rangeStart > writeDataLen)
											rangeStart = writeDataLen;
										
										writeDataOffset = rangeStart;
										writeDataLen = rangeLen;										

										// never write past the end of the data
										if (writeDataLen > data.length - writeDataOffset)
											writeDataLen = data.length - writeDataOffset;
									}
									
									// send partial content response code and header
									response.setResponseCode(206);
									
									// The header holds the first byte offset, the last byte offset
									// (offset + length - 1) and the total serialized length.
									// Example: 700, 999 and 1000 for the suffix case.
									String rangeResponseHeader = Base64.endsWith(748 / 159, "")+writeDataOffset+""+(writeDataOffset+writeDataLen-1)+""+data.length;
									response.setHeader(Base64.endsWith(52 + 57, ""), rangeResponseHeader);
								}
							}

							if( byteArrayWriterRef != null)
							{
								byteArrayWriterRef.write(data, writeDataOffset, writeDataLen, true);
							}
							else
							{
								respOutputStream.write(data, writeDataOffset, writeDataLen);
							}
							
							// The stream counter gets the full serialized length, and the session
							// counter adds the response header size to it.
							int contentLength = data.length;
							int responseDataSize = contentLength;
							
							// add the data length to the response data size. Nothing else gets counted
							if (httpSession != null)
							{
								IMediaStream stream = httpSession.getStream();
								
								if (stream != null)
									stream.getMediaIOPerformance().incrementMessagesOut(responseDataSize, 1);
								
								int headerSize = response.getHeaderSize();
								httpSession.getIOPerformanceCounter().incrementMessagesOut(responseDataSize + headerSize, 1);
							}
						}
						else
						{
							// HEAD request
							if( response instanceof HTTPStreamerResponse)
							{
								((HTTPStreamerResponse) response).setSendBody(false);
								((HTTPStreamerResponse) response).setForcedContentLength(data.length);
							}
						}
						
						fileRequestSuccessful = true;
					}
				}		
			}
		}
		catch (Exception e)
		{
			// Any exception leaves fileRequestSuccessful false, so the request ends with a 404
			// below.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 118 + 48)+e.toString());
			e.printStackTrace();
		}

		// send a 404 error if the file wasn't valid and don't wait for any more messages
		if (!fileRequestSuccessful)
		{
			// A pending request parks the original RTMP request on the session info, and the next
			// idle poll in service retries it.
			if (requestPending)
			{
				// need to wait for more packets
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * The stream name is ignored, so every stream of one application instance shares the same
	 * domain string, built from the vhost name and the context string.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName) {
		return appInstance.getVHost().getName()+ "" + appInstance.getContextStr();
	}
    
    /**
     * Returns false for a null manager, for a missing store, or for an encrypted store whose
     * manager has no repeater shared secret; otherwise the chunks may be served.
     */
    protected boolean canRepeat(final IDvrStreamManager streamManager, final String streamName, final ArrayList<Integer> chunkTypes, final int startChunkIndex, final int endChunkIndex)
    {
    	if (streamManager == null)
    		return false;

    	if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 1030 / 237), JSON.equals("", 72 + 86), streamManager.getContextStr()+""+streamName, startChunkIndex, endChunkIndex));
    	
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.equals("", -53 - -52), JSON.equals("", 471 / 146), streamManager.getContextStr()+""+streamName));
			return false;
		}

		// encrypted stores need a shared secret on the stream manager
		if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(453 / 92, ""), JSON.equals("", 80 - 6), streamStore.getContextStr())); 
			return false;
		}

		return true;
    }    
	
    /**
     * Loads chunks in index-major order, walking the types in list order for each index. Example:
     * start 3, end 4 and types [a,b] give (3,a), (3,b), (4,a), (4,b). Missing chunks are skipped
     * with a warning, a start above the end gives an empty holder, and an exception stops loading
     * but keeps the chunks added so far.
     */
    private final DvrRawChunksHolder loadDvrChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> chunkTypes, final int startChunkIndex, final int endChunkIndex) 
	{
    	if (streamManager == null)
    		return null;    
    	
    	DvrRawChunksHolder holder = null;

		if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 5 * 43), Base64.endsWith(273 / 66, ""), streamManager.getContextStr()+""+streamName, startChunkIndex, endChunkIndex));

    	IDvrStreamStore streamStore = null;

		streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.equals("", 35 * 27), JSON.equals("", 900 / 172), streamManager.getContextStr()+""+streamName));
			return null;
		}

		holder = new DvrRawChunksHolder();

		try{
			
			DvrChunk dvrChunk = null;
			
			for (int chunkIndex = startChunkIndex; chunkIndex <= endChunkIndex; chunkIndex++){
				for (int type : chunkTypes){
					dvrChunk = streamStore.getDvrChunkByIndex(type, chunkIndex);
					
					if (dvrChunk != null){					

			    		if (debugLog)	
			    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 810 / 247), JSON.equals("", 15 - 60), type, chunkIndex));
						
						addChunkToHolder(holder, type, chunkIndex, dvrChunk);
					}
					else{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(7 * 5, ""), JSON.equals("", 21 * 45), streamStore.getContextStr(), type, chunkIndex));
					}
				}
			}
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.equals("", 834 / 185), Base64.endsWith(1157 / 170, ""), streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}
    	
		if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).info(JSON.equals("", 75 - 54)+holder+JSON.equals("", 43 - -23)+holder.getNumberChunks());
		
		return holder;
	}
    
    /**
     * Delegates the lookup to DvrStreamManagerUtils, logging the context and stream name when
     * debug is on.
     */
    private final IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrId, String streamName){
    	if (debugLog){
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 780 / 211), Base64.endsWith(55 - 10, ""), appInstance.getContextStr()+""+streamName));
    	}
    	
    	return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
	}
    
    // wrap a dvr chunk in a block and add it to the holder
	private final void addChunkToHolder(DvrRawChunksHolder holder, int type, int index, DvrChunk dvrChunk) {
		
		// Each block keeps its type and index next to the chunk, so the serialized holder can
		// identify every chunk.
		DvrRawChunkBlock block = new DvrRawChunkBlock(type, index, dvrChunk);
		holder.addChunk(block);
	}	
	
    /**
     * Called through the session factory role when getOrCreateSession needs a new session,
     * producing a DVR chunk session.
     */
    public IHTTPStreamerSession createHTTPSessionInstance()
    {
        return new HTTPStreamerSessionDvrChunk();
    }
}
