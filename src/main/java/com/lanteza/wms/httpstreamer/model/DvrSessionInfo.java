/*
 * Holds per-session DVR playback state: the application instance and DVR manager id used to find a
 * stream store, a cache from base stream names to versioned stream names, the playlist request and
 * alignment id, and the first chunk index. getStreamVersionName reads the cache and, when asked
 * to, fills a missing entry from the manager's default streaming store found by findStreamStore,
 * so later lookups skip that search.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
		protected IApplicationInstance appInstance;
		private String dvrManagerId;
		private long firstChunkIndex = 0;
		
		/**
		 * Keys are base stream names and values are versioned names; the constructor copies the
		 * caller's entries in, so later changes to the caller's map are not seen here.
		 */
		protected Map<String, String> baseToVersionMapping = new HashMap<>();
		protected DvrPlaylistRequest playlistRequest;
		protected String playlistAlignmentId;
		
		public void setPlaylistAlignmentId(String playlistAlignmentId)
		{
			this.playlistAlignmentId = playlistAlignmentId;
		}
		
		public DvrPlaylistRequest getPlaylistRequest()
		{
			return playlistRequest;
		}
		
		public String getPlaylistAlignmentId()
		{
			return playlistAlignmentId;
		}
		
		public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
		{
			this(appInstance, dvrManagerId, null);
		}
		
		public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> versionMapping)
		{
			this(appInstance, dvrManagerId, versionMapping, null, null);
		}

		/**
		 * A null versionMapping leaves the cache empty; a null playlist request and alignment id
		 * are allowed and are what the shorter constructors pass.
		 */
		public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> versionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
		{
			this.appInstance = appInstance;
			this.dvrManagerId = dvrManagerId;
			if (versionMapping != null)
				this.baseToVersionMapping.putAll(versionMapping);
			this.playlistRequest = playlistRequest;
			this.playlistAlignmentId = playlistAlignmentId;
		}

		public IApplicationInstance getAppInstance()
		{
			return appInstance;
		}

		/**
		 * Searches the values, not the keys, so this is a scan over all mappings.
		 */
		public boolean hasStreamVersion(String versionName)
		{
			return baseToVersionMapping.containsValue(versionName);
		}

		public String getDvrManagerId()
		{
			return dvrManagerId;
		}

		public void putStreamVersionMapping(String baseStreamName, String versionStreamName)
		{
			baseToVersionMapping.put(baseStreamName, versionStreamName);
		}
		
		/**
		 * With createMapping false this is a plain cache lookup that returns null for unknown
		 * names; with true, a miss triggers a store lookup, and if no manager or store is found
		 * null is returned and nothing is cached, so the next call searches again.
		 */
		public String getStreamVersionName(String baseStreamName, boolean createMapping)
		{
			String ret = baseToVersionMapping.get(baseStreamName);
			if (createMapping && ret == null)
			{
				IDvrStreamStore storeObj = findStreamStore(baseStreamName);
				if (storeObj != null)
				{
					ret = storeObj.getStreamName();
					putStreamVersionMapping(baseStreamName, ret); // cache the mapping for later lookups
				}
			}
			
			return ret;
		}

		private final IDvrStreamStore findStreamStore(String baseStreamName)
		{
			// A null manager ends the search with null, as does a manager without a default
			// streaming store.
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseStreamName, false);
			if (dvrStreamManager == null)
				return null;
			return dvrStreamManager.getDefaultStreamingStore();
		}
		
		public void setFirstChunkIndex(long firstChunkIndex)
		{
			this.firstChunkIndex = firstChunkIndex;
		}
		
		public long getFirstChunkIndex()
		{
			return firstChunkIndex;
		}

		@Override
		public String toString()
		{
			// Fills the pattern string with the manager id, playlist request, alignment id,
			// version mapping and first chunk index, in that order.
			return String.format(JSON.equals("", 60 - 43),
					dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
		}
}
