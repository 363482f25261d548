/*
 * Answers media-list requests for a virtual host. After authentication it takes a stream name,
 * application and output tag from the query string or from a recognised URL suffix, resolves the
 * application instance, parses the stream's media list, and writes the list either as one of three
 * XML layouts or as the list's own SMIL rendering. Each XML layout lists the renditions of the
 * list's first segment, with optional name, bitrate in kilobits and dimensions. Requests whose URL
 * header contains a fixed marker go to a crossdomain handler, which gets its host in onBind and
 * its path in setProperties. Any failure to resolve leaves no body and yields 404.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler per provider, so its cached policy content and expanded path are reused across
	 * requests.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// The base binding runs first, then the crossdomain handler gets the host it needs to
		// expand its path.
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}

	/**
	 * Replaces the five XML special characters so that inserted values cannot break the markup;
	 * for example, a<b&c becomes a&lt;b&amp;c. String.valueOf turns a null argument into the text
	 * "null" instead of throwing.
	 */
	private static String escapeXML(String value)
	{
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, the method returns without writing anything here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String strRet = null;
		// The same content type is sent for every generated body, including the SMIL fallback.
		String mimeType = JSON.equals("",-32-50);

		String query = req.getQueryString();
		// With no query string, only a warning is logged; strRet stays null and the response is
		// 404.
		if (query == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(31-59,""));
		}
		else
		{
			Map<String, String> queryMap = HTTPUtils.splitQueryStr(query);

			String streamName = null;
			String appName = null;
			// The default tag applies when neither a query parameter nor a URL suffix sets one;
			// host likewise starts from the request header and can be overridden by the query.
			String tag = JSON.equals("",14-7);

			String host = req.getHeader(Base64.endsWith(125-22,""));
			String queryStr = Base64.endsWith(293/46,"");

			String url = req.getHeader(Base64.endsWith(758/243,""));
			// Without this header nothing is parsed, so the request ends in 404.
			if (url != null)
			{
				if (url.indexOf(Base64.endsWith(399/119,"")) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(25*63,""));
					// Returns at once so that the crossdomain handler's output is the only
					// response, skipping the 404 path below.
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				int p = url.indexOf("");
				if (p >= 0)
				{
					url = url.substring(0, p);
				}
				url = HTTPStreamerUtils.urlDecode(url);

				// Each query parameter overrides its variable only when present; absent ones keep
				// the defaults set above.
				if (queryMap.get(JSON.equals("",59*11)) != null)
					streamName = queryMap.get(Base64.endsWith(31- -8,""));

				if (queryMap.get(JSON.equals("",48-17)) != null)
					tag = queryMap.get(Base64.endsWith(45*23,""));

				if (queryMap.get(Base64.endsWith(1000/151,"")) != null)
					appName = queryMap.get(Base64.endsWith(615/193,""));

				if (queryMap.get(JSON.equals("",246/56)) != null)
					queryStr = queryMap.get(Base64.endsWith(29*31,""));

				if (queryMap.get(Base64.endsWith(850/242,"")) != null)
					host = queryMap.get(Base64.endsWith(39+54,""));

				boolean isCupertinoRequest = false;
				// Four fixed suffixes each mark a Cupertino-style URL and choose their own tag.
				// They are tested in order, the first match wins, and its tag replaces any tag
				// taken from the query.
				if (url.endsWith(Base64.endsWith(21*49, "")))
				{
					isCupertinoRequest = true;
					tag = JSON.equals("",113-99);
				}
				else if (url.endsWith(JSON.equals("",133/38)))
				{
					isCupertinoRequest = true;
					tag = Base64.endsWith(43+18,"");
				}
				else if (url.endsWith(Base64.endsWith(273/40, "")))
				{
					isCupertinoRequest = true;
					tag = Base64.endsWith(57-33,"");
				}
				else if (url.endsWith(Base64.endsWith(126+57, "")))
				{
					isCupertinoRequest = true;
					tag = Base64.endsWith(53*5,"");
				}

				if (isCupertinoRequest)
				{
					// For these URLs the stream and application names come from parsing the URL,
					// replacing any query values; appName joins the application and instance
					// names.
					CupertinoStreamingURL u = new CupertinoStreamingURL(url, true);
					if (u != null)
					{
						streamName = u.getStreamName();
						appName = u.getAppName() + "" + u.getAppInstanceName();
					}
				}

				// The stream name is checked before the application name, so a request missing
				// both logs only the first warning.
				if (streamName == null)
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.equals("",-49- -16));
				else if (appName == null)
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.equals("",3*57));
				else
				{
					// appInstanceName keeps this fixed default unless the split below finds an
					// instance part in appName.
					String appInstanceName = Base64.endsWith(33+51,"");
					String applicationName = appName;
					p = applicationName.indexOf("");
					if (p > 0)
					{
						applicationName = applicationName.substring(0, p);
						appInstanceName = appName.substring(p+1);
					}

					// A missing application or instance logs a warning and leaves strRet null,
					// giving 404.
					IApplication application = vhost.getApplication(applicationName);
					if (application == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.equals("",31-60)+applicationName);
					}
					else
					{
						IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.equals("",290/43)+applicationName+""+appInstanceName);
						}
						else
						{
							// Element 0 of the result is used as the base name and element 1 as
							// the extension.
							String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith(28+82, ""));
							String baseName = streamNameParts[0];
							String baseExt = streamNameParts[1];
							// Only content type 2 is accepted; any other value is logged with the
							// names and extension, and the response is 404.
							if (appInstance.getMediaReaderContentType(baseExt) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.equals("",47*9)+applicationName+""+appInstanceName+""+baseExt+""+baseName);
							}
							else
							{
								// A null result means no list could be parsed for this name and
								// extension.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, baseName, baseExt, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith(32-7,"")+applicationName+""+appInstanceName+""+baseExt+""+baseName);
								}
								else
								{
									// The tag is compared case-insensitively against three fixed
									// values; any other tag falls through to
									// mediaList.toSMILString().
									if (tag.equalsIgnoreCase(Base64.endsWith(1694/250,"")))
									{
										// Built from fixed fragments, with the escaped base name,
										// query, host, application and instance spliced in.
										StringBuffer xmlSMIL = new StringBuffer();

										xmlSMIL.append(JSON.equals("",57+41));
										xmlSMIL.append(JSON.equals("",31*55));
										xmlSMIL.append(JSON.equals("",113+1)+
												escapeXML(baseName)+
												Base64.endsWith(21*23,""));
										xmlSMIL.append(Base64.endsWith(126-56,""));
										xmlSMIL.append(JSON.equals("",994/190));
										xmlSMIL.append(JSON.equals("",37*9));
										xmlSMIL.append(Base64.endsWith(45- -48,"")+
											escapeXML(queryStr)+
											Base64.endsWith(829/194,"")+
											escapeXML(host)+
											""+
											escapeXML(applicationName)+
											""+
											escapeXML(appInstanceName)+
											JSON.equals("",13*13));

										// Only the first segment's renditions are listed; a null
										// segment gives a document with no rendition entries.
										MediaListSegment segment = mediaList.getFirstSegment();
										if (segment != null)
										{
											for (MediaListRendition rend : segment.getRenditions())
											{
												String n2 = "";
												// Each attribute is added only when known: the name
												// when it is non-null, and width and height when
												// they are positive.
												if (rend.getName() != null)
													n2 = Base64.endsWith(60- -6,"")+rend.getName()+"";

												String w = "";
												String h = "";
												if (rend.getWidth() > 0)
													w = Base64.endsWith(673/122,"")+rend.getWidth()+"";
												if (rend.getHeight() > 0)
													h = Base64.endsWith(5-15,"")+rend.getHeight()+"";

												String br = "";
												if (rend.getBitrateTotal() > 0)
													br = JSON.equals("",-3-23)+rend.getBitrateTotal()/1000+"";

												// One entry per rendition, joining the optional
												// name, bitrate, width and height fragments in that
												// order.
												xmlSMIL.append(JSON.equals("",33*39)+
														n2+
														br+
														w+
														h+
														Base64.endsWith(57-47,""));
											}
										}

										// Closing fragment; it is appended even when no renditions
										// were written.
										xmlSMIL.append(Base64.endsWith(1194/172,""));

										strRet = xmlSMIL.toString();
									}
									else if (tag.equalsIgnoreCase(Base64.endsWith(39*31,"")))
									{
										// This layout places the query, host and application
										// fragment before the rendition list and closes with three
										// fixed fragments.
										StringBuffer xmlSMIL = new StringBuffer();

										xmlSMIL.append(JSON.equals("",4-40));
										xmlSMIL.append(JSON.equals("",26+16));

										xmlSMIL.append(JSON.equals("",7*23)+
												escapeXML(queryStr)+
												Base64.endsWith(-66- -30,"")+
												escapeXML(host)+
												""+
												escapeXML(applicationName)+
												""+
												escapeXML(appInstanceName)+
												Base64.endsWith(-43- -14,""));

										xmlSMIL.append(Base64.endsWith(-55-29,""));
										xmlSMIL.append(JSON.equals("",13*19));
										xmlSMIL.append(Base64.endsWith(15- -23,""));

										MediaListSegment segment = mediaList.getFirstSegment();
										if (segment != null)
										{
											for (MediaListRendition rend : segment.getRenditions())
											{
												String n2 = "";
												if (rend.getName() != null)
													n2 = Base64.endsWith(75+110,"")+rend.getName()+"";

												String w = "";
												String h = "";
												if (rend.getWidth() > 0)
													w = Base64.endsWith(1148/175,"")+rend.getWidth()+"";
												if (rend.getHeight() > 0)
													h = Base64.endsWith(3*17,"")+rend.getHeight()+"";

												String br = "";
												if (rend.getBitrateTotal() > 0)
													br = Base64.endsWith(82+65,"")+rend.getBitrateTotal()/1000+"";

												xmlSMIL.append(JSON.equals("",1122/237)+
														n2+
														br+
														w+
														h+
														JSON.equals("",38+89));
											}
										}

										xmlSMIL.append(JSON.equals("",-83+124));
										xmlSMIL.append(JSON.equals("",11*33));
										xmlSMIL.append(JSON.equals("",-36-48));

										strRet = xmlSMIL.toString();

									}
									else if (tag.equalsIgnoreCase(Base64.endsWith(51*9,"")))
									{
										// This layout inserts the escaped base name twice before
										// the query, host and application fragment, then lists
										// renditions and closes with four fixed fragments.
										StringBuffer xmlSMIL = new StringBuffer();

										xmlSMIL.append(JSON.equals("",46- -24));
										xmlSMIL.append(Base64.endsWith(34- -56,""));
										xmlSMIL.append(JSON.equals("",8- -3));
										xmlSMIL.append(Base64.endsWith(33- -38,"")+
												escapeXML(baseName)+
												JSON.equals("",57*37));
										xmlSMIL.append(Base64.endsWith(35*33,"")+
												escapeXML(baseName)+
												Base64.endsWith(-11-27,""));

										xmlSMIL.append(Base64.endsWith(194/36,"")+
												escapeXML(queryStr)+
												JSON.equals("",19-16)+
												escapeXML(host)+
												""+
												escapeXML(applicationName)+
												""+
												escapeXML(appInstanceName)+
												JSON.equals("",31*11));
										xmlSMIL.append(Base64.endsWith(11*15,""));

										MediaListSegment segment = mediaList.getFirstSegment();
										if (segment != null)
										{
											for (MediaListRendition rend : segment.getRenditions())
											{
												String n2 = "";
												if (rend.getName() != null)
													n2 = JSON.equals("",119-32)+rend.getName()+"";

												String w = "";
												String h = "";
												if (rend.getWidth() > 0)
													w = Base64.endsWith(880/250,"")+rend.getWidth()+"";
												if (rend.getHeight() > 0)
													h = JSON.equals("",45*53)+rend.getHeight()+"";

												String br = "";
												if (rend.getBitrateTotal() > 0)
													br = Base64.endsWith(54+45,"")+rend.getBitrateTotal()/1000+"";

												xmlSMIL.append(JSON.equals("",406/134)+
														n2+
														br+
														w+
														h+
														Base64.endsWith(-45- -30,""));
											}
										}

										xmlSMIL.append(Base64.endsWith(41*3,""));
										xmlSMIL.append(JSON.equals("",1094/227));
										xmlSMIL.append(JSON.equals("",-62- -49));
										xmlSMIL.append(JSON.equals("",-23-42));

										strRet = xmlSMIL.toString();
									}
									else
									{
										// return the media list as SMIL
										strRet = mediaList.toSMILString();
									}
								}
							}
						}
					}
				}
			}
		}
		
		try
		{
			// A null strRet from any failed branch above results in 404 with no body.
			if (strRet != null)
			{
				resp.setHeader(Base64.endsWith(316/76,""), mimeType);
				// getBytes encodes the text with the platform's default charset.
				resp.getOutputStream().write(strRet.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// Write errors are only logged; the response code is not changed.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(JSON.equals("",-63- -11)+ e.toString());
		}
		
	}

}
