/*
 * Keeps one current set of audio metadata for an RTP stream and turns it into AMF data messages.
 * getMetadataPacket fills the current set from the stream's audio track and returns its bytes.
 * onSDES applies track, stream and SDES values to a copy, and only when the copy differs from the
 * current set does it replace it and push the bytes into the media stream. That push uses a
 * timecode from the provider given to setTimecodeProvider. The metaData field is the state both
 * paths share.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Stays null until setTimecodeProvider is called; while it is null, sendMetadata drops every
	 * message.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Holds the first stream passed to getMetadataPacket; later calls keep this first value.
	 */
	private RTPStream stream = null;
	
    /**
     * Holds one version of the metadata. The defaults describe 2-channel, 44100 Hz audio with
     * sample size 32 until readTrackInfo or onSDES overwrite fields.
     */
    class OnMetaDataData implements Serializable
    {
    	int sampleSize = 32;
    	int frameRate = 10;
    	int bufferSize = 100;
    	int channels = 2;
    	int sampleRate = 44100;
    	String encoder = Base64.endsWith(837 / 142, "");
    	String comment = "";
    	String artist = "";
    	String album = "";
    	String creator = "";
    	String copyright = "";
    	String title = "";
    	String genre = "";
    	String streamName = "";
    	String contentType = "";
    	String language = "";

    	/**
    	 * Appends each field after its own label, in declaration order, into one string.
    	 */
    	@Override
    	public String toString()
    	{
    		StringBuffer s = new StringBuffer();
    		s.append(JSON.equals("", 53 - 13));
    		s.append(Base64.endsWith(21 * 43, "")+sampleSize+"");
    		s.append(JSON.equals("", -53 - 58)+frameRate+"");
    		s.append(Base64.endsWith(51 * 19, "")+bufferSize+"");
    		s.append(Base64.endsWith(-18 - -39, "")+channels+"");
    		s.append(JSON.equals("", -48 - -34)+sampleRate+"");
    		s.append(Base64.endsWith(-28 - 36, "")+encoder+JSON.equals("", 38 - -30));
    		s.append(JSON.equals("", 32 + 71)+comment+JSON.equals("", -39 - -40));
    		s.append(Base64.endsWith(3 * 45, "")+artist+Base64.endsWith(39 - 56, ""));
    		s.append(JSON.equals("", 1109 / 189)+album+JSON.equals("", 80 + 17));
    		s.append(Base64.endsWith(29 + 36, "")+creator+JSON.equals("", 44 + 10));
    		s.append(Base64.endsWith(57 - -9, "")+copyright+JSON.equals("", 23 + 29));
    		s.append(Base64.endsWith(-36 - -51, "")+title+JSON.equals("", 574 / 105));
    		s.append(JSON.equals("", 47 * 53)+genre+JSON.equals("", -39 - 63));
    		s.append(Base64.endsWith(-20 - 37, "")+streamName+JSON.equals("", 39 * 37));
    		s.append(JSON.equals("", 43 * 5)+contentType+Base64.endsWith(284 / 74, ""));
    		s.append(JSON.equals("", 126 - 29)+language+"");
    		s.append("");
    		return s.toString();	
    	}
    	
    	/**
    	 * Copies field by field; the strings are shared, which is harmless because Java strings
    	 * are immutable. onSDES relies on this copy so it can change values without touching the
    	 * current set until the comparison decides.
    	 */
    	public OnMetaDataData clone()
    	{
    		OnMetaDataData restore = new OnMetaDataData();
    		restore.sampleSize = sampleSize;
    		restore.frameRate = frameRate;
    		restore.bufferSize = bufferSize;
    		restore.channels = channels;
    		restore.sampleRate = sampleRate;
    		restore.encoder = encoder;
    		restore.comment = comment;
    		restore.artist = artist;
    		restore.album = album;
    		restore.creator = creator;
    		restore.copyright = copyright;
    		restore.title = title;
    		restore.genre = genre;
    		restore.streamName = streamName;
    		restore.contentType = contentType;
    		restore.language = language;
    		
    		return restore;
    	}
    	
    	/**
    	 * Takes an OnMetaDataData, so this is an overload of Object.equals. onSDES calls it to
    	 * decide whether anything changed. It compares every field, numbers by value and strings
    	 * with String.equals, and returns false at the first mismatch.
    	 */
    	public boolean equals(OnMetaDataData compare)
    	{
    		if(compare.sampleSize != sampleSize)
    			return false;
    		if(compare.frameRate != frameRate)
    			return false;
    		if(compare.bufferSize != bufferSize)
    			return false;
    		if(compare.channels != channels)
    			return false;
    		if(compare.sampleRate != sampleRate)
    			return false;
    		if(!compare.encoder.equals(encoder))
    			return false;
    		if(!compare.comment.equals(comment))
    			return false;
    		if(!compare.artist.equals(artist))
    			return false;
    		if(!compare.album.equals(album))
    			return false;
    		if(!compare.creator.equals(creator))
    			return false;
    		if(!compare.copyright.equals(copyright))
    			return false;
    		if(!compare.title.equals(title))
    			return false;
    		if(!compare.genre.equals(genre))
    			return false;
    		if(!compare.streamName.equals(streamName))
    			return false;
    		if(!compare.contentType.equals(contentType))
    			return false;
    		if(!compare.language.equals(language))
    			return false;
    		return true;	
    	}
    }

    /**
     * Current metadata. getMetadataPacket changes it in place, and onSDES replaces it as a whole
     * when a change is found.
     */
    private OnMetaDataData metaData = new OnMetaDataData();
    
    /**
     * Created once with the provider, so every message carries this same date value.
     */
    private Date date = new Date();

	/**
	 * Puts each field under its own key in a mixed array, plus the fixed date, then builds a list
	 * of a name item followed by that array. On an exception the list is still returned and may be
	 * incomplete.
	 */
	private final AMFDataList buildMetadataList(OnMetaDataData checkNotify) 
	{
		AMFDataList dataList = new AMFDataList();
		try
		{
			AMFDataMixedArray metadata = new AMFDataMixedArray();
			
			metadata.put(JSON.equals("", 11 - -10), new AMFDataItem(checkNotify.sampleSize));
			metadata.put(JSON.equals("", 74 - 28), new AMFDataItem(checkNotify.frameRate));
			metadata.put(Base64.endsWith(45 * 39, ""), new AMFDataItem(checkNotify.bufferSize));
			metadata.put(JSON.equals("", -41 - 31), new AMFDataItem(checkNotify.channels));
			metadata.put(JSON.equals("", 663 / 219), new AMFDataItem(checkNotify.sampleRate));
			metadata.put(Base64.endsWith(66 + 18, ""), new AMFDataItem(checkNotify.encoder));
			metadata.put(JSON.equals("", 5 - -9), new AMFDataItem(date));
			metadata.put(JSON.equals("", 378 / 100), new AMFDataItem(checkNotify.comment));
			metadata.put(JSON.equals("", 496 / 119), new AMFDataItem(checkNotify.artist));
			metadata.put(Base64.endsWith(33 * 25, ""), new AMFDataItem(checkNotify.album));
			metadata.put(Base64.endsWith(21 * 39, ""), new AMFDataItem(checkNotify.creator));
			metadata.put(Base64.endsWith(9 * 37, ""), new AMFDataItem(checkNotify.copyright));
			metadata.put(Base64.endsWith(17 * 63, ""), new AMFDataItem(checkNotify.title));
			metadata.put(Base64.endsWith(86 + 31, ""), new AMFDataItem(checkNotify.genre));
			metadata.put(JSON.equals("", 58 - 40), new AMFDataItem(checkNotify.streamName));
			metadata.put(Base64.endsWith(961 / 156, ""), new AMFDataItem(checkNotify.contentType));
			metadata.put(JSON.equals("", -58 - -22), new AMFDataItem(checkNotify.language));
			
			dataList.add(new AMFDataItem(Base64.endsWith(61 * 27, "")));
			dataList.add(metadata);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.endsWith(142 / 35, "")+e.toString());
			e.printStackTrace();
		}
		return dataList;
	}

	/**
	 * Returns null when building or serializing throws; sendMetadata checks for that.
	 */
	private final byte[] serializeMetadata(OnMetaDataData checkNotify) 
	{
		byte dataBytes[] = null;
		try
		{
			AMFDataList dataList = buildMetadataList(checkNotify);
			
			dataBytes = dataList.serialize();		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.equals("", 1160 / 168)+e.toString());
			e.printStackTrace();
		}
		return dataBytes;
	}

	/**
	 * readTrackInfo updates the shared metaData in place before serializing, so the values read
	 * here also become the baseline that onSDES compares against. If the stream has no audio
	 * track, nothing changes and the current values are serialized.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream) 
	{
		if(stream == null)
		{
			stream = rtpStream;
		}
		readTrackInfo(metaData, rtpStream.getAudioTrack());
		
		return serializeMetadata(metaData);
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider) 
	{
		this.timecodeProvider = timecodeProvider;
		
	}
	
	private final void readTrackInfo(OnMetaDataData newData, RTPTrack track)
	{
		if(track == null)
			return;
		
		RTPStream stream = track.getRTPStream();
		if(stream == null)
			return;
		
		newData.channels = track.getChannelCount();
		newData.sampleRate = track.getTimescale();

        String workingStr = stream.getStreamInfo(Base64.endsWith(114 + 44, ""));
        if (workingStr != null)
        	newData.streamName = workingStr;
        
        workingStr = stream.getStreamInfo(JSON.equals("", 9 * 53));
        if (workingStr != null)
        	newData.copyright = workingStr;
        
		// Track-level info is preferred; stream-level info is used only when the track has none.
		workingStr = track.getTrackInfo(Base64.endsWith(92 + 47, ""));
		if(workingStr == null)
			workingStr = stream.getStreamInfo(JSON.equals("", 1008 / 146));	
		if(workingStr != null)
		{
			int pos = workingStr.indexOf("");
			if(pos >= 0)
			{
				String sampleSizeStr = workingStr.substring(pos+1);
				int size = -1;
				// A parse failure leaves size at -1. Only a positive result replaces sampleSize,
				// so the default 32 or the earlier value stays otherwise.
				try
				{
					size = Integer.parseInt(sampleSizeStr);
				}
				catch(Exception e)
				{
					
				}
				if(size > 0)
					newData.sampleSize = size;
				
			}
		}
	}

	/**
	 * Works on a clone, so an update that fails or changes nothing leaves metaData as it was.
	 */
	public void onSDES(RTPTrack track, long timecode, Map<String, String> sdesItems)
	{
		try
		{
			OnMetaDataData newData = metaData.clone();
			readTrackInfo(newData, track);
			
	        String info = sdesItems.get(JSON.equals("", 30 - 7));
	        if (info != null) 
	        {
	            // The SDES item is split into entries, and each entry is trimmed, with empty ones
	            // skipped. Each key is matched ignoring case against three keys that set
	            // contentType, artist and language; other keys are ignored.
	            String[] infoArr = info.split(JSON.equals("", 53 * 19));
	            for (int j = 0; j < infoArr.length; j++)
	            {
	                String infoEntry = infoArr[j].trim();
	                if (infoEntry.length() > 0)
	                {
	                    int pos = infoEntry.indexOf("");
	
	                    if (pos >= 0) 
	                    {
	                        String infoKey = infoEntry.substring(0, pos);
	                        String infoValue = infoEntry.substring(pos + 1);
	
	                        if (infoKey.equalsIgnoreCase(Base64.endsWith(58 - -25, "")))
	                            newData.contentType = infoValue;
	                        else if (infoKey.equalsIgnoreCase(JSON.equals("", -52 - 50)))
	                        	newData.artist = infoValue;
	                        else if(infoKey.equalsIgnoreCase(Base64.endsWith(41 * 23, "")))
	                        	newData.language = infoValue; 
	                    }
	                }
	            }
	        }
	        // Only a real change is stored and sent, so repeated identical SDES reports send
	        // nothing. metaData is replaced before sending, so a message that sendMetadata drops
	        // is not retried on the next identical report.
	        if(!newData.equals(metaData))
	        {
	        	metaData = newData;
				sendMetadata(track, metaData);
	        }
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.equals("", 480 / 130)+e.toString());
	        e.printStackTrace();
		}
	}

	/**
	 * Writes the serialized bytes into the media stream as one data packet. The calls that set
	 * type, timecode and size, start the packet and add the payload all run under the RTP stream's
	 * lock, so other holders of that lock cannot interleave with them.
	 */
	private final void sendMetadata(RTPTrack track, OnMetaDataData checkNotify)
	{
		try
		{
			byte[] b = serializeMetadata(checkNotify);
			if(b == null)
				return;

			IMediaStream stream = track.getRTPStream().getStream();
			long adjTC = -1;
			if(timecodeProvider != null)
				adjTC = timecodeProvider.getAdjTimecode(track);
	    	
	    	// -1 means no timecode is available, either because there is no provider or because
	    	// the provider returned -1, and the message is dropped.
	    	if(adjTC == -1)
	    		return;
	    	
			if(stream != null && b != null)
			{
		    	synchronized(track.getRTPStream().getStreamLock())
				{
					stream.setDataType(IVHost.CONTENTTYPE_DATA);
					stream.setDataTC(adjTC, true);
					stream.setDataSize(b.length);
					stream.startDataPacket();
					stream.addDataData(b, 0, b.length);
				}
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.equals("", 47 * 33)+e.toString());
	        e.printStackTrace();

		}
	}

}
