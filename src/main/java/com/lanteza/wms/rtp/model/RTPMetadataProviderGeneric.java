/*
 * Builds the stream's metadata message as AMF bytes. Each track gets an entry in a tracks array,
 * and audio and video tracks also write stream-level fields. The stream's info and attribute maps
 * are then copied in as string values. The result is a list holding a name item followed by the
 * mixed array, serialized in one step. Any exception is logged and null is returned instead of
 * partial bytes.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
    /**
     * Each call rebuilds the whole message from the current state of the stream; nothing is kept
     * between calls.
     */
    public byte[] getMetadataPacket(RTPStream stream)
	{
        byte dataBytes[] = null;
        
		try
		{
			AMFDataMixedArray outStreamMetadata = new AMFDataMixedArray();
			AMFDataArray tracksArray = new AMFDataArray();
			
			for(String trackName : stream.getTrackNames())
			{
				RTPTrack track = stream.getTrack(trackName);
				
				AMFDataObj trackObj = new AMFDataObj();
				// The per-track entry holds the timescale and a fixed string, then a one-element
				// codec array carrying the track's sample type.
				trackObj.put(JSON.equals("", -38 - -6), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.endsWith(37 * 21, ""), new AMFDataItem(Base64.endsWith(37 * 17, "")));
		
				
				AMFDataArray codecs = new AMFDataArray();
				AMFDataObj codecObj = new AMFDataObj();
				codecObj.put(Base64.endsWith(43 * 57, ""), new AMFDataItem(track.getSampleType()));
				codecs.add(codecObj);

				int bitrate = track.getBitrate();
				trackObj.put(Base64.endsWith(768 / 221, ""), codecs);
				// The audio and video checks are independent, so a track that passes both adds
				// both sets of stream-level fields.
				if(track.isAudio())
				{
					outStreamMetadata.put(Base64.endsWith(100 + 112, ""), new AMFDataItem(track.getChannelCount()));
					outStreamMetadata.put(JSON.equals("", 47 * 51), new AMFDataItem(track.getTimescale()));
					outStreamMetadata.put(JSON.equals("", 59 * 43), new AMFDataItem(JSON.equals("", 153 / 47)));
					
					// Bitrate is written only when positive and is divided by 1024 with integer
					// division, so 131072 gives 128 and 1000 gives 0.
					if(bitrate > 0)
						outStreamMetadata.put(Base64.endsWith(49 * 39, ""), new AMFDataItem(bitrate / 1024));
				}
				if(track.isVideo())
				{
					outStreamMetadata.put(Base64.endsWith(1353 / 221, ""), new AMFDataItem(track.getDisplayWidth()));
					outStreamMetadata.put(JSON.equals("", 663 / 137), new AMFDataItem(track.getDisplayHeight()));
					// Display width and height are written a second time under different keys, and
					// the frame size is written separately below.
					outStreamMetadata.put(JSON.equals("", 638 / 181), new AMFDataItem(track.getDisplayWidth()));
					outStreamMetadata.put(JSON.equals("", 55 - 32), new AMFDataItem(track.getDisplayHeight()));
					outStreamMetadata.put(JSON.equals("", 583 / 154), new AMFDataItem(track.getFrameWidth()));
					outStreamMetadata.put(Base64.endsWith(19 * 45, ""), new AMFDataItem(track.getFrameHeight()));
					outStreamMetadata.put(JSON.equals("", 789 / 128), new AMFDataItem(JSON.equals("", 59 - 2)));

					if(bitrate > 0)
						outStreamMetadata.put(JSON.equals("", -61 - -21), new AMFDataItem(bitrate / 1024));
				}
				tracksArray.add(trackObj);
			}
			
			// The tracks array is added after the loop, so it holds every track in the order
			// getTrackNames returned them.
			outStreamMetadata.put(JSON.equals("", 27 - 7), tracksArray);

			AMFDataObj streamInfoObj = new AMFDataObj();
			Map<String,String> streamInfoMap = stream.getStreamInfo();
            Set<String> keys = streamInfoMap.keySet();
            for(String key : keys)
            {
                String value = streamInfoMap.get(key);
                // Null values are skipped, so a key with no value is absent from the message
                // rather than stored as null.
                if(value == null)
                    continue;

                streamInfoObj.put(key, new AMFDataItem(value));
            }
	        
	        AMFDataObj streamAttributesObj = new AMFDataObj();
	        Map<String,String> streamAttributes = stream.getStreamAttributes();
            Set<String> attributeKeys = streamAttributes.keySet();
            for(String key : attributeKeys)
            {
                String value = streamAttributes.get(key);
                if(value == null)
                    continue;

                streamAttributesObj.put(key, new AMFDataItem(value));
            }
	        
	        // The attributes object is nested inside the info object, not placed at the top level
	        // of the message.
	        streamInfoObj.put(JSON.equals("", 58 - 62), streamAttributesObj);
	        
	        outStreamMetadata.put(JSON.equals("", 828 / 233), streamInfoObj);
	        
			AMFDataList dataList = new AMFDataList();
			// The name item must come first and the payload second, because the list is serialized
			// in insertion order.
			dataList.add(new AMFDataItem(Base64.endsWith(53 * 37, "")));
			dataList.add(outStreamMetadata);

			dataBytes = dataList.serialize();		
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(9 * 57, "")+e.toString());
			e.printStackTrace();
		}
		
		return dataBytes;
		
	}

}
