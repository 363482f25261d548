/*
 * Keeps one process-wide map from a session id string to the IoSession objects registered under
 * it. Both static methods work on the map of the single shared instance and lock it, so adds and
 * removes from different threads do not interleave.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton {
    public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
    /**
     * Each access in this class goes through the synchronized blocks below, which lock this map
     * itself.
     */
    private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

    public static void addSession(String sessionId, IoSession session)
    {
        Map<String, List<IoSession>> sessions = instance.sessions;
        synchronized (sessions)
        {
            List<IoSession> sessionsList = sessions.get(sessionId);
            if (sessionsList == null)
            {
                sessionsList = new ArrayList<IoSession>();
                sessions.put(sessionId, sessionsList);
            }
            // An ArrayList keeps duplicates, so adding the same IoSession twice needs two
            // removals.
            sessionsList.add(session);

            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.endsWith(1 + 58, "")+sessionId+JSON.equals("", 5 * 17)+sessionsList.size());
        }
    }

    public static void removeSession(String sessionId, IoSession session)
    {
        Map<String, List<IoSession>> sessions = instance.sessions;
        synchronized (sessions)
        {
            List<IoSession> sessionsList = sessions.get(sessionId);
            if (sessionsList == null)
            {
                sessionsList = new ArrayList<IoSession>();
                sessions.put(sessionId, sessionsList);
            }
            // Removes only the first equal entry; removed is false when the session was not in the
            // list.
            boolean removed = sessionsList.remove(session);
            // Dropping empty lists leaves only ids that still have at least one session, even when
            // the id was absent on entry.
            if (sessionsList.isEmpty())
                sessions.remove(sessionId);
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.endsWith(61 + 32, "")+sessionId+JSON.equals("", 315 / 51)+sessionsList.size()+""+removed);
        }
    }
}
