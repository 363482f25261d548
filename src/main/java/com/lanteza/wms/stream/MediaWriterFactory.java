/*
 * Creates a media writer for a file extension by looking up its definition in the given list under
 * the lowercased extension. The definition's class is instantiated by reflection and linked to its
 * definition and its parent stream. An unknown extension, or any exception including a null
 * extension, is logged and gives null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory {
    static public IMediaWriter getInstance(MediaWriterList mediaWriterList, String ext, IMediaStream mediaStream) {
        IMediaWriter mediaWriter = null;
        try {
            MediaWriterItem mwi = mediaWriterList.getMediaWriterDef(ext.toLowerCase());
            if (mwi != null) {
                mediaWriter = (IMediaWriter) Class.forName(mwi.getBaseClass()).newInstance();
                if (mediaWriter != null) {
                    mediaWriter.setMediaWriterItem(mwi);
                    mediaWriter.setParent(mediaStream);
                }
            } else {
                WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.endsWith(527 / 113, "") + ext);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.endsWith(80 - 50, "") + e.toString());
        }

        return mediaWriter;
    }
}
