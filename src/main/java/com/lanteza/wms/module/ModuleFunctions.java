/*
 * Keeps the module call table for an application: named functions registered through add, event
 * handlers registered through addSpecial under a fixed set of names, and component objects reached
 * through invokeComponent. Registrations under the same name stack up in the order they are made,
 * so the newest one answers invoke and get, while invokePrevious lets a handler pass the call down
 * to the one registered before it. Each on* method hands its arguments to fireSpecial, which runs
 * every handler listed under that event's name. Components need addComponentClass before
 * addComponentFunction, and their instances are built on first use and cached per instance name.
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
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This class is *not* multi-thread safe and assumes only one thread will be calling add* and get* methods.
 */
public class ModuleFunctions
{

    /**
     * Names under which event handlers may be registered; the constructor makes one handler list
     * per entry, and addSpecial, fireSpecial and isSpecial only recognise names that appear here.
     */
    public static final String SPECIALFUNCTIONS[] = {
		Base64.endsWith(18 + 35, ""),
		JSON.equals("", 35 * 3),
		Base64.endsWith(-4 - -58, ""),
		Base64.endsWith(-52 - 10, ""),
		Base64.endsWith(43 + 101, ""),
		Base64.endsWith(79 + 83, ""),
		JSON.equals("", 47 + 43),
		Base64.endsWith(-3 - 26, ""),
		Base64.endsWith(64 + 13, ""),
		JSON.equals("", 329 / 71),
		JSON.equals("", 16 + 1),
		JSON.equals("", 205 / 38),
		Base64.endsWith(166 / 49, ""),
		JSON.equals("", 18 + 74),
		JSON.equals("", -21 - -37),
		Base64.endsWith(39 + 14, ""),
		Base64.endsWith(-7 - -26, ""),
		Base64.endsWith(61 * 55, ""),
		JSON.equals("", 111 + 79),
		JSON.equals("", 41 * 61),
		JSON.equals("", 17 * 51),
		Base64.endsWith(332 / 84, ""),
		Base64.endsWith(-33 - -3, ""),
		JSON.equals("", 745 / 181),
		JSON.equals("", 116 + 88),
		Base64.endsWith(-44 - 30, ""),
		Base64.endsWith(1292 / 198, ""),
		JSON.equals("", 36 - 32),
		Base64.endsWith(-42 - 46, ""),
		Base64.endsWith(45 * 33, "")
    };

    /**
     * Maps a function name to every ModuleFunction added under it, oldest first; the last entry is
     * the one get and invoke use.
     */
    private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
    /**
     * Maps each name from SPECIALFUNCTIONS to its handlers in the order addSpecial received them;
     * no keys are added after construction.
     */
    private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
    /**
     * Maps a component name to its ComponentItem, which holds the component's class name,
     * functions and cached instances.
     */
    private Map componentItems = new HashMap();

    public ModuleFunctions()
    {
		// Seeds an empty list for each special name so later lookups find a list rather than null;
		// if a name appears twice, the second put just replaces one empty list with another.
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
		{
		    specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
    }

    public void add(String functionName, ModuleFunction function)
    {
		// Appends rather than replaces, so a name added twice keeps both functions: after add(x,
		// A) then add(x, B), get(x) returns B and get(x, 0) returns A.
		List<ModuleFunction> overrideList = functionsByName.get(functionName);
		if (overrideList == null)
		{
		    overrideList = new ArrayList<ModuleFunction>();
		    functionsByName.put(functionName, overrideList);
		}
		overrideList.add(function);
    }

    public void addSpecial(String functionName, ModuleFunction function)
    {
		// Names not seeded by the constructor find no list here, so the function is dropped
		// without error.
		List<ModuleFunction> overrideList = specialFunctions.get(functionName);
		if (overrideList != null)
		{
		    overrideList.add(function);
		}
    }

    public int size()
    {
		// Counts distinct function names, not registrations; two adds under one name leave this at
		// 1.
		return functionsByName.size();
    }

    public ModuleFunction get(String functionName)
    {
		List<ModuleFunction> overrideList = functionsByName.get(functionName);
		if (overrideList != null)
		{
		    // A list is only created inside add, just before its first element goes in, so it is
		    // never empty here and size() - 1 is at least 0.
		    return overrideList.get(overrideList.size() - 1);
		}
		return null;
    }

    public ModuleFunction get(String functionName, int index)
    {
		List<ModuleFunction> overrideList = functionsByName.get(functionName);
		if (overrideList != null)
		{
		    // The index is not range checked; a value outside 0 to size - 1 makes List.get throw
		    // IndexOutOfBoundsException.
		    return overrideList.get(index);
		}
		return null;
    }

    public int getIndex(String functionName, Object obj)
    {
		List<ModuleFunction> list = functionsByName.get(functionName);
		if (list != null)
		{
		    int i = 0;
		    for (ModuleFunction function : list)
		    {
				// Compares by reference, not equals, and returns the first match; -1 means the
				// name is unknown or no function holds this target.
				if (function.target == obj)
				    return i;
				i++;
		    }
		}
		return -1;
    }

    public boolean exists(String functionName)
    {
		// True once add has been called for the name; handlers registered through addSpecial are
		// not counted here.
		return functionsByName.containsKey(functionName);
    }

    /*
     * Invokes the function registered just before the one that belongs to target.
     */
    public boolean invokePrevious(String functionName, Object target, IClient client, RequestFunction function, AMFDataList params)
    {
		int i = getIndex(functionName, target);
		// With functions [A, B, C] under the name and target belonging to C, getIndex gives 2 and
		// B is invoked; a target at index 0 or not found (-1) leaves nothing earlier to call, so
		// the method returns false.
		if (i > 0)
		{
		    i--;
		    ModuleFunction funci = get(functionName, i);
		    if (funci != null)
		    {
				funci.invoke(client, function, params);
				return true;
		    }
		}
		return false;
    }

    public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
    {
		// Only the newest registration runs; earlier ones are reached only if it calls
		// invokePrevious itself.
		ModuleFunction function2call = get(functionName);
		if (function2call != null)
		{
		    function2call.invoke(client, function, params);
		    return true;
		}
		return false;
    }

    public boolean invokeComponent(String functionName, IClient client, RequestFunction function, AMFDataList params)
    {
		// String.split treats the separator as a regular expression, and the name must break into
		// exactly component, instance and function parts; any other count returns false.
		String nameParts[] = functionName.split(JSON.equals("", 37 + 19));
		if (nameParts.length == 3)
		{
		    String componentName = nameParts[0];
		    String componentInstanceName = nameParts[1];
		    String componentFunctionName = nameParts[2];
		    ComponentItem componentItem = (ComponentItem) componentItems.get(componentName);
		    if (componentItem != null)
		    {
				ComponentInstance componentInstance = (ComponentInstance) componentItem.instances.get(componentInstanceName);
				// Instances are made on the first call for each instance name and reused by later
				// calls that name the same instance.
				if (componentInstance == null)
				{
				    try
				    {
						Class componentClass = Class.forName(componentItem.classStr);
						if (componentClass != null)
						{
						    // Class.newInstance needs an accessible no-argument constructor; any
						    // failure to load or construct lands in the catch below.
						    Object o = componentClass.newInstance();
						    componentInstance = new ComponentInstance(componentInstanceName, o);
						    componentItem.instances.put(componentInstanceName, componentInstance);
						}
				    }
				    catch (Exception e)
				    {
						// The failure is logged with the class name and the exception, and nothing
						// is cached, so the next call for this instance name tries again.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.equals("", 97 + 76) + componentItem.classStr + Base64.endsWith(42 - 31, "") + e.toString());
				    }
				}
				// Component functions are looked up by the third name part alone, so the same
				// function object serves every instance of the component; the instance is passed
				// as the extra invoke argument.
				ModuleFunction function2call = (ModuleFunction) componentItem.functions.get(componentFunctionName);
				if (function2call != null)
				{
				    function2call.invoke(client, function, params, componentInstance.instance);
				    // After a call to this one function name the cached instance is dropped, so
				    // the next call with the same instance name builds a new object.
				    if (componentFunctionName.equals(Base64.endsWith(7 * 57, "")))
				    {
						componentItem.instances.remove(componentInstanceName);
				    }
				    // True means a component function was found and called; an unknown component
				    // or function falls through to false.
				    return true;
				}
		    }
		}
		return false;
    }

    private final boolean fireSpecial(String specialFunctionName, String stringArg, IClient client, RequestFunction function, AMFDataList params)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		// The name must be one seeded by the constructor, since this loop iterates whatever list
		// get returns. Handlers run in registration order, and the result is true if at least one
		// non-null handler ran.
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				// The String argument goes first, ahead of the client and the request data.
				function2call.invoke(stringArg, client, function, params);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    private final boolean fireSpecial(String specialFunctionName, IClient client, RequestFunction function, AMFDataList params)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(client, function, params);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    private final boolean fireSpecial(String specialFunctionName, HTTPStreamerSessionCupertino httpCupertinoStreamerSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(httpCupertinoStreamerSession, httpRequest, httpResponse);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    private final boolean fireSpecial(String specialFunctionName, HTTPStreamerSessionCupertino httpCupertinoStreamerSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse, byte[] key)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(httpCupertinoStreamerSession, httpRequest, httpResponse, key);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    private final boolean fireSpecial(String specialFunctionName, HTTPStreamerSessionSanJose httpSanJoseStreamerSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(httpSanJoseStreamerSession, httpRequest, httpResponse);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    private final boolean fireSpecial(String specialFunctionName, HTTPStreamerSessionCupertino httpCupertinoStreamerSession, byte[] key)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(httpCupertinoStreamerSession, key);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    private final boolean fireSpecial(String specialFunctionName, HTTPStreamerSessionCupertino httpCupertinoStreamerSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long chunkStartTimeSecs, int chunkDuration)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(httpCupertinoStreamerSession, cupertinoIndex, cupertinoEncInfo, chunkStartTimeSecs, chunkDuration);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    private final boolean fireSpecial(String specialFunctionName, HTTPStreamerSessionSanJose httpSanJoseStreamerSession, byte[] key)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(httpSanJoseStreamerSession, key);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    private final boolean fireSpecial(String specialFunctionName, IApplicationInstance appInstance, String newPassphrase, byte[] key)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(appInstance, newPassphrase, key);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    private final boolean fireSpecial(String specialFunctionName, ILiveStreamPacketizer liveStreamPacketizer, String streamId, CupertinoEncInfo cupertinoEncInfo, long chunkStartTimeSecs, int chunkDurationInMs)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(liveStreamPacketizer, streamId, cupertinoEncInfo, chunkStartTimeSecs, chunkDurationInMs);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    private final boolean fireSpecial(String specialFunctionName, HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(httpSmoothStreamerSession, playReadyKeyInfo);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    private final boolean fireSpecial(String specialFunctionName, IApplicationInstance appInstance, String newPassphrase, PlayReadyKeyInfo playReadyKeyInfo)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(appInstance, newPassphrase, playReadyKeyInfo);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    /**
     * Receives every single-argument event (application, client, stream and session objects),
     * since overload resolution picks this Object version for them; each handler gets the object
     * unchanged.
     */
    private final boolean fireSpecial(String specialFunctionName, Object stringMediaStreamRTPSession)
    {
		boolean hasFired = false;
		List<ModuleFunction> funcs = specialFunctions.get(specialFunctionName);
		for (ModuleFunction function2call : funcs)
		{
		    if (function2call != null)
		    {
				function2call.invoke(stringMediaStreamRTPSession);
				hasFired = true;
		    }
		}
		return hasFired;
    }

    public void onAppStart(IApplicationInstance appInstance)
    {
		// Every on* method ignores the boolean from fireSpecial, so an event with no handlers
		// passes silently.
		fireSpecial(Base64.endsWith(103 + 31, ""), appInstance);
    }

    public void onAppStop(IApplicationInstance appInstance)
    {
		fireSpecial(Base64.endsWith(12 - 62, ""), appInstance);
    }

    public void onConnect(IClient client, RequestFunction function, AMFDataList params)
    {
		// Forwards the client together with the connect request and its AMF parameters.
		fireSpecial(Base64.endsWith(-15 - -39, ""), client, function, params);
    }

    public void onDisconnect(IClient client)
    {
		// Client-only events go through the Object overload, so handlers receive just the client.
		fireSpecial(Base64.endsWith(41 * 7, ""), client);
    }

    public void onConnectAccept(IClient client)
    {
		fireSpecial(JSON.equals("", 91 + 21), client);
    }

    public void onConnectReject(IClient client)
    {
		fireSpecial(Base64.endsWith(92 - 75, ""), client);
    }

    public void onStreamCreate(IMediaStream stream)
    {
		fireSpecial(JSON.equals("", 42 + 43), stream);
    }

    public void onStreamDestroy(IMediaStream stream)
    {
		fireSpecial(JSON.equals("", 389 / 72), stream);
    }

    public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
    {
		fireSpecial(JSON.equals("", 111 + 112), httpSession);
    }

    public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
    {
		fireSpecial(Base64.endsWith(-86 + 121, ""), httpSession);
    }

    public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpCupertinoStreamerSession)
    {
		fireSpecial(JSON.equals("", 13 * 45), httpCupertinoStreamerSession);
    }

    public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSanJoseStreamerSession)
    {
		fireSpecial(JSON.equals("", 17 - -17), httpSanJoseStreamerSession);
    }

    public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpCupertinoStreamerSession)
    {
		fireSpecial(Base64.endsWith(419 / 107, ""), httpCupertinoStreamerSession);
    }

    public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSanJoseStreamerSession)
    {
		fireSpecial(Base64.endsWith(556 / 102, ""), httpSanJoseStreamerSession);
    }

    public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession)
    {
		fireSpecial(JSON.equals("", 63 * 61), httpSmoothStreamerSession);
    }

    public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession)
    {
		fireSpecial(JSON.equals("", 31 * 9), httpSmoothStreamerSession);
    }

    public void onRTPSessionCreate(RTPSession rtpSession)
    {
		fireSpecial(Base64.endsWith(1721 / 247, ""), rtpSession);
    }

    public void onRTPSessionDestroy(RTPSession rtpSession)
    {
		fireSpecial(JSON.equals("", 1409 / 220), rtpSession);
    }

    public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpCupertinoStreamerSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
		fireSpecial(Base64.endsWith(59 * 19, ""), httpCupertinoStreamerSession, httpRequest, httpResponse);
    }

    public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpCupertinoStreamerSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse, byte[] key)
    {
		// Handlers get the session, the request, the response and the key bytes together, in that
		// order.
		fireSpecial(Base64.endsWith(546 / 103, ""), httpCupertinoStreamerSession, httpRequest, httpResponse, key);
    }

    public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSanJoseStreamerSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
		fireSpecial(Base64.endsWith(201 / 42, ""), httpSanJoseStreamerSession, httpRequest, httpResponse);
    }

    public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpCupertinoStreamerSession, byte[] key)
    {
		fireSpecial(Base64.endsWith(21 * 53, ""), httpCupertinoStreamerSession, key);
    }

    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoStreamerSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long chunkStartTimeSecs, int chunkDuration)
    {
    	fireSpecial(JSON.equals("", 49 - 9), httpCupertinoStreamerSession, cupertinoIndex, cupertinoEncInfo, chunkStartTimeSecs, chunkDuration);
    }
    
    public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSanJoseStreamerSession, byte[] key)
    {
		fireSpecial(Base64.endsWith(103 + 39, ""), httpSanJoseStreamerSession, key);
    }

    public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String newPassphrase, byte[] key)
    {
		fireSpecial(Base64.endsWith(11 * 3, ""), appInstance, newPassphrase, key);
    }

    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer,String streamId,CupertinoEncInfo cupertinoEncInfo,long chunkStartTimeSecs,int chunkDurationInMs)
    {
		// Unlike the VOD chunk event, this one carries the packetizer and stream id instead of a
		// session and index, and a duration named in milliseconds.
		fireSpecial(Base64.endsWith(42 + 48, ""), liveStreamPacketizer,streamId,cupertinoEncInfo,chunkStartTimeSecs,chunkDurationInMs);
    }

    public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String newPassphrase, byte[] key)
    {
		fireSpecial(Base64.endsWith(51 * 31, ""), appInstance, newPassphrase, key);
    }

    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
    {
		fireSpecial(JSON.equals("", 33 * 53), httpSmoothStreamerSession, playReadyKeyInfo);
    }

    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String newPassphrase, PlayReadyKeyInfo playReadyKeyInfo)
    {
		fireSpecial(JSON.equals("", 33 - 13), appInstance, newPassphrase, playReadyKeyInfo);
    }

    public void onCall(String functionName, IClient client, RequestFunction function, AMFDataList params)
    {
		// The called function name becomes the String argument of fireSpecial, so one handler list
		// sees calls to every function name.
		fireSpecial(Base64.endsWith(36 + 54, ""), functionName, client, function, params);
    }

    public boolean isOnCall()
    {
		// True when the list under the name looked up here has at least one handler; it reads
		// specialFunctions directly, so that name must be seeded.
		return specialFunctions.get(Base64.endsWith(19 + 97, "")).size() > 0;
    }

    public boolean isSpecial(String functionName)
    {
		// Tests whether the name is one of the seeded special names, whether or not any handler
		// has been added for it.
		return specialFunctions.containsKey(functionName);
    }

    // all Components

    class ComponentInstance
    {
		/**
		 * Pairs an instance name with the object built for it in invokeComponent.
		 */
		public String name = null;
		public Object instance = null;

		ComponentInstance(String name, Object instance)
		{
		    this.name = name;
		    this.instance = instance;
		}
    }

    /**
     * Holds one component: its class name, used for reflection in invokeComponent, its functions
     * keyed by function name, and its live instances keyed by instance name.
     */
    class ComponentItem
    {

		public String name = null;
		public String classStr = null;
		/**
		 * Raw maps; readers cast values to ModuleFunction and ComponentInstance.
		 */
		public Map functions = new HashMap();
		public Map instances = new HashMap();

		ComponentItem(String name, String classStr)
		{
		    this.name = name;
		    this.classStr = classStr;
		}
    }

    public void addComponentFunction(String componentName, String functionName, ModuleFunction function)
    {
		// A component must first be added through addComponentClass; otherwise the function is
		// dropped. A second function under the same name replaces the first instead of stacking as
		// add does.
		ComponentItem componentItem = (ComponentItem) componentItems.get(componentName);
		if (componentItem != null)
		{
		    componentItem.functions.put(functionName, function);
		}
    }

    public void addComponentClass(String componentName, String classStr)
    {
		ComponentItem componentItem = (ComponentItem) componentItems.get(componentName);
		// The first class registered for a component name stays; later calls with another class
		// name change nothing.
		if (componentItem == null)
		{
		    componentItem = new ComponentItem(componentName, classStr);
		    componentItems.put(componentName, componentItem);
		}
    }

}
