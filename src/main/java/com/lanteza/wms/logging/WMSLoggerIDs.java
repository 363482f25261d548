/*
 * Gathers, as static constants, the field keys, category names, event names, numeric status codes
 * and protocol labels that logging code can share, so every caller compares against one spelling.
 * Three arrays near the end are filled by calls into two helper classes while the class is being
 * initialized, so their contents exist only once those calls have returned. An unchecked exception
 * thrown by any of those calls would surface as an ExceptionInInitializerError on first use of the
 * class. Nothing here holds per-instance state.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * All fields are public static final, so callers reach them through the class name. Creating an
 * instance gains nothing, because an instance carries no state of its own.
 */
public class WMSLoggerIDs
{
	/**
	 * Field key values use hyphens where the constant names use underscores, so FD_x_event holds
	 * the text x-event; any code that matches keys as text must use the value, not the constant
	 * name.
	 */
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "tz";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "c-ip";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "s-ip";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "x-file-ext";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	/**
	 * Category values are single lowercase words, and some also appear elsewhere in this class:
	 * CAT_rtsp and PROTO_RTSP both hold rtsp. A bare string therefore does not say whether it was
	 * meant as a category or as a protocol.
	 */
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "rtsp";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "webm";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

	/**
	 * Codec events spell their action with hyphens, as in decoder-audio-start, while the constant
	 * names drop them, as in EVT_decoderaudiostart.
	 */
	public static final String EVT_connect_pending = "connect-pending";
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	/**
	 * Lifecycle events come in start and stop pairs for each level: server, vhost and app.
	 */
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";

	/**
	 * Starts with an upper-case prefix, so it can never equal any of the all-lowercase category or
	 * event values.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	// x-status for connect event
	public static final int STAT_connect_pending_wating = 100;					//  Still Waiting for a Response
	/**
	 * The codes reuse HTTP status numbers, as the trailing notes show. Success is 200 in this
	 * group and in every group below, so success can be tested without knowing which event was
	 * logged.
	 */
	public static final int STAT_connect_successful = 200;						//  OK
	/**
	 * Shares the value 302 with STAT_connect_redirect below, so a logged 302 on its own does not
	 * tell these two cases apart.
	 */
	public static final int STAT_connect_application_not_available = 302;		//  Temporary redirect
	public static final int STAT_connect_unknown_protocol = 400;				//  Bad Request
	public static final int STAT_connect_rejected_by_application = 401;			//  Unauthorized
	public static final int STAT_connect_rejected_by_module = 403;				//  Forbidden
	public static final int STAT_connect_application_not_found = 404;			//  Not Found
	/**
	 * Here 409 means a resource limit, while STAT_publish_in_use reuses 409 for a different
	 * condition. The event type must be known before the number can be read correctly.
	 */
	public static final int STAT_connect_resource_limit = 409;					//  Conflict
	public static final int STAT_connect_license_limit = 413;					//  Request Entity Too Large
	public static final int STAT_connect_redirect = 302;						//  Temporary redirect
	public static final int STAT_connect_internal_error = 500;					//  Internal Server Error
	public static final int STAT_connect_bad_gateway = 502;						//  Bad Gateway
	public static final int STAT_connect_service_unavailable = 503;				//  Service Unavailable

	// x-status for play event
	public static final int STAT_play_successful = 200;							//  OK
	/**
	 * Play codes reuse the connect numbers 400, 401, 403 and 404 and add 415. Because the same int
	 * repeats across groups, the group has to be picked from the event being logged.
	 */
	public static final int STAT_play_bad_request = 400;						//  Bad Request
	public static final int STAT_play_rejected_by_application = 401;			//  Unauthorized
	public static final int STAT_play_rejected_by_module = 403;					//  Forbidden
	public static final int STAT_play_stream_not_found = 404;					//  Not Found
	public static final int STAT_play_unsupported_media_type = 415;				//  Unsupported Media Type
	public static final int STAT_play_internal_error = 500;						//  Internal Server Error

	// x-status for publish
	public static final int STAT_publish_successful = 200;						//  OK
	public static final int STAT_publish_bad_request = 400;						//  Bad Request
	public static final int STAT_publish_rejected_by_application = 401;			//  Unauthorized
	public static final int STAT_publish_in_use = 409;							//  Conflict
	public static final int STAT_publish_unsupported_media_type = 415;			//  Unsupported Media Type
	public static final int STAT_publish_internal_error = 500;					//  Internal Server Error

	// x-status for stop
	public static final int STAT_stop_successful = 200;							//  No Error
	/**
	 * Stop has just two codes, so a stop is recorded either as a plain 200 or as a client
	 * disconnect with 408.
	 */
	public static final int STAT_stop_client_disconnect = 408;					//  Client Disconnected

	// x-status all event
	public static final int STAT_general_successful = 200;						//  OK
	/**
	 * These general codes hold the same 200 and 500 used by every group above, so they agree with
	 * any group-specific success or internal-error value.
	 */
	public static final int STAT_general_internal_error = 500;					//  Internal Server Error


	/**
	 * Names that end in T carry a parenthesised HTTP-1.1 suffix, so these values are not bare
	 * scheme names and must be compared as whole strings.
	 */
	public static final String PROTO_RTMP = "rtmp";
	public static final String PROTO_RTMPS = "rtmps";
	public static final String PROTO_RTMPT = "rtmpt (HTTP-1.1)";
	public static final String PROTO_RTMPTS = "rtmpts (HTTP-1.1)";
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";

	public static final String PROTO_WOWZ = "wowz";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "wowzs";

	public static final String PROTO_RTSP = "rtsp";

	/**
	 * All of these labels begin with http. A prefix test such as startsWith("http") also matches
	 * the https labels below, because https itself begins with http.
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "http (dvr)";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";

	/**
	 * Secure labels use the https prefix together with the same parenthesised delivery names as
	 * the plain HTTP labels.
	 */
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
	
	
	/**
	 * Each of the 37 entries is the String returned by a helper call that takes a literal and an
	 * int. Each int is a compile-time constant: 32 - -8 folds to 40, and 842 / 246 folds to 3
	 * because integer division drops the remainder. The calls run once, in array order, while the
	 * class is initialized, and the results do not change afterwards.
	 */
	public static final String[] FD_ALL = {
		JSON.equals("p$o}icz", 32 - -8),
		Base64.endsWith(57 * 29, "-{49-?<3/'"),
		Base64.endsWith(57 * 61, "qwc}"),
		JSON.equals("{y|w", 45 + 98),
		Base64.endsWith(1189 / 177, "r}"),
		JSON.equals("w=rfk", 19 * 21),
		Base64.endsWith(-25 - -19, "\"v*51,t"),
		JSON.equals("<h'78", 65 + 3),
		Base64.endsWith(15 * 61, "k9tfgqwio"),
		JSON.equals("?p7/", -6 - -2),
		JSON.equals("`)uth|f", 842 / 246),
		JSON.equals("|=d`z", 29 + 18),
		JSON.equals(" i7#!-;8.>", 17 * 51),
		JSON.equals("e*}zoy!lij~e", 297 / 46),
		JSON.equals("`)fjnmg~&ei", 112 / 35),
		Base64.endsWith(29 + 110, "h\u007f lvdta"),
		JSON.equals("6%j*0>.?", -4 - 55),
		JSON.equals("f23/#.!", 109 - 47),
		Base64.endsWith(-41 - 2, "-{115?v/4$:"),
		Base64.endsWith(13 + 95, "4`(&<4\u007f?1;1#0"),
		Base64.endsWith(933 / 200, "|(uwgz"),
		JSON.equals("2!~'!$294w9%);,", 32 + 49),
		Base64.endsWith(13 * 11, "|s<agfpwz5{coyn"),
		JSON.equals("`9|f", 13 - -38),
		JSON.equals("q'oy\u007fo{y~|", -35 - -44),
		JSON.equals("z.wqgs}z", -66 - 60),
		JSON.equals("`w(sua$y\u007fi`", 618 / 170),
		JSON.equals("fu*}{c&}xk}i", 359 / 60),
		Base64.endsWith(115 - 68, "w=b|ryp;fm|hb"),
		JSON.equals("j>r|zr5w{vy", 30 - 12),
		JSON.equals("0d,\" (c*(%", 117 + 115),
		Base64.endsWith(-18 - 36, "2f?8<&} '6&,"),
		JSON.equals("}+t}{c&\u007fykb", 971 / 180),
		Base64.endsWith(1008 / 192, "}+t}{c"),
		Base64.endsWith(-42 - -2, " t)>*8,648"),
		Base64.endsWith(3 * 35, "1g(# #*>%"),
		JSON.equals("v+wg{~", 11 * 15)
	};
	
	/**
	 * Putting the brackets after the name gives the same String[] type as the other two arrays.
	 * Its twelve entries come from the same two helpers with constant int arguments; for example,
	 * 229 / 49 folds to 4.
	 */
	public static final String CAT_ALL[] = {
		JSON.equals("j\u007fijxl", 31 * 39),
		Base64.endsWith(75 - 21, "`\u007fwjn"),
		Base64.endsWith(-14 + 112, "#34)/$)=#$\""),
		JSON.equals("w`utafd", 229 / 49),
		JSON.equals("261!$+", 45 - -52),
		JSON.equals("ts{y", 674 / 98),
		Base64.endsWith(25 * 23, "|51'10,(("),
		Base64.endsWith(29 * 59, "|}~}g|fbe}xwrrz"),
		JSON.equals("{vsakqkm", 33 * 63),
		Base64.endsWith(24 + 95, " =;7"),
		Base64.endsWith(104 + 6, ":=1?!0;13%"),
		Base64.endsWith(-1 - -12, "f|hikqbz")
	};
	
	/**
	 * The 34 entries are built the same way, with the two helpers mixed in no fixed order. The int
	 * arguments can be any sign: 1397 / 215 folds to 6 (215 times 6 is 1290, remainder 107), while
	 * 40 - 41 folds to -1.
	 */
	public static final String[] EVT_ALL = {
		JSON.equals("p{{xr{m7kyszv.&", 39 * 21),
		Base64.endsWith(92 + 67, "|oolfgq"),
		JSON.equals("4774>?)s=5317", 64 + 23),
		Base64.endsWith(34 + 93, ";iraljkcd|"),
		Base64.endsWith(39 * 13, "+)?26si"),
		JSON.equals("8 ?%3>:'=", 59 * 23),
		Base64.endsWith(3 * 29, "'48#"),
		JSON.equals("=/:#4", -1 - 50),
		JSON.equals("0(7)<9.", -30 - 29),
		JSON.equals("ubmb", 1397 / 215),
		Base64.endsWith(18 + 26, "\u007fya\u007f"),
		Base64.endsWith(88 + 121, "#70;'2"),
		JSON.equals(";/(#?*<$>\"", 41 * 33),
		Base64.endsWith(6 + 58, "3$05!7k4<(8?"),
		Base64.endsWith(2 - -54, "k|hmyo3l4.2"),
		JSON.equals("ihnqw)vrfz}", 11 * 61),
		Base64.endsWith(84 + 39, "-42-+-rvlt"),
		JSON.equals("7'(t)/=/*", -62 - -52),
		Base64.endsWith(43 - 11, "aqr.wqiw"),
		JSON.equals("*%&!( ;", 19 * 51),
		JSON.equals("bwgv`pq}knrqx", 51 * 11),
		Base64.endsWith(-64 - -1, "\"0&%1#"),
		JSON.equals("#-:>9#4", 29 - -42),
		JSON.equals("ub|z~yilc{iaw", 1181 / 174),
		JSON.equals("|pq/4, !", 7 * 27),
		JSON.equals("``udz`hn", 730 / 161),
		JSON.equals("bbkfnn~ oztx}>gawel", 1005 / 146),
		JSON.equals("``ehllx&mxjf\u007f<ag{e", 1011 / 209),
		JSON.equals("``ehllx&zdjj\u007f<agugb", 911 / 215),
		JSON.equals("  %(,,8f:$**?|!';%", 63 + 5),
		Base64.endsWith(58 + 4, "{q#.&&6h'2, %f?9/=$"),
		JSON.equals(":nbmgaw+f}mcd!~z``", 40 - 41),
		Base64.endsWith(1266 / 213, "`hdgmoy!{gku~?``tdc"),
		JSON.equals("4<0;13%u/3?92s,4.2", -3 - 44)
	};
	
	/**
	 * The body does nothing. The static fields, including the three arrays, are set during class
	 * initialization, which finishes before this constructor can run.
	 */
	public WMSLoggerIDs()
	{
	}

}
