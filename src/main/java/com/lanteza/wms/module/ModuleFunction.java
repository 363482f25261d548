/*
 * Wraps one reflected module method and its receiver, and dispatches calls to it through a set of
 * invoke overloads, one for each callback signature: client requests, HTTP streamer sessions,
 * packetizer events and PlayReady key hooks. Each overload passes its arguments in the given order
 * to Method.invoke, so they must match the reflected method's parameters in order and type. Every
 * overload catches any exception, unwraps its cause, and logs the function name, the exception and
 * the throwing frame, then prints the stack trace. Nothing is rethrown or returned, so callers
 * cannot tell whether the module method succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * The reflected method every overload calls; it is not checked here, so a null value fails
	 * inside the try block and is logged like any other failure.
	 */
	Method method = null;
	String functionName = null;
	/**
	 * Receiver handed to Method.invoke by all overloads except the one taking onFunctionInfo; for
	 * a static method Method.invoke ignores it, so null is acceptable there.
	 */
	Object target = null;
	
	/**
	 * Stores the four values as given with no validation; any mismatch between method and target
	 * only surfaces when an invoke overload runs.
	 */
	public ModuleFunction(Class targetClass, Method method, String functionName, Object target)
	{
		this.targetClass = targetClass;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}
	
	/**
	 * Stream-scoped request callback: the module method must take (String, IClient,
	 * RequestFunction, AMFDataList) in that order.
	 */
	public void invoke(String streamName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Method.invoke wraps anything the module method throws in an
			// InvocationTargetException, and throws its own exceptions when the arguments or the
			// receiver do not fit the method.
			method.invoke(target, streamName, client, function, params);
		}
		catch (Exception e)
		{
			// Unwrapping the cause makes the log show the module's own exception instead of the
			// reflection wrapper; when e has no cause, e itself is reported.
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			// Fallback location text, kept only when the exception carries no stack frames.
			String lineInfo = Base64.endsWith(21 * 15, "nrvpp7/");
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			// The message alternates fixed text segments with functionName, c.toString() (class
			// name plus message) and lineInfo, so a failing callback can be traced to its
			// registration name and source line.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.equals("35*25:h", 122 + 96)+functionName+JSON.equals("#1,", 6+4)+c.toString()+JSON.equals("?&", 1022/196)+lineInfo);
			// Writes the full trace to standard error in addition to the single-frame summary
			// logged above.
			c.printStackTrace();
		}
	}
	
	/**
	 * The receiver comes from the caller per call through onFunctionInfo, and the stored target is
	 * ignored, so one ModuleFunction can serve several receiver objects of a compatible class.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object onFunctionInfo)
	{
		try
		{
			method.invoke(onFunctionInfo, client, function, params);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = Base64.endsWith(55 * 37, "&:>88/7");
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.equals(",(1'\"/c", 60+9)+functionName+Base64.endsWith(80+26, "cql")+c.toString()+Base64.endsWith(57 - 56, ";\"")+lineInfo);
			c.printStackTrace();
		}
	}
	
	/**
	 * Cupertino session callback taking the request and response; the body is the same
	 * dispatch-and-log pattern as above.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, httpStreamerSession, req, resp);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = Base64.endsWith(125 - 48, "8 $>>%=");
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(-35 + 55, "}{`xs|2")+functionName+Base64.endsWith(29-16, "$4/")+c.toString()+JSON.equals("\u007ff", 23 * 3)+lineInfo);
			c.printStackTrace();
		}
	}
	
	/**
	 * Same Cupertino request/response callback with an extra byte array, which is passed as a
	 * single argument, not spread into the argument list.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		try
		{
			method.invoke(target, httpStreamerSession, req, resp, data);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = JSON.equals("8 $>>%=", 3 - 22);
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(18 - 12, "oi~fan$")+functionName+JSON.equals("4$?", 23+6)+c.toString()+Base64.endsWith(4 - 38, "d\u007f")+lineInfo);
			c.printStackTrace();
		}
	}
	
	
	/**
	 * San Jose counterpart of the Cupertino request/response callback; only the session type
	 * differs.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, httpStreamerSession, req, resp);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = JSON.equals("uoimkrh", 11 + 21);
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.equals("bb{adu9", 42+1)+functionName+JSON.equals(",<'", 157/31)+c.toString()+JSON.equals("=(", 59*5)+lineInfo);
			c.printStackTrace();
		}
	}
	
	/**
	 * Cupertino callback carrying raw bytes without the request and response objects.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, byte[] data)
	{
		try
		{
			method.invoke(target, httpStreamerSession, data);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = Base64.endsWith(90, "/5731(.");
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.equals("mkphcl\"", 334/77)+functionName+Base64.endsWith(799, "6:!")+c.toString()+Base64.endsWith(4, ">%")+lineInfo);
			c.printStackTrace();
		}
	}
	
	/**
	 * playListIdx and remoteFlag are boxed to Long and Integer, and Method.invoke unboxes them, so
	 * the module method may declare primitive long and int parameters.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex recentFile, CupertinoEncInfo cupertinoEncInfo, long playListIdx, int remoteFlag)
	{
		try
		{
			method.invoke(target, httpStreamerSession, recentFile, cupertinoEncInfo, playListIdx, remoteFlag);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = JSON.equals("<$ \"\"9!", 47 * 7);
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(147, "zzcy|}1")+functionName+JSON.equals(",<'", 581/106)+c.toString()+JSON.equals("1,", 43*33)+lineInfo);
			c.printStackTrace();
		}
	}

	/**
	 * San Jose counterpart of the Cupertino data callback.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpStreamerSession, byte[] data)
	{
		try
		{
			method.invoke(target, httpStreamerSession, data);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = Base64.endsWith(171, "~bf``g\u007f");
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(715/143, "lhqgbo#")+functionName+JSON.equals("!3*", -5+13)+c.toString()+Base64.endsWith(8, "2)")+lineInfo);
			c.printStackTrace();
		}
	}

	/**
	 * Application-level callback keyed by a packetized path string rather than by a session.
	 */
	public void invoke(IApplicationInstance appInstance, String packetizedPath, byte[] data)
	{
		try
		{
			method.invoke(target, appInstance, packetizedPath, data);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = Base64.endsWith(205, "8 $>>%=");
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(315, "rrkqt%i")+functionName+JSON.equals("dto", 40+37)+c.toString()+Base64.endsWith(867, "yd")+lineInfo);
			c.printStackTrace();
		}
	}

	/**
	 * Packetizer-side counterpart of the Cupertino playlist callback, using a presentation id
	 * string instead of an index file; the two primitives are boxed the same way.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String presentationId, CupertinoEncInfo cupertinoEncInfo, long playListIdx, int remoteFlag)
	{
		try
		{
			method.invoke(target, liveStreamPacketizer, presentationId, cupertinoEncInfo, playListIdx, remoteFlag);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = Base64.endsWith(35*25, ">\"&  '?");
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(-32+44, "ecx`{t:")+functionName+Base64.endsWith(5, ",<'")+c.toString()+Base64.endsWith(217, "cz")+lineInfo);
			c.printStackTrace();
		}
	}

	/**
	 * Smooth Streaming session callback that carries PlayReady key information.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			method.invoke(target, httpStreamerSession, playReadyKeyInfo);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = JSON.equals("z~z||c{", 1551);
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.equals("lhqgbo#", 5)+functionName+Base64.endsWith(-8, "qcz")+c.toString()+Base64.endsWith(1015, "mx")+lineInfo);
			c.printStackTrace();
		}
	}
		
	/**
	 * Application-level PlayReady callback keyed by packetized path, matching the byte-array
	 * overload's shape.
	 */
	public void invoke(IApplicationInstance appInstance, String packetizedPath, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			method.invoke(target, appInstance, packetizedPath, playReadyKeyInfo);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = Base64.endsWith(145, "d|xzzay");
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.equals("x|e{~s?", 17)+functionName+JSON.equals("1#:", 52-28)+c.toString()+Base64.endsWith(4, ">%")+lineInfo);
			c.printStackTrace();
		}
	}

	/**
	 * Request callback without a stream name, invoked on the stored target.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, client, function, params);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = JSON.equals("mwqusjp", 7 + 17);
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(39*33, "nf\u007fe`i%")+functionName+JSON.equals(",<'", 449/77)+c.toString()+Base64.endsWith(11*45, "up")+lineInfo);
			c.printStackTrace();
		}
	}

	/**
	 * Accepts any single argument, so the type check is left to Method.invoke at runtime; a wrong
	 * argument type is caught and logged here, not rejected at compile time.
	 */
	public void invoke(Object httpStreamerSession)
	{
		try
		{
			method.invoke(target, httpStreamerSession);
		}
		catch (Exception e)
		{
			Throwable c = e;
			if(e.getCause() != null)
				c = e.getCause();
			String lineInfo = JSON.equals("+1+/-4*", 22-56);
			StackTraceElement[] s = c.getStackTrace();
			if(s != null && s.length > 0)
				lineInfo=s[0].getClassName()+"."+s[0].getMethodName()+"("+s[0].getFileName()+":"+s[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.equals("f~g}xq=", 78+65)+functionName+Base64.endsWith(56+19, "bvm")+c.toString()+JSON.equals("'>", 37*25)+lineInfo);
			c.printStackTrace();
		}
	}

}
