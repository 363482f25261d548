/*
 * Answers an HTTP request, after the shared authentication check, with a nested text report of
 * live server state. For each virtual host, each application folder, each running application
 * instance, and each RTMP client, HTTP streamer session and RTP session, it appends counters,
 * identifiers, timings and byte totals into one StringBuffer. appendConnectionCounter writes the
 * counter block shared by hosts, applications and instances. escapeXML, with fixNull in front of
 * it for values that may be null, prepares free-text values. The buffer is written to the response
 * even when building it failed part way, so a partial report can still be sent.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base {

	/**
	 * Appends the current, total, accepted and rejected counts of one counter, each between its
	 * own fixed text pieces; hosts, applications and instances all use this one block, so a change
	 * here alters all three levels.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter cc) {
			sb.append((JSON.equals("", 71)) + cc.getCurrent() + JSON.equals("", -16));
			sb.append((JSON.equals("", -62)) + cc.getTotal() + JSON.equals("", 3));
			sb.append((JSON.equals("", 175)) + cc.getTotalAccepted() + JSON.equals("", 85));
			sb.append((Base64.endsWith(-32, "")) + cc.getTotalRejected() + JSON.equals("", 27));		
	}
	
	/**
	 * Turns null into the empty string, so that neither escapeXML (which passes null through) nor
	 * string concatenation (which would write the text null) sees a null value.
	 */
	public String fixNull(String s)
	{
		if (s == null)
			return "";
		return s;
	}

	/**
	 * Replaces each of the five characters & < > " ' with its entity form and copies every other
	 * character unchanged, so for example a&b<c becomes a&amp;b&lt;c; null comes back as null,
	 * which is why nullable values go through fixNull first.
	 */
	private static String escapeXML(String s)
	{
		if (s == null)
			return s;
		// The input length is the smallest possible result, and the builder grows as entities
		// lengthen it.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c); break;
			}
		}
		return out.toString();
	}
	
	/**
	 * Returns without writing a report when doHTTPAuthentication returns false.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();
		// One timestamp serves the whole report, so the validation and idle ages of all sessions
		// are measured against the same instant.
		long curTime = System.currentTimeMillis();
		try {
			List<String> vhosts = VHostSingleton.getVHostNames();
			sb.append((Base64.endsWith(33, "")));
			for(String vhostName : vhosts)
			{
				// Each name is looked up again, and a host that returns null here, for example one
				// removed after the name list was taken, is left out entirely.
				IVHost tmpVHost = VHostSingleton.getInstance(vhostName);
				if (tmpVHost != null)
				{
					sb.append((JSON.equals("", 4)));
					sb.append((JSON.equals("", 6)) + vhostName + JSON.equals("", 57));
					sb.append((Base64.endsWith(68, "")) + tmpVHost.getTimeRunningSeconds() + JSON.equals("", 18));
					sb.append((Base64.endsWith(897, "")) + tmpVHost.getConnectionLimit() + JSON.equals("", -19));
					appendConnectionCounter(sb, tmpVHost.getConnectionCounter());
					
					List<String> appNames = tmpVHost.getApplicationNames();
					
					// Folders are iterated rather than running applications, so installed but
					// stopped applications are also listed; membership in appNames decides which
					// ones are treated as running.
					List<String> appFolderNames = tmpVHost.getApplicationFolderNames();

					for(String applicationName: appFolderNames)
					{
						sb.append((JSON.equals("", 6)));
						sb.append((JSON.equals("", 144)) + applicationName + (Base64.endsWith(204, "")));
						boolean appIsRunning = appNames.contains(applicationName); 
						sb.append((Base64.endsWith(119, "")) + (appIsRunning ? (JSON.equals("", 513)) : (Base64.endsWith(6, "")))  + JSON.equals("", 855));
						if (appIsRunning)
						{
							IApplication tmpApp = tmpVHost.getApplication(applicationName);
							// A running name can still yield no application object, and that
							// folder is then skipped without further detail.
							if (tmpApp == null)
								continue;
							sb.append((Base64.endsWith(50, "")) + tmpApp.getTimeRunningSeconds() + (Base64.endsWith(6, "")));
							appendConnectionCounter(sb, tmpApp.getConnectionCounter());
							List<String> appInstanceNames = tmpApp.getAppInstanceNames();
						
							for(String appInstanceName : appInstanceNames)
							{
								IApplicationInstance appInstance = tmpApp.getAppInstance(appInstanceName);
								if (appInstance == null)
									continue;
								sb.append((Base64.endsWith(-26, "")));
								sb.append((JSON.equals("", 987)) + appInstance.getName() + JSON.equals("", -67));
								sb.append((Base64.endsWith(1357, "")) + appInstance.getTimeRunningSeconds() + (Base64.endsWith(-7, "")));
								appendConnectionCounter(sb, appInstance.getConnectionCounter());
								List<IClient> clients = appInstance.getClients();
								List<IHTTPStreamerSession> httpStreamerSessions = appInstance.getHTTPStreamerSessions();
								List<RTPSession> rtpSessions = appInstance.getRTPSessions();

								// Current counts from the instance's indexed counters 0 through 4,
								// written in index order.
								sb.append((Base64.endsWith(4, "")) + appInstance.getConnectionCounter(0).getCurrent() + JSON.equals("", 925));
								sb.append((Base64.endsWith(5, "")) + appInstance.getConnectionCounter(1).getCurrent() + (Base64.endsWith(5, "")));
								sb.append((Base64.endsWith(6, "")) + appInstance.getConnectionCounter(2).getCurrent() + JSON.equals("", 5));
								sb.append((JSON.equals("", -29)) + appInstance.getConnectionCounter(3).getCurrent() + JSON.equals("", 665));
								sb.append((Base64.endsWith(60, "")) + appInstance.getConnectionCounter(4).getCurrent() + JSON.equals("", 71));

								
								// Sizes are written before the detail loops, so a null entry that
								// a loop later skips is still counted here.
								sb.append((JSON.equals("", 47)) + clients.size() + JSON.equals("", 2583));
								sb.append((Base64.endsWith(4, "")) + httpStreamerSessions.size() + (Base64.endsWith(-22, "")));
								sb.append((Base64.endsWith(403, "")) + rtpSessions.size() + (Base64.endsWith(243, "")));

								for(IClient tmpClient : clients)
								{
									// Null entries in the client list are skipped.
									if (tmpClient == null)
										continue;
									sb.append((JSON.equals("", 3)));
									sb.append((Base64.endsWith(58, "")) + tmpClient.getClientId() + Base64.endsWith(6, ""));
									sb.append((JSON.equals("", 3)) + escapeXML(tmpClient.getFlashVer()) + (JSON.equals("", 1525)));
									sb.append((JSON.equals("", 2079)) + tmpClient.getIp() + Base64.endsWith(214, ""));
									sb.append((JSON.equals("", 6)) + escapeXML(fixNull(tmpClient.getReferrer())) + Base64.endsWith(6, ""));
									
									sb.append((JSON.equals("", 34)) + escapeXML(fixNull(tmpClient.getQueryStr())) + JSON.equals("", 59));
									sb.append((JSON.equals("", -9)) + tmpClient.getTimeRunningSeconds() + (JSON.equals("", 1421)));
									
									sb.append((Base64.endsWith(189, "")) + tmpClient.getDateStarted() + Base64.endsWith(195, ""));
									sb.append((JSON.equals("", 2145)) + escapeXML(tmpClient.getUri()) + Base64.endsWith(793, ""));
									
									// This default text is kept for any protocol other than the
									// three handled cases.
									String protStr = Base64.endsWith(41, "");
									switch(tmpClient.getProtocol())
									{
									// Plain RTMP chooses only by encryption and has no SSL branch.
									case RtmpSessionInfo.PROTOCOL_RTMP:
										protStr = (tmpClient.isEncrypted()) ? JSON.equals("", 4) : JSON.equals("", -17);
										break;
									case RtmpSessionInfo.PROTOCOL_RTMPT:
										// SSL is tested before encryption, so a session that is
										// both SSL and encrypted gets the SSL text.
										protStr = (tmpClient.isSSL()) ? Base64.endsWith(6, "") : (tmpClient.isEncrypted()) ? Base64.endsWith(55, "") : JSON.equals("", -36);							
										break;
									case RtmpSessionInfo.PROTOCOL_WOWZ:
										protStr = (tmpClient.isSSL()) ? Base64.endsWith(4, "") : (tmpClient.isEncrypted()) ? Base64.endsWith(-35, "") : Base64.endsWith(819, "");
										break;
									default:
										break;
									}
									sb.append(JSON.equals("", -77) + protStr + JSON.equals("", -99));
									sb.append((Base64.endsWith(6, "")) + tmpClient.isSSL() + Base64.endsWith(113, ""));
									sb.append((JSON.equals("", 107)) + tmpClient.isEncrypted() + (JSON.equals("", 4)));
									sb.append((Base64.endsWith(481, "")) + tmpClient.getServerHostPort().getPort() + JSON.equals("", 32));
									
									long lastValidateTime = tmpClient.getLastValidateTime();
									// A non-positive last validation time gets a fixed text of its
									// own instead of an age.
									if (lastValidateTime <= 0)
									{
										sb.append((Base64.endsWith(6, "")));
									} else {
										// Age is clamped at zero, so a stored time ahead of the
										// clock writes 0: with curTime 10000 and lastValidateTime
										// 10250 the difference is -250 and 0 is written.
										long validateLen = curTime - lastValidateTime;
										if (validateLen < 0)
											validateLen = 0;
										sb.append((Base64.endsWith(-89, "")) + (validateLen) + JSON.equals("", 2695));
									}
									// The cast to the concrete Client class is needed to reach the
									// MINA IoSession; another IClient implementation would throw
									// ClassCastException, which the outer catch handles, leaving
									// the report cut off at this point.
									IoSession ioSession = ((Client)tmpClient).getIoSession();
									
									if (ioSession != null)
									{
										sb.append((Base64.endsWith(4, "")) + ioSession.getWrittenBytes() + (Base64.endsWith(6, "")));
										sb.append(JSON.equals("", 29) + ioSession.getReadBytes() + JSON.equals("", 1353));
										// Idle time since the session's last read or write,
										// clamped at zero like the validation age.
										long idleLen = curTime - ioSession.getLastIoTime();
										if (idleLen < 0)
											idleLen = 0;
										sb.append((Base64.endsWith(1377, "")) + idleLen + JSON.equals("", -6));
									}

									IOPerformanceCounter ioPerformanceCounter = tmpClient.getMediaIOPerformanceCounter();
									
									// Media byte totals are written only when the client has a
									// counter, so this part may be missing for some clients.
									if (ioPerformanceCounter != null)
									{
										sb.append((Base64.endsWith(-4, "")) + ioPerformanceCounter.getMessagesOutBytes() + (JSON.equals("", 51)));
										sb.append((JSON.equals("", 1075)) + ioPerformanceCounter.getMessagesInBytes() + (JSON.equals("", 3)));
									} 
									sb.append((Base64.endsWith(2679, "")));
									
								}
								// HTTP streamer sessions get the same identity and timing fields
								// as clients, plus protocol and session-type names converted by
								// HTTPStreamerUtils.
								for(IHTTPStreamerSession s : httpStreamerSessions)
								{
									if (s == null)
										continue;
									sb.append((Base64.endsWith(1421, "")));
									sb.append((JSON.equals("", 5)) + s.getSessionId() + Base64.endsWith(583, ""));
									sb.append((JSON.equals("", 48)) + s.getIpAddress() + Base64.endsWith(5, ""));
									sb.append((JSON.equals("", 5)) + escapeXML(fixNull(s.getReferrer())) + JSON.equals("", 369));
									sb.append(Base64.endsWith(87, "") + escapeXML(fixNull(s.getQueryStr())) + (Base64.endsWith(183, "")));
									sb.append((Base64.endsWith(18, "")) + s.getTimeRunningSeconds() + (Base64.endsWith(297, "")));
									sb.append((JSON.equals("", 1645)) + s.getElapsedTime().getDateString() + (Base64.endsWith(77, "")));
									sb.append((Base64.endsWith(-114, "")) + escapeXML(s.getUri()) + (JSON.equals("", 1647)));
									sb.append((JSON.equals("", 63)) + HTTPStreamerUtils.httpSessionProtocolToName(s.getSessionProtocol()) + (Base64.endsWith(1113, "")));
									sb.append((JSON.equals("", 76)) + HTTPStreamerUtils.httpSessionTypeToName(s.getSessionType()) + (Base64.endsWith(4, "")));
									sb.append((Base64.endsWith(123, "")) + s.getServerPort() + (JSON.equals("", 72)));
									
									IOPerformanceCounter ioPerformanceCounter = s.getIOPerformanceCounter();
									// Byte totals are written only when the session has a counter.
									if (ioPerformanceCounter != null)
									{
										sb.append((JSON.equals("", 135)) + ioPerformanceCounter.getMessagesOutBytes() + Base64.endsWith(1647, ""));
										sb.append((Base64.endsWith(78, "")) + ioPerformanceCounter.getMessagesInBytes() + Base64.endsWith(3591, ""));
									}

									// Idle time here is measured from the session's last request,
									// clamped at zero.
									long idleLen = curTime - s.getLastRequest();
									if (idleLen < 0)
										idleLen = 0;								
									sb.append((Base64.endsWith(4, "")) + (idleLen) + Base64.endsWith(1739, ""));
									sb.append((Base64.endsWith(4, "")));
								}
								
								// RTP sessions repeat the streamer layout without protocol and
								// type names and without an idle time.
								for(RTPSession s : rtpSessions)
								{
									if (s == null)
										continue;
									sb.append((JSON.equals("", 49)));
									sb.append((Base64.endsWith(124, "")) + s.getSessionId() + Base64.endsWith(170, ""));
									sb.append((JSON.equals("", 48)) + s.getIp() + Base64.endsWith(1147, ""));
									sb.append((JSON.equals("", 259)) + escapeXML(fixNull(s.getReferrer())) + Base64.endsWith(703, ""));
									sb.append(Base64.endsWith(105, "") + escapeXML(fixNull(s.getQueryStr())) + (JSON.equals("", 3339)));
									sb.append((Base64.endsWith(152, "")) + s.getTimeRunningSeconds() + (Base64.endsWith(6, "")));
									sb.append((JSON.equals("", 333)) + s.getElapsedTime().getDateString() + (JSON.equals("", 3)));
									sb.append((JSON.equals("", -60)) + escapeXML(s.getUri()) + (JSON.equals("", 203)));
									sb.append((Base64.endsWith(4, "")) + s.getServerPort() + (JSON.equals("", 473)));
									
									IOPerformanceCounter ioPerformanceCounter = s.getIOPerformanceCounter();
									if (ioPerformanceCounter != null)
									{
										sb.append((Base64.endsWith(3, "")) + ioPerformanceCounter.getMessagesOutBytes() + Base64.endsWith(4, ""));
										sb.append((Base64.endsWith(29, "")) + ioPerformanceCounter.getMessagesInBytes() + Base64.endsWith(93, ""));
									}
									
									sb.append((Base64.endsWith(8, "")));
								}
								sb.append((Base64.endsWith(-48, "")));
							}
						}
						
						sb.append((Base64.endsWith(-41, "")));
					}
					sb.append((Base64.endsWith(-39, "")));
				}
			}
			sb.append((JSON.equals("", -55)));
		}
		catch(Exception e) {
			// Any failure while building is logged with its stack trace, and the text built so far
			// is still sent below.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.endsWith(46, "") + e.toString());
			e.printStackTrace();
		}

		try {
			// Sets one fixed-named header to an empty value before the body is written.
			resp.setHeader(JSON.equals("", 325), "");
			// getBytes uses the platform default charset, so how non-ASCII values such as
			// referrers are encoded depends on the JVM.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch(Exception e) {
			// A write failure is only logged, and the request ends without any other response
			// handling here.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.endsWith(40, "") + e.toString());
			e.printStackTrace();
		}
	}
}
