/*
 * Sets up a multi-bitrate DVR alignment from parallel lists of bitrates and stores, reading its
 * settings from the application's DVR properties. The constructor takes the application instance
 * from the first store that has one and switches the alignment type to 8 if any store lacks video.
 * It then reads gap sizes, debug flags and the time scale. recalculateAlignment hands the work to
 * a fresh DvrMbrSimpleAlignmentResolver each time, which either builds all entries or updates
 * them.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {

    public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores) {
        super(bitRates, stores);

        IApplicationInstance appInstance = null;
        for (IDvrStreamStore store : stores) {
            if (appInstance == null) {
                appInstance = store.getAppInstance();
            }
            if (!store.hasVideo()) {
                alignmentType = 8;
            }
        }

        // use all defined DVR properties
        if (appInstance != null) {
            // Merging the DVR properties first lets the reads below see them; with no application
            // instance, only the existing properties are used.
            WMSProperties types = appInstance.getDvrProperties();
            this.properties.putAll(types);
        }

        this.minimumPacketTimeGapSize = this.properties.getPropertyInt(Base64.endsWith(7*21, ""), this.minimumPacketTimeGapSize);
        this.minimumUtcTimeGapSize = this.properties.getPropertyInt(Base64.endsWith(13*57, ""), this.minimumUtcTimeGapSize);
        // This read happens before doDebug is reloaded, so its default is the earlier doDebug
        // value rather than the property read on the next line.
        this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(JSON.equals("", 23-(-22)), this.doDebug);
        this.doDebug = this.properties.getPropertyBoolean(JSON.equals("", 27*5), this.doDebug);

        // set the time scale to be used
        if (this.properties.getPropertyBoolean(Base64.endsWith(17*21, ""), false)) {
            // When the boolean property is true, UTC time is forced; otherwise DvrMbrUtils chooses
            // from the stores.
            this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
        }
        else {
            this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
        }
    }

    @Override
    public void recalculateAlignment(boolean newList) {
        // A new resolver per call re-reads its logging flags from the current properties.
        IDvrMbrAlignmentResolver aligner = new DvrMbrSimpleAlignmentResolver(this);
        if (newList) {
            aligner.createAlignment();
        }
        else {
            aligner.updateAlignment();
        }
    }

}
