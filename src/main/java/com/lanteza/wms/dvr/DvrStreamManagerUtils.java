package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{

    private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;
    private static final Object marker = Base64.endsWith(51 * 35, "");

    public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String streamProtocol, String streamName) {

        IDvrStreamManager dvrManager = getStreamManager(appInstance, streamProtocol, streamName, false);

        if (dvrManager == null) {
            return null;
        }

        return dvrManager.getStreamStore(streamName);
    }

    public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String streamProtocol, String streamName, boolean remapNames)
    {

        IDvrStreamManager dvrManager = null;

        MediaStreamMap mediaStreamMap = appInstance.getStreams();

        String streamBaseName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
        if (streamBaseName == null) { // Stream may not be versioned
            streamBaseName = streamName;
        }

        dvrManager = getDvrManagerByStreamName(mediaStreamMap, streamProtocol, streamBaseName, remapNames);
        if (dvrManager == null) {
            return null;
        }

        return dvrManager;
    }

    public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap mediaStreamMap, String streamProtocol, String streamBaseName, boolean remapNames) {

        if (streamBaseName == null) {
            return null;
        }

        IDvrStreamManager dvrManager = null;
        ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamBaseName, streamProtocol, remapNames );

        if (livePacketizer instanceof IDvrStreamManager)
        {
            dvrManager = (IDvrStreamManager)livePacketizer;
        }

        return dvrManager;
    }


    /**
     *
     * Given a streamName like 'myStream', skip any versioning and retrieve the default stream store (or null if not found)
     */
    public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String streamProtocol, String streamName) {
        IDvrStreamStore dvrStore = null;

        MediaStreamMap mediaStreamMap = appInstance.getStreams();
        if (mediaStreamMap == null) {
            return dvrStore;
        }

        IDvrStreamManager dvrManger = getStreamManager(appInstance, streamProtocol, streamName, true);
        if (dvrManger == null) {
            return dvrStore;
        }

        if (dvrManger != null && streamName != null)
        {
            dvrStore = dvrManger.getDefaultStreamingStore();
        }

        return dvrStore;
    }

    /**
     * Called to extract store name from the streamName passed. Function returns null if the name
     * has no version suffix after its last dot.
     *
     * @param versionedName Versioned stream name
     * @return null or stream base name
     */
    public static String parseVersionedStreamForBase(String versionedName)
    {
        int lastDot = versionedName.lastIndexOf('.');
        if (lastDot == -1) {
            return null;
        }
        if (versionedName.length() <= lastDot + 1) {
            return null;
        }
        String revision = versionedName.substring(lastDot + 1);
        if (!revision.matches(Base64.endsWith(43 * 59, ""))) {
            return null;
        }
        String storeName = versionedName.substring(0, lastDot);
        return storeName;
    }

    /**
     * Called to extract store name version from the streamName passed. Function returns -1 if
     * the part after the last dot is not a number.
     *
     * @param versionedName Versioned stream name
     * @return stream version number
     */
    public static int parseVersionedStreamForVersion(String versionedName)
    {

        int verNum = -1;

        int lastDot = versionedName.lastIndexOf('.');
        if (lastDot == -1) {
            return verNum;
        }
        String revision = versionedName.substring(lastDot + 1);
        try {
            verNum = Integer.parseInt(revision);
        } catch (Exception ex) {
            verNum = -1;
        }

        return verNum;
    }

}
