/*
 * Keeps one shared cache of multi-bitrate playlist alignments, keyed by the set of stream stores
 * they cover. The caller's stores are turned into an id. Then, under a lock on the map, an
 * existing alignment is returned or a new one is built, resolved and cached. Each store's DVR
 * manager gets a listener, so destroying any covered store evicts the entry and the next request
 * rebuilds it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager {

	
	/**
	 * Cache of alignments by store-set id. Every read, insert and removal locks on this map,
	 * including the removal in AlignmentStoreListener.
	 */
	private final HashMap<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();
	
	// Singleton //////////////////////////////////////////////////////////
	
	private DvrMbrAlignmentManager() {
	}
	
	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built object to
	 * other threads.
	 */
	private static volatile DvrMbrAlignmentManager instance = null;
	public static DvrMbrAlignmentManager getInstance() {
		if(instance == null)
		{
			synchronized(DvrMbrAlignmentManager.class)
			{
				if(instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Looks up without creating; returns null when no alignment with this id is cached.
	 */
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id) {
		synchronized(alignments)
		{
			IDvrMbrPlaylistAlignment alignment = alignments.get(id);
			return alignment;
		}
	}
	
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext context, List<Long> requestedIndexes, List<IDvrStreamStore> stores) {
		// A store list that CollectionUtils.isEmpty treats as empty yields null, and nothing is
		// cached.
		if(CollectionUtils.isEmpty(stores)){
			return null;
		}
		
		// Computed outside the lock, since it only reads the stores.
		String id = determineId(stores);
		synchronized(alignments)
		{
			if (!alignments.containsKey(id)) {
				// Built while holding the lock, so threads asking for the same stores share one
				// alignment. requestedIndexes matter only on this first creation and are ignored
				// once the id is cached.
				IDvrMbrPlaylistAlignment alignment = createPlaylistAlignment(context, id, requestedIndexes, stores);
				alignments.put(id, alignment);
				// Listeners are added only when an alignment is created, one per store each time.
				for(IDvrStreamStore store : stores)
				{
					//Remove this alignment if any store in it is removed from the application...
					store.getDvrManager().addDvrStoreListener(new AlignmentStoreListener(id));
				}
				return alignment;
			}
			else{
				return alignments.get(id);
			}
		}
	}
	
	private final IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext context, String id, List<Long> requestedIndexes, List<IDvrStreamStore> stores)
	{
		boolean isSimpleMode = false;
		if(context != null)
		{
			// Simple mode is used only when a context is given and its property is true; otherwise
			// the full alignment and resolver pair is used.
			isSimpleMode = context.getProperties().getPropertyBoolean(Base64.endsWith(303/52, ""), isSimpleMode);
		}		
			
		DvrMbrPlaylistAlignmentBase alignment = null;
		IDvrMbrAlignmentResolver resolver = null;
		if (isSimpleMode) 
		{
			alignment = new DvrMbrSimplePlaylistAlignment(requestedIndexes, stores);
			resolver = new DvrMbrSimpleAlignmentResolver(alignment);
		} 
		else 
		{
			alignment = new DvrMbrPlaylistAlignment(requestedIndexes, stores);
			resolver = new DvrMbrAlignmentResolver(alignment);
		}

		// The resolver fills the alignment before it is cached and returned.
		resolver.createAlignment();
		return alignment;
	}
	
	public String determineId(Collection<IDvrStreamStore> stores)
	{
		// The sorted set drops duplicates and fixes the order, so the same stores passed in any
		// order give the same id.
		TreeSet<String> tempSet = new TreeSet<String>();
		for(IDvrStreamStore store : stores)
		{
			tempSet.add(store.getContextStr());
		}
		
		String id = "";
		for(String contextStr : tempSet)
		{
			id += contextStr + "";
		}

		return id;
	}
	
	public class AlignmentStoreListener implements IDvrStoreListener{
		
		private String alignmentId;
		
		public AlignmentStoreListener(String alignmentId)
		{
			this.alignmentId = alignmentId;
		}
		
		@Override
		public void dvrStreamStoreInit(IDvrStreamStore dvrStreamStore) { /*No-op*/ }
		
		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore) 
		{
			synchronized(alignments)
			{
				// Any destroyed store clears the alignment, whichever store fired; removing an id
				// that is no longer cached does nothing.
				IDvrMbrPlaylistAlignment alignment = alignments.remove(alignmentId);
			}
		}
		
		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore dvrStreamStore) { /*No-op*/ }

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager dvrStreamManager, IDvrStreamStore dvrStreamStore) { /*No-op*/ }
		
		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean syncOnly) {/*No-op*/ }
	}
}
