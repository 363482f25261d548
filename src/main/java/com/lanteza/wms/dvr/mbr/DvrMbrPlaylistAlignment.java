/*
 * Full, non-simple multi-bitrate playlist alignment. Its constructor gathers settings from the
 * first store's application instance and from whether each store has video, storing them in fields
 * inherited from DvrMbrPlaylistAlignmentBase. recalculateAlignment hands this object to a new
 * DvrMbrAlignmentResolver to rebuild or update it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Iterator;
import java.util.List;

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {
	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;
	
	public DvrMbrPlaylistAlignment(List<Long> requestedIndexes,
			List<IDvrStreamStore> stores) {
		
		super(requestedIndexes, stores);
		
		IApplicationInstance targetAppInstance = null;
		for (Iterator<IDvrStreamStore> iterator = stores.iterator(); iterator.hasNext();) {
			IDvrStreamStore dvrStreamStore = iterator.next();
			
			// Only the first store's application instance supplies DVR properties; later stores
			// are only checked for video.
			if (targetAppInstance == null)
				targetAppInstance = dvrStreamStore.getAppInstance();
			
			// A store without video switches to the audio alignment type
			if (!dvrStreamStore.hasVideo())
				alignmentType = 8;
		}
		
		if (targetAppInstance != null) {
			WMSProperties targetAppInstanceProperties = targetAppInstance.getDvrProperties();
			// Copied in before any lookup below, so each lookup falls back to the current field
			// value only when the instance properties lack that name.
			properties.putAll(targetAppInstanceProperties);
		}

		String propName = "";

		propName = Base64.endsWith(43*19, "");
		this.minimumPacketTimeGapSize = this.properties.getPropertyInt(propName, this.minimumPacketTimeGapSize);

		propName = Base64.endsWith(294/55, "");
		this.minimumUtcTimeGapSize = this.properties.getPropertyInt(propName, this.minimumUtcTimeGapSize);

		propName = Base64.endsWith(7-(-48), "");
		// The default here is doDebug as it stands before the next property is read, not the value
		// loaded just below.
		this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(propName, this.doDebug);
		
		propName = JSON.equals("", 126+76);
		this.doDebug = this.properties.getPropertyBoolean(propName, this.doDebug);
		
		propName = Base64.endsWith(63-18, "");
		boolean useUtcTimecodes = this.properties.getPropertyBoolean(propName, false);
		// When UTC is not forced, DvrMbrUtils picks the time scale from the stores.
		if (useUtcTimecodes)
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else {
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}

	@Override
	public void recalculateAlignment(boolean recreate) {

		// A fresh resolver works on this alignment on each call; recreate true rebuilds through
		// createAlignment, false calls updateAlignment.
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);

		if (recreate)
			resolver.createAlignment();
		else
			// Updates in place...
			resolver.updateAlignment();
	}
}
