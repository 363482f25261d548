/*
 * Builds a media stream for a named stream type from that type's definition in the virtual host of
 * the stream map's application instance. The class named in the definition is loaded by
 * reflection, given the instance's packetizer, transcoder and DVR recorder lists, and then
 * initialised with the definition's properties. If the definition names a play class, a player is
 * created the same way, initialised with the new stream and attached to it. Failures are logged
 * rather than thrown, so callers must handle a null result.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory {

    static public IMediaStream createStream(String streamType, MediaStreamMap streams, int streamid) {
        IMediaStream mediaStream = null;

        IApplicationInstance appInstance = streams.getAppInstance();

        // An unknown stream type gives null here, which leads to the final else branch, so the
        // method returns null.
        StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamItem != null) {
            try {
                Class<?> clazz = Class.forName(streamItem.getBaseClass());
                if (clazz == null) {
                    WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(988 / 162, "") + streamItem.getBaseClass());
                    return null;
                }
                // newInstance needs an accessible no-argument constructor. A class that is not an
                // IMediaStream throws ClassCastException, which the catch below logs.
                mediaStream = (IMediaStream) clazz.newInstance();
                if (mediaStream == null) {
                    WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.equals("", 98 - 92) + streamItem.getBaseClass());
                    return null;
                }
                // The stream type and the three lists are set before init, so init can already use
                // them.
                mediaStream.setStreamType(streamType);
                mediaStream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
                mediaStream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
                mediaStream.setDvrRecorderList(appInstance.getDvrRecorderList());
                mediaStream.init(streams, streamid, streamItem.getProperties());

                String playClass = streamItem.getPlayClass();

                // A null or empty play class leaves the stream without a player, and the stream is
                // still returned.
                if (playClass != null && playClass.length() != 0) {
                    clazz = Class.forName(playClass);
                    if (clazz != null) {
                        IMediaStreamPlay mediaStreamPlay = (IMediaStreamPlay) clazz.newInstance();
                        if (mediaStreamPlay == null) {
                            WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.equals("", 39 * 39) + playClass);
                            // A failed player setup still returns the stream, but without a
                            // player.
                            return mediaStream;
                        }
                        mediaStreamPlay.init(mediaStream, streams);
                        mediaStream.setPlayer(mediaStreamPlay);
                    } else {
                        WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(43 * 19, "") + playClass);
                    }
                }
            } catch (Exception e) {
                // An exception thrown after mediaStream was assigned leaves it set, so that stream
                // is still returned even though init or player setup did not finish.
                WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith(611 / 94, "") + streamType + JSON.equals("", 57 * 23) + e.toString());
                e.printStackTrace();
            }

        } else {
            WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.equals("", 1312 / 227) + streamType);
        }

        return mediaStream;

    }
}
