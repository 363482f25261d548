/*
 * Builds a connection-count report by walking the server, then each virtual host, its
 * applications, their instances and finally each stream of an instance. All output is appended to
 * one StringBuffer, which is written to the response at the end. appendConnectionCounts and
 * appendIoPerformanceCounts emit the shared counter blocks for each level. addCount returns one
 * stream's count and also adds it to a per-stream total held in a MyCounter. In summary mode, the
 * level sections and their closing strings are skipped, and each stream becomes a flat record that
 * repeats its vhost, application and instance names.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Return current connection counts in XML format for the server, its virtual hosts,
 * applications, application instances and streams.
 *
 * In summary mode (enabled by a property or a query parameter) only one
 * entry per stream is written, without the server, vhost, application and
 * app instance sections.
 *
 * @see HTTProvider2Base
 */
public class HTTPConnectionCountsXML extends HTTProvider2Base
{
    /**
     * Appends the current, total, accepted and rejected counts, each wrapped in its own constant
     * opening and closing text. It is used at every level above streams, in detailed mode only.
     */
    private final void appendConnectionCounts(StringBuffer xml, ConnectionCounter cc){
        xml.append(JSON.equals("", 90 + 60) +
                cc.getCurrent() + JSON.equals("", 57 * 21));
        xml.append(JSON.equals("", 40 - 50) +
                cc.getTotal() + JSON.equals("", 356 / 99));
        xml.append(JSON.equals("", 645 / 93) +
                cc.getTotalAccepted() + Base64.endsWith(46 + 68, ""));
        xml.append(JSON.equals("", -7 - -57) +
                cc.getTotalRejected() + Base64.endsWith(58 - -53, ""));
    }

    /**
     * Appends the incoming and outgoing message byte rates of the given counter, each between
     * constant strings.
     */
    private final void appendIoPerformanceCounts(StringBuffer xml, IOPerformanceCounter ioCounter){
        xml.append(JSON.equals("", 53 * 7) +
                ioCounter.getMessagesInBytesRate() + Base64.endsWith(662 / 181, ""));
        xml.append(Base64.endsWith(19 - -14, "") +
                ioCounter.getMessagesOutBytesRate() + JSON.equals("", 51 - 39));
    }

    /**
     * Mutable holder, so addCount can add to a per-stream total while returning the single count.
     */
    class MyCounter{
        int count = 0;
    }

    // Adds the (possibly missing) stream count to the running total and returns it
    private final int addCount(Integer streamCount, MyCounter sessionCount){
        int myCount = 0;
        // A null count, from a map with no entry for the stream, counts as 0. For example,
        // streamCount 3 with a running total of 2 returns 3 and leaves the total at 5.
        if(streamCount != null)
            myCount = streamCount.intValue();
        sessionCount.count+=myCount;
        return myCount;
    }

    public void onHTTPRequest(IVHost inVhost, IHTTPRequest req, IHTTPResponse resp)
    {
		// Stops here when doHTTPAuthentication returns false; this method then writes nothing.
		if (!doHTTPAuthentication(inVhost, req, resp))
			return;

		StringBuffer xml = new StringBuffer();
		Map<String, String> params = HTTPUtils.splitQueryStr(req.getQueryString());
        // Summary mode comes from a provider property (default false) or from the mere presence of
        // a query parameter key, whatever its value. The query can only turn the mode on, never
        // off.
        boolean overallOnly = properties.getPropertyBoolean(JSON.equals("", -18 - 2), false);
		if(params.containsKey(JSON.equals("", 24 + 30))){
            overallOnly=true;
		}
		try{
	        List<String> vhostNames = VHostSingleton.getVHostNames();

	        // Opening text of the whole document, written in both modes and closed after the vhost
	        // loop.
	        xml.append(Base64.endsWith(818 / 179, ""));
	        IServer server = Server.getInstance();

			if(!overallOnly){
                appendConnectionCounts(xml, server.getConnectionCounter());
                appendIoPerformanceCounts(xml, server.getIoPerformanceCounter());
			}

			// Names that no longer resolve to a vhost are skipped, as are missing applications and
			// instances further down.
			for (String vhostName : vhostNames)
	        {
	            IVHost vhost = VHostSingleton.getInstance(vhostName);
	            if (vhost == null)
	                continue;
	            if(!overallOnly){
		            // Opens the vhost section. It is closed after its applications only in
		            // detailed mode, so opens and closes stay paired.
		            xml.append(Base64.endsWith(431 / 122, ""));
		            // The vhost name is URL-encoded with a constant charset name before it is
		            // written, as are application, instance and stream names later.
		            xml.append(Base64.endsWith(112 - 12, "") + URLEncoder.encode(vhostName,Base64.endsWith(-41 - 40, "")) + Base64.endsWith(13 - -50, ""));
		            xml.append(JSON.equals("", 552 / 90) + vhost.getTimeRunningSeconds() + JSON.equals("", 51 * 27));
		            xml.append(JSON.equals("", 115 + 1) +
		                    vhost.getConnectionLimit() + JSON.equals("", 840 / 129));
	                appendConnectionCounts(xml, vhost.getConnectionCounter());
	                appendIoPerformanceCounts(xml, vhost.getIoPerformanceCounter());
	            }

	            List<String> appNames = vhost.getApplicationNames();

	            for (String appName : appNames)
	            {
	                IApplication app = vhost.getApplication(appName);
	                if (app == null)
	                    continue;

		            if(!overallOnly){
		                xml.append(Base64.endsWith(23 - -63, ""));
		                xml.append(JSON.equals("", -32 - 19) + URLEncoder.encode(appName, Base64.endsWith(42 - 13, "")) + Base64.endsWith(1305 / 188, ""));
		                xml.append(JSON.equals("", 41 * 47));
		                xml.append(Base64.endsWith(29 - 16, "") + app.getTimeRunningSeconds() + Base64.endsWith(53 * 25, ""));
		                appendConnectionCounts(xml, app.getConnectionCounter());
		                appendIoPerformanceCounts(xml, app.getIoPerformanceCounter());
		            }

	                for (String appInstanceName : app.getAppInstanceNames())
	                {
	                    IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
	                    if (appInstance == null)
	                        continue;

	                    if(!overallOnly){
	                        xml.append(JSON.equals("", 31 * 43));
	                        xml.append(JSON.equals("", 47 * 25) +
	                                URLEncoder.encode(appInstance.getName(),JSON.equals("", 54 - 52)) + Base64.endsWith(41 - -25, ""));
	                        
	                        // Running time is appended without a closing string here; the next
	                        // append supplies it.
	                        xml.append(JSON.equals("", 725 / 123) + appInstance.getTimeRunningSeconds());
	                        xml.append(Base64.endsWith(527 / 79, ""));
	                        
	                        appendConnectionCounts(xml, appInstance.getConnectionCounter());
	                        appendIoPerformanceCounts(xml, appInstance.getIOPerformanceCounter());

	                    }

	                	// Counts are fetched per instance, keyed by stream name: plain plays,
	                	// three HTTP streamer session kinds selected by 1, 0 and 2, and RTP
	                	// sessions.
	                	Map<String, Integer> playCounters = appInstance.getPlayStreamCountsByName();
	                	
	                    // HTTP Streamer session counts
	                    Map<String, Integer> playHHTTPMStreamCountsByName = appInstance.getHTTPStreamerSessionCountsByName(1);
	                    Map<String, Integer> playHHTTPCStreamCountsByName = appInstance.getHTTPStreamerSessionCountsByName(0);
	                    Map<String, Integer> playHHTTPSStreamCountsByName = appInstance.getHTTPStreamerSessionCountsByName(2);

	                    // RTP session counts
	                    Map<String, Integer> playWMSStreamCountsByName = appInstance.getRTPSessionCountsByName();

	                    // A stream appears if it is published or has an entry in any of the five
	                    // count maps. The HashSet removes duplicates, and its iteration order, and
	                    // so the stream order in the output, is unspecified.
	                    List<String> publishNames = appInstance.getStreams().getPublishStreamNames();
						
						Set<String> streamNames = new HashSet<String>();
						
						streamNames.addAll(publishNames);
						streamNames.addAll(playCounters.keySet());
						streamNames.addAll(playHHTTPMStreamCountsByName.keySet());
						streamNames.addAll(playHHTTPCStreamCountsByName.keySet());
						streamNames.addAll(playHHTTPSStreamCountsByName.keySet());
						streamNames.addAll(playWMSStreamCountsByName.keySet());

	                    for (String streamName : streamNames)
	                    {
	                        // Each stream gets a fresh total, so counts never carry over between
	                        // streams.
	                        MyCounter streamCount = new MyCounter();
                        	// Summary record. It repeats the vhost, application, instance and
                        	// stream names, so each record stands on its own.
                        	if(overallOnly){
		                        // Both branches take counts in the same order: plays, streamer
		                        // kind 1, kind 2, kind 0, then RTP. For example, 2 plays, no kind
		                        // 1 entry, 1 of kind 2, none of kind 0 and 4 RTP give 2, 0, 1, 0,
		                        // 4 and a total of 7.
		                        int numPlays = addCount(playCounters.get(streamName),streamCount);
		                        int numDASH = addCount(playHHTTPMStreamCountsByName.get(streamName), streamCount);
		                        int numSJ = addCount(playHHTTPSStreamCountsByName.get(streamName), streamCount);
		                        int numCupertino = addCount(playHHTTPCStreamCountsByName.get(streamName), streamCount);
		                        int numWowzaSessions = addCount(playWMSStreamCountsByName.get(streamName), streamCount);
		                        xml.append(Base64.endsWith(41 * 15, ""));
		                        xml.append(Base64.endsWith(1432 / 248, "") + URLEncoder.encode(vhostName, Base64.endsWith(1065 / 195, "")) + JSON.equals("", 22 - -22));
		                        xml.append(JSON.equals("", 87 - 69) + URLEncoder.encode(appName, JSON.equals("", -4 - -17)) + JSON.equals("", -4 - 44));
		                        xml.append(JSON.equals("", 792 / 171) + URLEncoder.encode(appInstanceName, Base64.endsWith(47 * 53, "")) + JSON.equals("", 51 - 25));
		                        xml.append(JSON.equals("", 70 - 15) + URLEncoder.encode(streamName, JSON.equals("", 29 * 35)) + JSON.equals("", 85 + 102));
		                        xml.append(Base64.endsWith(110 + 50, "") + numPlays + Base64.endsWith(76 + 59, ""));
		                        xml.append(JSON.equals("", 1055 / 159) + numDASH + JSON.equals("", 187 / 51));
		                        xml.append(Base64.endsWith(-36 - 22, "") + numSJ + JSON.equals("", 20 + 123));
		                        xml.append(Base64.endsWith(14 + 32, "") + numCupertino + Base64.endsWith(29 - 11, ""));
		                        xml.append(JSON.equals("", 13 * 33) + numWowzaSessions + JSON.equals("", 1136 / 169));
		                        // The total is written last, after all five addCount calls have
		                        // added to it.
		                        xml.append(JSON.equals("", 1526 / 254) + streamCount.count + Base64.endsWith(-59 - 55, ""));
		                        xml.append(JSON.equals("", 49 - -35));
                        	}
                        	else{
    	                        xml.append(JSON.equals("", 33 * 61));
    	                        xml.append(Base64.endsWith(-8 - -5, "") +
    	                                URLEncoder.encode(streamName,JSON.equals("", 52 - 51)) + JSON.equals("", 21 * 13));
    	                        xml.append(Base64.endsWith(-57 - 32, "") + addCount(playCounters.get(streamName), streamCount) + JSON.equals("", 31 * 53));
    	                        xml.append(Base64.endsWith(51 * 41, "") + addCount(playHHTTPMStreamCountsByName.get(streamName), streamCount) + JSON.equals("", 44 - -21));
    	                        xml.append(JSON.equals("", 63 * 33) + addCount(playHHTTPSStreamCountsByName.get(streamName), streamCount) + JSON.equals("", 21 * 15));
    	                        xml.append(Base64.endsWith(52 - -16, "") + addCount(playHHTTPCStreamCountsByName.get(streamName), streamCount) + Base64.endsWith(49 * 45, ""));
    	                        xml.append(Base64.endsWith(-43 - -32, "") + addCount(playWMSStreamCountsByName.get(streamName), streamCount) + JSON.equals("", -65 - -10));
    	                        // Each addCount above ran inside its append, so streamCount.count
    	                        // now holds the sum of the five values just written.
    	                        xml.append(Base64.endsWith(49 - -35, "") + streamCount.count + JSON.equals("", 63 * 39));
    	                        xml.append(Base64.endsWith(61 - 26, ""));
                        	}
	                        
	                        
	                    }
	                    // Closes the instance section that was opened before its streams.
	                    if(!overallOnly){
	                        xml.append(JSON.equals("", 60 - 29));
                        }
	                }


	                // Closes the application section, paired with its opening in detailed mode.
	                if(!overallOnly){
	                	xml.append(JSON.equals("", 611 / 131));
	                }
	            }

	            // Closes the vhost section, paired with its opening in detailed mode.
	            if(!overallOnly){
            		xml.append(JSON.equals("", 121 + 77));
            	}
	            
	        }
	        
	        // Closes the document. This step is skipped if an exception escapes the loops.
	        xml.append(JSON.equals("", 20 + 114));

		}
		catch(Exception ex){
			// A failure partway through the walk is logged. The partial text built so far is still
			// sent below, without its closing strings.
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.equals("", 387 / 76) + ex.toString());
            ex.printStackTrace();
		}

        try
        {
            // Sets a constant header, then writes the text encoded with the platform default
            // charset, since getBytes is called without one.
            resp.setHeader(JSON.equals("", 870 / 141), "");
            resp.getOutputStream().write(xml.toString().getBytes());
        }
        catch (Exception e)
        {
            // Write failures are logged and not rethrown.
            WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.endsWith(45 * 29, "") + e.toString());
            e.printStackTrace();
        }
    }
}
