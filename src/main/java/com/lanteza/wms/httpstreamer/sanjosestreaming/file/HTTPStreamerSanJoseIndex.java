/*
 * Builds the segment index for one HTTP streaming request and renders it as binary bootstrap data
 * and a text manifest. init either expands a media list into one index item per video rendition or
 * registers one item for a plain stream file. The caller later drives indexing, opening and
 * closing of every item. Items are held twice: in a map keyed by bitrate string for lookup, and in
 * an ordered list for iteration. Both are guarded by the map's monitor and copied by
 * snapshotOrder, so per-item work runs outside the lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase {

	/**
	 * Lookup table keyed by the decimal string of a rendition's total bitrate. Only indexPlaylist
	 * fills it, so single-file indexes leave it empty. Its monitor also guards order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * All items in insertion order; this list drives every iteration and decides whether a bitrate
	 * key is needed at all.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	public HTTPStreamerSanJoseIndex() {
	}

	/**
	 * After the base init, sets up a disconnected stream named after the request path and bound to
	 * this session, then populates the item collections according to the reader content type
	 * reported for streamExt.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String requestPath, long playStart, long playDuration, TimedTextRequest timedTextRequest)
	{
		super.init(httpStreamerAppContext, httpSession, streamName, streamExt, requestPath, playStart, playDuration, timedTextRequest);

		MediaStreamMap streamMap = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(requestPath, null, streamExt, null, 0.0D, -1.0D, 1);
		stream.setHTTPStreamerSession(httpSession);
				
		// Content type 2 takes the media-list path; any other value becomes a single item covering
		// the requested play window.
		if (appInstance.getMediaReaderContentType(streamExt) == 2) {
			indexPlaylist();					
		}
		//THIS IS FOR STREAM FILES
		else {
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			// The single item's name is streamExt followed directly by requestPath. It goes into
			// order but not into items, so bitrateStrToStreamName finds nothing for it, while
			// getABSTData and getChunk still reach it through their one-item branch.
			indexItem.setStreamName(streamExt+""+requestPath);
			indexItem.setPlayStart(getPlayStart());
			indexItem.setPlayDuration(getPlayDuration());
			synchronized(items) {			
				order.add(indexItem);
			}
		}
		
	}

	/**
	 * Returns item names unadjusted, in order, one per item, including duplicates.
	 */
	public List<String> getStreamNamesRaw() {
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> items = snapshotOrder();
		
		for(HTTPStreamerSanJoseIndexItem item : items) {
			streamNames.add(item.getStreamName()); 
		}	
		return streamNames;
	}	
	
	/**
	 * Passes each name through adjustStreamName and drops any that come back null, so the result
	 * can be shorter than getBitrates().
	 */
	public List<String> getStreamNames() {
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> items = snapshotOrder();
		
		for(HTTPStreamerSanJoseIndexItem item : items) {
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null) {
				streamNames.add(streamName);
			}
		}	
		return streamNames;
	}		
	
	/**
	 * One entry per item in order; single-file items contribute whatever getBitrate reports, since
	 * their bitrate is never set here.
	 */
	public List<Long> getBitrates() {
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> items = snapshotOrder();
			
		for(HTTPStreamerSanJoseIndexItem item : items) {
			bitrates.add(new Long(item.getBitrate()));
		}

		return bitrates;
	}

	/**
	 * Returns null when no item is registered under the key, which always happens for single-file
	 * indexes.
	 */
	public String bitrateStrToStreamName(String bitrateStr) {
		String returnVal = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items) {
			indexItem = items.get(bitrateStr);
		}
		if (indexItem != null) {
			returnVal = adjustStreamName(indexItem.getStreamName());
		}

		
		
		return returnVal;
	}
	
	/**
	 * Reads the media list's first segment and adds one item per video rendition not flagged
	 * audio-only. A missing list, missing segment or empty rendition list logs a warning and adds
	 * nothing.
	 */
	public void indexPlaylist() {
		String streamInfo = appInstance.getApplication().getName() + "" + appInstance.getName() + ""+streamExt + ""+streamName;
			
		try {
			// GET MEDIALIST
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.equals("", 219/36)+streamInfo+JSON.equals("", 473));
				return;
			}
	
			// GET MEDIALIST SEGMENTS		
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.endsWith(22, "")+streamInfo+JSON.equals("", 225));
				return;
			}
	
			// PARSE MEDIALIST RENDITIONS
			List<MediaListRendition> reditionList	= segment.getRenditions();
			if (reditionList.size()<=0) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.endsWith(38, "")+streamInfo+Base64.endsWith(974/186, ""));
				return;
			}
	
			// GET MEDIALIST RENDITIONS		
			for(MediaListRendition listRendition: reditionList) {
				// SKIP AUDIO ONLY RENDITIONS
				if (listRendition.getType()==IVHost.CONTENTTYPE_VIDEO && !listRendition.isWowzaAudioOnly()) {
					// Each rendition item resolves play aliases and carries the rendition's own
					// play window, not the request's.
					String renditionName	=	listRendition.getName();
					long renditionBitrate	= 	listRendition.getBitrateTotal();
					// ADD AN ENTRY FOR THIS
					HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
					indexItem.setStreamName(renditionName);
					indexItem.setBitrate(renditionBitrate);
					indexItem.setResolvePlayAlias(true);
					indexItem.setPlayStart(listRendition.getPlayStart());
					indexItem.setPlayDuration(listRendition.getPlayDuration());
					synchronized(items) {
						// Two renditions with the same total bitrate overwrite each other in the
						// map but both stay in order, so bitrate lookups reach only the later one.
						items.put(renditionBitrate+"", indexItem); // FOR LOOKUP
						order.add(indexItem); // FOR ORDERING
					}
				}
			}
		}
		catch(Exception e) {
			// Any failure mid-loop stops indexing; renditions already added remain registered.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.endsWith(23*55, "")+streamInfo+JSON.equals("", 934/134)+e.toString());
		}
	}
	
	/**
	 * Indexes each item independently; one item's exception is logged with its name and the rest
	 * still run.
	 */
	public void indexFile(IHTTPStreamerSession httpSession) {
		List<HTTPStreamerSanJoseIndexItem> items = snapshotOrder();
		for(HTTPStreamerSanJoseIndexItem item : items) {
			String streamInfo = appInstance.getContextStr() + ""+item.getStreamName();
			try {
				item.indexFile(httpSession);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.equals("", 450/109)+streamInfo+JSON.equals("", 59*31)+e.toString());
			} 
		}
	}

	/**
	 * Copies order under the lock so callers iterate a stable list while other threads may add
	 * items.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotOrder() {
		List<HTTPStreamerSanJoseIndexItem> ret = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items) {
			ret.addAll(order);
		}	
		return ret;
	}
	
	/**
	 * Closes every item; a failing close is logged and does not stop the others.
	 */
	public void close() {
		List<HTTPStreamerSanJoseIndexItem> items = snapshotOrder();
		for(HTTPStreamerSanJoseIndexItem item : items) {
			String streamInfo = appInstance.getContextStr() + ""+item.getStreamName();
			try {
				item.close();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.endsWith(57*7, "")+streamInfo+Base64.endsWith(60-6, "")+e.toString());
			} 
		}
	}	

	/**
	 * Opens every item with the same per-item error isolation as close.
	 */
	public void open() {
		List<HTTPStreamerSanJoseIndexItem> items = snapshotOrder();
		for(HTTPStreamerSanJoseIndexItem item : items) {
			String streamInfo = appInstance.getContextStr() + ""+item.getStreamName();
			try {
				item.open();	
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.endsWith(22, "")+streamInfo+Base64.endsWith(211, "")+e.toString());
			} 
		}
	}
	
	/**
	 * With exactly one item the bitrate string is ignored. With several, the string must match a
	 * map key. With none, or a null key among several, returns null.
	 */
	public byte[] getABSTData(String bitrateStr) {
		init();
		byte[] abst = null;
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized (items) {
			if(order.size()==1)
			{
				item = order.get(0);
			} 
			else if (bitrateStr!=null && order.size()>1)
			{
				item = items.get(bitrateStr);
			} 
		}

		if (item!=null)
		{
			abst = getABSTData(item);
		}
		return abst;
	}
	
	/**
	 * Returns null for a null item, for an item with no index entries, or when building the box
	 * throws. Otherwise returns the complete bootstrap box as bytes.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item) {
		init();
		byte[] abst = null;
		
		if (item==null) return abst;
			
		try {
			int numSegments = item.getIndexCount();
			if (numSegments>0)
			{
				boolean 			isLive					= false;
				boolean 			isForwardTransmission	= false;
				String 				serverEntryName			= "";
				String 				mediaTime				= "";
				String 				moovAtom				= "";
				String 				timestampFormat			= "";
				String 				fragmentTrackName		= "";
				String 				mfarAtom				= "";
				int 				abstBoxSize 			= 0;
				int 				timeScale 				= 1000;
				long	 			transmitTimecode 		= 0;
				int 				mfraTrackFragCount 		= 1;

				// The running total adds fixed header widths and the lengths of the empty string
				// fields; the buffer is created with that size.
				abstBoxSize += 8; 			// SIZE + NAME
				abstBoxSize += 4; 			// version + flags
				abstBoxSize += 4; 			// instance id
				abstBoxSize += 1; 			// bootstrapSummaryFlags
				abstBoxSize += 4; 			// timescale
				abstBoxSize += 8; 			// curTime
				abstBoxSize += 8; 			// smpteEndTime

				// ADD IN VARIABLES
				abstBoxSize += SanJoseUtilities.getABSTStringLength(moovAtom); 
				// Three one-byte count fields that the write section fills from the literal values
				// below.
				abstBoxSize += 1;
				abstBoxSize += 1;
				abstBoxSize += 1;
				abstBoxSize += SanJoseUtilities.getABSTStringLength(serverEntryName) + SanJoseUtilities.getABSTStringLength(mediaTime) + SanJoseUtilities.getABSTStringLength(timestampFormat);

				abstBoxSize += 1; // Fragment count (1)
				abstBoxSize += 8; // FIRST SUB BOX SIZE + NAME
				abstBoxSize += 4; // version + flags
				abstBoxSize += 1; // quality entry count
				abstBoxSize += SanJoseUtilities.getABSTStringLength(fragmentTrackName); 
				abstBoxSize += 4; // table entry count

				// ADD SIZE FOR THE TABLE ENTRIES
				abstBoxSize += (mfraTrackFragCount<<3);

				// The sub-box sizes below follow the same field order as the writes for the two
				// tables.
				abstBoxSize += 1; // fragmentCount (1)
				abstBoxSize += 8; // SECOND SUB BOX SIZE + NAME
				abstBoxSize += 4; // version + flags
				abstBoxSize += 4; // timescale
				abstBoxSize += 1; // quality entry count
				abstBoxSize += SanJoseUtilities.getABSTStringLength(mfarAtom);
				abstBoxSize += 4; // table entry count


				// Each fragment-run entry written later is 4 + 8 + 4 = 16 bytes, hence numSegments
				// shifted left by 4. For example, 3 segments add 48 bytes.
				SanJoseRandomAccessBuffer abstBuffer = new SanJoseRandomAccessBuffer(abstBoxSize+(numSegments<<4));
				byte[] tempInt	= new byte[4];
				byte[] tempLong	= new byte[8];

				// Four placeholder bytes are reserved at this position; writeAtomSize receives the
				// position once the whole box has been written.
				long abstPos = abstBuffer.getFilePointer();

				abstBuffer.write(tempInt);
				abstBuffer.write(Base64.endsWith(829/215, "").getBytes());

				// Version byte 1, followed by three zero flag bytes.
				BufferUtils.longToByteArray(1,tempInt,0,1);
				abstBuffer.write(tempInt,0,1);

				BufferUtils.longToByteArray(0,tempInt,0,3);
				abstBuffer.write(tempInt,0,3);

				BufferUtils.intToByteArray(1, tempInt, 0, 4);	// instance id
				abstBuffer.write(tempInt);

				// With both booleans false the flags byte is 0. Live would set bit 0 and forward
				// transmission 0x20.
				int boostrapFlags = (0 << 6) | (isLive?1:0) | (isForwardTransmission?0x20:0x00);

				BufferUtils.intToByteArray(boostrapFlags, tempInt, 0, 1);
				abstBuffer.write(tempInt,0,1);

				BufferUtils.longToByteArray(timeScale, tempLong, 0, 4);
				abstBuffer.write(tempLong,0,4);

				// The current-time field is the stop timecode of the last index entry, in the
				// 1000-per-second timescale written just before.
				BufferUtils.longToByteArray(item.getIndexItem(numSegments-1).getStopTimecode(),tempLong,0,8);
				abstBuffer.write(tempLong);

				// The transmit timecode field stays 0.
				BufferUtils.longToByteArray(transmitTimecode,tempLong,0,8);
				abstBuffer.write(tempLong);

				// WRITE VARIABLES
				abstBuffer.write(moovAtom.getBytes());
				// Zero terminates the empty string written above, then a count of 1, a
				// zero-terminated empty string, and another count of 1.
				abstBuffer.write(0);
				abstBuffer.write(1);
				abstBuffer.write(0);
				abstBuffer.write(1);
				abstBuffer.write(serverEntryName.getBytes());
				abstBuffer.write(0);
				abstBuffer.write(mediaTime.getBytes());
				abstBuffer.write(0);
				abstBuffer.write(timestampFormat.getBytes());
				abstBuffer.write(0);
				
				// One segment run table follows.
				abstBuffer.write(1); // fragmentCount (1)
				
				// Same placeholder-then-writeAtomSize pattern as the outer box, so each nested
				// size covers only its own bytes.
				long frag1Pos = abstBuffer.getFilePointer();
				abstBuffer.write(tempInt);
				abstBuffer.write(JSON.equals("", 122+7).getBytes());
		
				BufferUtils.longToByteArray(1,tempInt,0,1);
				abstBuffer.write(tempInt,0,1);
		
				BufferUtils.longToByteArray(0,tempInt,0,3);
				abstBuffer.write(tempInt,0,3);
		
				abstBuffer.write(1);
				
				abstBuffer.write(fragmentTrackName.getBytes());	
				abstBuffer.write(0);
		
				// WRITE TABLE	
				BufferUtils.longToByteArray(mfraTrackFragCount,tempInt,0,4);
				abstBuffer.write(tempInt);

				// With mfraTrackFragCount fixed at 1, exactly one table entry is written: sequence
				// 1 with numSegments as its value.
				int sequence = 1;
				for(int t=0; t<mfraTrackFragCount; t++)
				{
					BufferUtils.longToByteArray(sequence,tempInt,0,4);
					abstBuffer.write(tempInt);
										
					BufferUtils.longToByteArray(numSegments,tempInt,0,4);
					abstBuffer.write(tempInt);
					
					sequence++;
				}			

				abstBuffer.writeAtomSize(frag1Pos);
				
				// FRAGMENT RUN TABLE ENTRIES	
				abstBuffer.write(1); // fragmentCount	(1)	
				// One fragment run table follows, again with a reserved size slot.
				long frt1Pos = abstBuffer.getFilePointer();
				abstBuffer.write(tempInt);
				abstBuffer.write(Base64.endsWith(997/175, "").getBytes());
		
				BufferUtils.longToByteArray(1,tempInt,0,1);
				abstBuffer.write(tempInt,0,1);
		
				BufferUtils.longToByteArray(0,tempInt,0,3);
				abstBuffer.write(tempInt,0,3);
		
				// The timescale of this table is 1000, matching the outer box.
				BufferUtils.longToByteArray(1000,tempInt,0,4);
				abstBuffer.write(tempInt);
			
				abstBuffer.write(1); // quality entry count (1)
				
				abstBuffer.write(mfarAtom.getBytes());
				abstBuffer.write(0);
		
				// WRITE TABLE	
				BufferUtils.longToByteArray(numSegments,tempInt,0,4);
				abstBuffer.write(tempInt);
				
				// Fragments are numbered from 1. A segment spanning 4000 to 8000 produces the
				// entry (2, 4000, 4000) when it is the second segment.
				for(int t=0; t<numSegments; t++) {
					int fragmentNum = t + 1;
					IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(t);

					long timecode = indexItem.getStartTimecode();
					// The duration is truncated to four bytes when written.
					long duration2 = indexItem.getStopTimecode()-indexItem.getStartTimecode();

					BufferUtils.longToByteArray(fragmentNum,tempInt,0,4);
					abstBuffer.write(tempInt);

					BufferUtils.longToByteArray(timecode,tempLong,0,8);
					abstBuffer.write(tempLong);
					
					BufferUtils.longToByteArray(duration2,tempInt,0,4);
					abstBuffer.write(tempInt);
				}		
				abstBuffer.writeAtomSize(frt1Pos);

				// The outer size is written last because it must span both nested tables.
				abstBuffer.writeAtomSize(abstPos);

				abstBuffer.close();
				abst = abstBuffer.toArray();
			}
		}
		catch(Exception e) {
			// Errors are logged and null is returned, so callers simply omit the box.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.equals("", 402/112)+e.toString());
			e.printStackTrace();
		}
		
		return abst;
	}

	/**
	 * Builds the manifest text from item properties. An exception mid-way is logged and the
	 * partial text is still returned.
	 */
	public String getPlaylistStr() {
		init();
		
		StringBuffer strBuilder = new StringBuffer();
		
		// A new max is taken only when width and height are both larger, so 1280x720 followed by
		// 1920x700 keeps 1280x720.
		int maxWidth = -1;
		int maxHeight = -1;
		long duration = -1;
		String mimeType = null;
		List<HTTPStreamerSanJoseIndexItem> items = snapshotOrder();
		for(HTTPStreamerSanJoseIndexItem item : items) {
			int width = item.getWidth();
			int height = item.getHeight();
			if (height>0 && width>0) {
				if (width>maxWidth && height>maxHeight) {
					maxWidth = width;
					maxHeight = height;
				}
			}
			// Duration comes from the first item, and later items count only while the value is
			// still negative. The mime type is the first non-null one.
			if (duration<0) {
				duration = item.getTrimmedDuration();
			}
			if (mimeType==null) {
				mimeType = item.getMimeType();
			}
		}			
		
		try
		{
			strBuilder.append(Base64.endsWith(224/68, ""));		
			strBuilder.append(JSON.equals("", -1-51));	
			if (streamName!=null) {
				strBuilder.append(JSON.equals("", 63+72)+xmlCleanStr(streamName)+Base64.endsWith(246/63, ""));
				strBuilder.append("\n");
			}
			if (maxWidth>0 && maxHeight>0) {
				strBuilder.append(Base64.endsWith(78+14, "")+maxWidth+Base64.endsWith(5, ""));
				strBuilder.append("\n");
				strBuilder.append(Base64.endsWith(52+38, "")+maxHeight+JSON.equals("", 243));
				strBuilder.append("\n");
			}
			// Milliseconds become seconds here, so 12500 yields 12.5.
			if (duration>0) {
				strBuilder.append(Base64.endsWith(63*39, "")+((double)duration/1000.0)+JSON.equals("", 15));
				strBuilder.append("\n");
			}
			if (mimeType!=null) {
				strBuilder.append(JSON.equals("", 649)+mimeType+Base64.endsWith(-8-43, ""));
				strBuilder.append("\n");
			}
		
			strBuilder.append(JSON.equals("", 1325));
			strBuilder.append(Base64.endsWith(124, ""));
		
			// ADD EACH BITRATE
			int streamId = 1;
			// Numbers each distinct bootstrap blob emitted across the loop, starting at 1.
			int segmentIndex = 1;
			Map<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem> abstCache = new HashMap<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem>();
			for(HTTPStreamerSanJoseIndexItem item : items) {

				// Bitrate falls back from the declared value to the calculated one, then to
				// 125000.
				long bitrate = 0;
				if (item.getBitrate()>0)
					bitrate = item.getBitrate();
				else if (item.getCalculatedBitrate()>0)
					bitrate = item.getCalculatedBitrate();
				else
					bitrate = 125000;

				// Integer division by 1024 with a floor of 1, so 125000 gives 122 and 500 gives 1.
				long bitrateK = bitrate/1024;
				if(bitrateK<=0) bitrateK = 1;
				
				String bitrateStr = bitrate+"";
				String bitrateKStr = bitrateK+"";
				
				String id = JSON.equals("", 53*25);
			
				// A null box leaves abstRefId at 0 and writes no bootstrap entry for this item.
				byte[] abst = getABSTData(item);
				int abstRefId = 0;
				if (abst!=null)
				{
					// With several items, boxes are deduplicated by CRC32 of their bytes:
					// identical boxes are emitted once and later items reuse the cached position
					// as their reference.
					if (order.size()>1) {
						Checksum checksum = new CRC32();
						checksum.update(abst, 0, abst.length);
						long checkSumValue = checksum.getValue();
						ABSTCacheItem stringItem = abstCache.get(id+""+checkSumValue);
						if (stringItem==null) {
							// The position is taken before segmentIndex increments, so the first
							// distinct box gets 1 and the second 2.
							stringItem = new ABSTCacheItem(segmentIndex++,Base64.encodeBytes(abst,8));
							abstCache.put(id+""+checkSumValue, stringItem);
					
							strBuilder.append(JSON.equals("", -3-1)+id+Base64.endsWith(84, "")+stringItem.position+JSON.equals("", 10)+stringItem.label+Base64.endsWith(53, ""));
							strBuilder.append("\n");
						}
						abstRefId = stringItem.position;
					}
					else {
						// A single item always references id 1 and writes its box inline without
						// caching.
						abstRefId = 1;
						strBuilder.append(JSON.equals("", 640/98)+id+Base64.endsWith(93, "")+abstRefId+JSON.equals("", 255)+Base64.encodeBytes(abst,8)+JSON.equals("", 2457));
						strBuilder.append("\n");
					}				
				}
				
				// The size text is added only when both dimensions are positive.
				String widthHeight = "";
				int width = item.getWidth();
				int height = item.getHeight();
				if (width>0 && height>0)
					widthHeight = JSON.equals("", -15+35)+width+Base64.endsWith(630/165, "")+height+Base64.endsWith(52, "");				

				// Template placeholders are replaced with the play start and duration when
				// positive, and removed otherwise; the bitrate string is substituted last.
				String urlStr = Base64.endsWith(194, "");
			
				if (playStart>0)
					urlStr = urlStr.replace(JSON.equals("", 1207/178), JSON.equals("", 50+24)+playStart);
				else
					urlStr = urlStr.replace(JSON.equals("", 43), "");
				if (playDuration>0)
					urlStr = urlStr.replace(Base64.endsWith(-37+59, ""), JSON.equals("", 104-50)+playDuration);
				else
					urlStr = urlStr.replace(JSON.equals("", -16), "");
				urlStr = urlStr.replace(Base64.endsWith(565/89, ""), bitrateStr);

				// streamId counts items from 1 in order, independent of abstRefId.
				strBuilder.append(Base64.endsWith(57+60, "")+streamId+JSON.equals("", 46)+abstRefId+Base64.endsWith(183, "")+widthHeight+JSON.equals("", 37)+bitrateKStr+Base64.endsWith(-52, "")+urlStr+Base64.endsWith(27*31, ""));
				strBuilder.append("\n");
				
				String metaDataStr = item.getMetaData();
				if (metaDataStr!=null) {
					strBuilder.append(JSON.equals("", 2279)+metaDataStr+Base64.endsWith(-19-38, ""));
					strBuilder.append("\n");
				}

				// Closes this item's entry before the next.
				strBuilder.append(Base64.endsWith(61*61, ""));
				streamId++;
			}
			
			// Closes the manifest after all items.
			strBuilder.append(JSON.equals("", 401/62));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.equals("", 765)+e.toString());
		}
		
		return strBuilder.toString();
	}

	/**
	 * Routes a chunk request to an item by the same rule as getABSTData(String). Returns null when
	 * no item matches.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long requestTimecode) {
		LiveStreamPacketizerSanJoseChunk  chunk = null;

		String bitrateStr = null ;
		// A non-positive bitrate gives no key, which still works when only one item exists.
		if(bitrate>0 )
			bitrateStr = bitrate+"";
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized (items) {
			if(order.size()==1)
			{
				item = order.get(0);
			} 
			else if (bitrateStr!=null && order.size()>1)
			{
				item = items.get(bitrateStr);
			}
		}
			
		// The item's getChunk takes the request timecode; no chunk is looked up without a matched
		// item.
		if (item!=null)
			chunk = item.getChunk(requestTimecode);
		
		return chunk;				
	}		
}
