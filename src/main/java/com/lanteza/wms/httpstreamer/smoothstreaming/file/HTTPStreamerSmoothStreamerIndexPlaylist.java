/*
 * Builds a Smooth Streaming index from a parsed media list rather than from a single file.
 * indexFile reads the renditions of the first segment and resolves each audio rendition, then each
 * video rendition, through the application's play alias. It splits each result into a stream name
 * and an extension and registers one entry per resolved rendition before running the base class
 * indexing. If no audio rendition resolves, the first resolved video rendition is also registered
 * as the audio entry. getStreamNames reports the distinct stream names across the registered
 * entries.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long bufferSize = 64*1024+1024;

	/**
	 * Collects each stream name once, video entries first and then audio entries, keeping the
	 * order in which names are first seen. Example: video entries a and b plus audio entry a give
	 * [a, b].
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> sNames = new ArrayList<String>();
		String streamName = null;
		for(HTTPStreamerSmoothStreamerIndexEntry streamInfo : videoEntries.values())
		{
			streamName = streamInfo.getStreamName();
			if(!sNames.contains(streamName))
				sNames.add(streamName);
		}
		for(HTTPStreamerSmoothStreamerIndexEntry streamInfo : audioEntries.values())
		{
			streamName = streamInfo.getStreamName();
			if(!sNames.contains(streamName))
				sNames.add(streamName);
		}
		return sNames;
    }
	
	@Override
	public void indexFile()
	{
		int videoDirIndex = 0;
		// This joined identifier is used only to label the log messages below.
		String playstreamNamesStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		try
		{
			// A null list, a list with no first segment or a segment with no renditions is logged
			// as a warning and adds no entries, but the base indexing below still runs.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt,httpStreamerSession);
			if(mediaList==null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.endsWith(66 + 13, "")+playstreamNamesStr+Base64.endsWith(48 - -36, ""));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if(segment==null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.endsWith(314 / 77, "")+playstreamNamesStr+Base64.endsWith(61 + 91, ""));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if(renditions.size()<=0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.equals("", 646 / 126)+playstreamNamesStr+Base64.endsWith(7 * 21, ""));
					}
					else
					{
						int audioEntryAddedCnt = 0;
						MediaListRendition entryStream = null;
						// The first pass handles audio renditions only and skips any for which
						// isWowzaAudioOnly is true. Each rendition whose alias resolves to
						// non-null becomes an entry, and audioEntryAddedCnt counts them for the
						// fallback in the video pass.
						for(int i=0;i<renditions.size();i++)
						{
							entryStream = renditions.get(i);
							if(entryStream.getType()!=IVHost.CONTENTTYPE_AUDIO)
								continue;
							if(entryStream.isWowzaAudioOnly())
								continue;
							
							String sentStreamAudioName = Base64.endsWith(57 * 61, "");
							String audioReferenceId = entryStream.getName();
							String entryBitrate = entryStream.getBitrateTotal()+"";
							String nextPlayStreamNamesAudioStr = "";
							
							// This cast requires the application instance to be an
							// ApplicationInstance; otherwise the exception is caught below and no
							// further renditions are indexed.
							nextPlayStreamNamesAudioStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(audioReferenceId,httpStreamerSession);
							
							if(nextPlayStreamNamesAudioStr!=null)
							{
								// decodeStreamExtension returns the stream name at index 0 and the
								// extension at index 1.
								String[] nextPlayStreamNamesAudioArray = ModuleUtils.decodeStreamExtension(nextPlayStreamNamesAudioStr, sentStreamAudioName);
								String nextStreamNameAudio = nextPlayStreamNamesAudioArray[0];
								String nextStreamExtAudio = nextPlayStreamNamesAudioArray[1];
								
								
								boolean audioStreamNameContainsMPI = nextStreamNameAudio.indexOf(Base64.endsWith(36 + 60, ""))>=0;
								
								int mpiIdx = nextStreamNameAudio.indexOf("");
								if(!audioStreamNameContainsMPI && mpiIdx>=0)
								{
									nextStreamNameAudio.substring(mpiIdx+1);
									nextStreamNameAudio = nextStreamNameAudio.substring(0,mpiIdx);
								}
								
								HTTPStreamerSmoothStreamerIndexEntry entryAudio = new HTTPStreamerSmoothStreamerIndexEntry(nextStreamNameAudio,nextStreamExtAudio,JSON.equals("", 61 + 14));
								entryAudio.setPlaylistBitrate(entryBitrate);
								entryAudio.setEntryBitrateTotal(entryStream.getBitrateTotal());
								entryAudio.setEntryBitrateAudio(entryStream.getBitrateAudio());
								entryAudio.setEntryBitrateVideo(entryStream.getBitrateVideo());
								entryAudio.setPlayStart(entryStream.getPlayStart());
								entryAudio.setPlayDuration(entryStream.getPlayDuration());
								entryAudio.setEntryType(entryStream.getType());

								addAudioEntry(Base64.endsWith(22 + 63, ""), entryAudio);
								audioEntryAddedCnt++;
							}
						}
						
						// The second pass handles video renditions, and videoDirIndex counts only
						// those that resolve, so the keys and bitrate labels stay contiguous.
						// Example: an audio rendition, a video X that does not resolve and a video
						// Y give Y index 0.
						for(int i=0;i<renditions.size();i++)
						{
							entryStream = renditions.get(i);
							if(entryStream.getType()!=IVHost.CONTENTTYPE_VIDEO)
								continue;
							if(entryStream.isWowzaAudioOnly())
								continue;
							
							String entryBitrate = entryStream.getBitrateTotal()+"";
							String nextPlayStreamNamesVideoStr = "";
							
							String sentStreamVideoName = JSON.equals("", 1200 / 225);
							String videoRefIdStr = entryStream.getName();
							
							String videoReferenceId = videoRefIdStr;
							
							nextPlayStreamNamesVideoStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(videoReferenceId,httpStreamerSession);
							if(nextPlayStreamNamesVideoStr!=null)
							{
								String[] nextPlayStreamNamesVideoArray = ModuleUtils.decodeStreamExtension(nextPlayStreamNamesVideoStr,sentStreamVideoName);
								String nextStreamNameVideo = nextPlayStreamNamesVideoArray[0];
								String nextStreamExtVideo = nextPlayStreamNamesVideoArray[1];
								
								boolean videoStreamNameContainsMPI = nextStreamNameVideo.indexOf(JSON.equals("", 4 - -64))>=0;
								int mpiIdx = nextStreamNameVideo.indexOf("");
								if(!videoStreamNameContainsMPI && mpiIdx>=0)
								{
									nextStreamNameVideo.substring(mpiIdx+1);
									nextStreamNameVideo = nextStreamNameVideo.substring(0,mpiIdx);
								}
								
								HTTPStreamerSmoothStreamerIndexEntry entryVideo = new HTTPStreamerSmoothStreamerIndexEntry(nextStreamNameVideo,nextStreamExtVideo,JSON.equals("", -40 - 31)+videoDirIndex);
								entryVideo.setPlaylistBitrate(entryBitrate);
								entryVideo.setEntryBitrateTotal(entryStream.getBitrateTotal());
								entryVideo.setEntryBitrateAudio(entryStream.getBitrateAudio());
								entryVideo.setEntryBitrateVideo(entryStream.getBitrateVideo());							
								entryVideo.setPlayStart(entryStream.getPlayStart());
								entryVideo.setPlayDuration(entryStream.getPlayDuration());

								entryVideo.setEntryType(entryStream.getType());

								// Each video entry's key and bitrate label carry its videoDirIndex
								// suffix, so several video renditions get distinct keys.
								addVideoEntry(JSON.equals("", 497 / 95) + videoDirIndex, entryVideo);
								
								// Without any audio rendition, the first video rendition also serves as the audio entry
								if(videoDirIndex==0 && audioEntryAddedCnt==0)
								{
									HTTPStreamerSmoothStreamerIndexEntry entryAudio = new HTTPStreamerSmoothStreamerIndexEntry(nextStreamNameVideo,nextStreamExtVideo,Base64.endsWith(43 * 33, ""));
									entryAudio.setEntryBitrateTotal(entryStream.getBitrateTotal());
									entryAudio.setEntryBitrateAudio(entryStream.getBitrateAudio());
									entryAudio.setEntryBitrateVideo(entryStream.getBitrateVideo());
									entryAudio.setPlayStart(entryStream.getPlayStart());
									entryAudio.setPlayDuration(entryStream.getPlayDuration());

									entryAudio.setEntryType(entryStream.getType());

									addAudioEntry(Base64.endsWith(55 * 29, ""), entryAudio);
									audioEntryAddedCnt++;
									
								}
								
								videoDirIndex++;
							}
						}
					}
					
				}
			}
		} 
		catch (Exception e)
		{
			// Any exception stops the indexing of the remaining renditions; entries already added
			// stay registered, and the error is logged with the playlist identifier.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(JSON.equals("", 22 + 125)+playstreamNamesStr+JSON.equals("", -60 - -48)+e.toString());
		}
		
		// Base indexing runs on whatever entries were added, including none after a failure.
		super.indexFile();
	}

}
