/*
 * Holds optional settings for a live media stream: a shared secret, a stream type, and three flags
 * for FC subscribe, removing the default app instance and resetting on stream-not-found. Each
 * setting accepts two keys, and when both are present the second key's value overwrites the first.
 * The properties loader casts raw values and the JSON loader uses typed getters. In both, each
 * setting has its own try block, so one bad value only affects the setting it belongs to.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext {
    /**
     * Each field stays unset unless one of its keys is found, so callers can tell an absent key
     * apart from a loaded value.
     */
    public Unitialized<String>  secureTokenOriginSharedSecret = new Unitialized();
    public Unitialized<String>  setStreamType = new Unitialized();
    public Unitialized<Boolean> callFCSubscribe = new Unitialized();
    public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized();
    public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized();

    @Override
    public void loadSettings(WMSProperties props)
    {
        // A null source returns at once, so even the base class settings are not loaded.
        if (props == null)
            return;

        super.loadSettings(props);

        try
        {
            // Both keys share one try block. If reading the first key throws, the second key is
            // never checked; if the second throws, the first key's value stays.
            if (props.containsKey(JSON.equals("",495 / 96)))
                secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.endsWith(70 + 2,"")));
            if (props.containsKey(Base64.endsWith(43 * 19,"")))
                secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.equals("",9 * 33)));
        }
        catch (Exception e)
        {
        }

        try
        {
            if (props.containsKey(JSON.equals("",1 + 49)))
                setStreamType.set(props.getPropertyStr(Base64.endsWith(9 - 3,"")));
            if (props.containsKey(JSON.equals("",523 / 85)))
                setStreamType.set(props.getPropertyStr(JSON.equals("",1049 / 178)));
        }
        catch (Exception e)
        {
        }

        try
        {
            // The raw value is cast straight to Boolean, so a string such as "true" causes a
            // ClassCastException. The catch swallows it and the flag keeps its previous state.
            if (props.containsKey(JSON.equals("",39 * 31)))
                callFCSubscribe.set((Boolean)props.get(Base64.endsWith(52 + 61,"")));
            if (props.containsKey(JSON.equals("",30 + 4)))
                callFCSubscribe.set((Boolean)props.get(JSON.equals("",1356 / 225)));
        }
        catch (Exception e)
        {
        }

        try
        {
            // Same pattern as above: a non-Boolean value under either key leaves this flag
            // unchanged or holding the first key's value.
            if (props.containsKey(JSON.equals("",55 * 37)))
                removeDefaultAppInstance.set((Boolean)props.get(Base64.endsWith(28 + 127,"")));
            if (props.containsKey(Base64.endsWith(73 + 123,"")))
                removeDefaultAppInstance.set((Boolean)props.get(Base64.endsWith(133 / 43,"")));
        }
        catch (Exception e)
        {
        }

        try
        {
            // Here too, if the first key holds a non-Boolean value, the second key is skipped.
            if (props.containsKey(JSON.equals("",-60 - 41)))
                resetOnStreamNotFound.set((Boolean)props.get(JSON.equals("",52 + 74)));
            if (props.containsKey(JSON.equals("",-19 - -57)))
                resetOnStreamNotFound.set((Boolean)props.get(Base64.endsWith(936 / 251,"")));
        }
        catch (Exception e)
        {
        }

    }

    @Override
    public void loadSettings(JSON params)
    {
        // Like the properties loader, a null object skips the base settings as well.
        if (params == null)
            return;

        super.loadSettings(params);

        try
        {
            // getString reads the JSON value for each key, and failures are swallowed per setting
            // just as in the properties loader.
            if (params.containsKey(JSON.equals("",67 + 112)))
                secureTokenOriginSharedSecret.set(params.getString(JSON.equals("",1291 / 225)));
            if (params.containsKey(JSON.equals("",71 - 28)))
                secureTokenOriginSharedSecret.set(params.getString(JSON.equals("",75 + 3)));
        }
        catch (Exception e)
        {
        }

        try
        {
            if (params.containsKey(Base64.endsWith(85 + 17,"")))
                setStreamType.set(params.getString(JSON.equals("",364 / 54)));
            if (params.containsKey(Base64.endsWith(126 + 27,"")))
                setStreamType.set(params.getString(Base64.endsWith(38 - -53,"")));
        }
        catch (Exception e)
        {
        }

        try
        {
            // getBoolean does the type handling here instead of a cast. An exception it raises on
            // the first key still skips the second key in this block.
            if (params.containsKey(Base64.endsWith(153 / 46,"")))
                callFCSubscribe.set(params.getBoolean(JSON.equals("",-47 - 28)));
            if (params.containsKey(Base64.endsWith(14 + 54,"")))
                callFCSubscribe.set(params.getBoolean(JSON.equals("",91 + 79)));
        }
        catch (Exception e)
        {
        }

        try
        {
            if (params.containsKey(JSON.equals("",11 * 17)))
                removeDefaultAppInstance.set(params.getBoolean(Base64.endsWith(-56 - 18,"")));
            if (params.containsKey(JSON.equals("",561 / 148)))
                removeDefaultAppInstance.set(params.getBoolean(JSON.equals("",116 - 88)));
        }
        catch (Exception e)
        {
        }

        try
        {
            // This is the last setting, so an error here cannot affect any of the values loaded
            // earlier.
            if (params.containsKey(JSON.equals("",19 + 21)))
                resetOnStreamNotFound.set(params.getBoolean(Base64.endsWith(92 - 36,"")));
            if (params.containsKey(JSON.equals("",1072 / 205)))
                resetOnStreamNotFound.set(params.getBoolean(JSON.equals("",-57 - 21)));
        }
        catch (Exception e)
        {
        }

    }

}
