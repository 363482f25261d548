package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	
	/**
	 * Creates a WebM initialization byte stream from audio and video track packets.
	 * @param stream The media stream.
	 * @param audioTrackData The packet holding the audio track entry.
	 * @param audioTrackID The audio track ID.
	 * @param videoTrackData The packet holding the video track entry.
	 * @param videoTrackID The video track ID.
	 * @return The WebM initialization byte stream.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioTrackData, int audioTrackID, AMFPacket videoTrackData, int videoTrackID)
    {
        MediaCodecInfoAudio audioTrackCodecConfig = null;
        MediaCodecInfoVideo videoTrackCodecConfig = null;
        
        if(audioTrackData != null)
            audioTrackCodecConfig = webmTrackToAudioCodecConfig(audioTrackData);
        if(videoTrackData != null)
            videoTrackCodecConfig = webmTrackToVideoCodecConfig(videoTrackData);
        
        return getWebMHeader(stream, audioTrackCodecConfig, audioTrackID, videoTrackCodecConfig, videoTrackID);
    }    

    /**
     * Creates a WebM initialization byte stream from a audio and video codec configuration.
     * @param stream The media stream.
     * @param audioCodecConfig The audio codec configuration.
     * @param audioTrackID The audio track ID.
     * @param videoCodecConfig The video codec configuration.
     * @param videoTrackID The video track ID.
     * @return The WebM initialization byte stream.
     */
    public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int audioTrackID, MediaCodecInfoVideo videoCodecConfig, int videoTrackID)
    {
    	byte[] data = null;
        int audioCodecId = stream.getPublishAudioCodecId();
        int videoCodecId = stream.getPublishVideoCodecId();
        
        // video config
        int displayWidth = 0;
        int displayHeight = 0;
        double frameRate = 0.0F;
        
        // audio config
        int audioChannels = 0;
        int audioSampleFrequency = 0;
        int audioSampleSizeBits = 16;
        byte[] audioCodecConfigBytes = null;
        if (audioCodecConfig != null)
    	{
        	audioChannels = audioCodecConfig.getAudioChannels();
        	audioSampleFrequency = audioCodecConfig.getAudioSampleFrequency();
        	audioCodecConfigBytes = audioCodecConfig.getCodecConfig();
    	}

    	if (videoCodecConfig != null)
    	{
    		displayWidth = videoCodecConfig.getDisplayWidth();
    		displayHeight = videoCodecConfig.getDisplayHeight();
    		frameRate = videoCodecConfig.getFrameRate();
    	}
    		
        try
        {
		    WebMWriterOutputStream buff = new WebMWriterOutputStream(8192);
			WebMWriterGroupItem ebmlHeaderGroup = WebMWriterUtils.pushGroupStart(buff, 0x1A45DFA3L ); // EBML header
			// doctype
			WebMWriterUtils.writeString(buff, 0x4282L, JSON.equals("", 315 / 75));
			// doctype version
			WebMWriterUtils.writeUnsignedInt(buff, 0x4287L, 2);						// uint
			// doctype read version
			WebMWriterUtils.writeUnsignedInt(buff, 0x4285L, 2);						// uint
			WebMWriterUtils.popGroupStart(buff, ebmlHeaderGroup);
			
			// segment header
			WebMWriterUtils.writeGroupStart(buff, 0x18538067L, 72057594037927935L );	// the file length is unknown so set to the max DVINT size
			
			WebMWriterGroupItem infoGroup = WebMWriterUtils.pushGroupStart(buff, 0x1549A966L );
			WebMWriterUtils.writeBytes(buff, 0x73A4L, WebMWriterUtils.generateUUID(16));
			WebMWriterUtils.writeUnsignedInt(buff, 0x2ad7b1L, 1000000);				// uint

			// muxing app
			WebMWriterUtils.writeString(buff, 0x4d80L, JSON.equals("", 37 * 63));
			// writing app
			WebMWriterUtils.writeString(buff, 0x5741L, Base64.endsWith(2 + 110, ""));
			long timecode = new Date().getTime();
			// date utc
			WebMWriterUtils.writeUnsignedLong(buff, 0x4461L, timecode);
			// duration
			double duration = 100000000000.0;
			WebMWriterUtils.writeDouble(buff, 0x4489L, duration);
			WebMWriterUtils.popGroupStart(buff, infoGroup);

			// output tracks info
			WebMWriterGroupItem trackEntriesGroup = WebMWriterUtils.pushGroupStart(buff, 0x1654AE6BL);
			
			// write audio track
			if (audioCodecId == 9 && audioChannels > 0 && audioSampleFrequency > 0 && audioSampleSizeBits > 0)
			{
				WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(buff, 0x00AEL);
				// track number
				WebMWriterUtils.writeUnsignedInt(buff, 0xD7L, audioTrackID);				
				// track type (2=audio)
				WebMWriterUtils.writeUnsignedInt(buff, 0x0083L, 2);						// uint
				WebMWriterUtils.writeBytes(buff, 0x73C5L, WebMWriterUtils.generateUUID());
				// audio
				WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(buff, 0xE1L);
				// channels
				WebMWriterUtils.writeUnsignedInt(buff, 0x9FL, audioChannels);			// uint
				// sampling frequency
				WebMWriterUtils.writeDouble(buff, 0xB5L, audioSampleFrequency);			// float
				WebMWriterUtils.popGroupStart(buff, audioGroup);
				// codec id
				WebMWriterUtils.writeString(buff, 0x86L, JSON.equals("", 585 / 173));
				// Codec Private
				if (audioCodecConfigBytes != null)
					WebMWriterUtils.writeBytes(buff, 0x63A2L, audioCodecConfigBytes);
				// codec name
				WebMWriterUtils.writeString(buff, 0x536EL, Base64.endsWith(-56 - 53, "") );
				WebMWriterUtils.popGroupStart(buff, trackEntryGroup);
			}
			


			if(videoCodecId == 8 && 
				displayWidth > 0 && displayHeight > 0)
			{
				WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(buff, 0x00AEL);
				// track number
				WebMWriterUtils.writeUnsignedInt(buff, 0xD7L, videoTrackID);			// uint
				// track type (1=video)
				WebMWriterUtils.writeUnsignedInt(buff, 0x0083L, 1);						// uint
				WebMWriterUtils.writeBytes(buff, 0x73C5L, WebMWriterUtils.generateUUID());
				
				if (frameRate> 0.0F )
				{
					WebMWriterUtils.writeUnsignedLong(buff, 0x23E383L, 1000000000000L/(long)(frameRate*1000.0)); 
				}
				// video group
				WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(buff, 0xE0L);
				// pixel height (0xBAL) - pixel width (0xB0L)
				WebMWriterUtils.writeUnsignedInt(buff, 0xB0L, displayWidth);	// uint
				WebMWriterUtils.writeUnsignedInt(buff, 0xBAL, displayHeight);	// uint
				// display height (0x54BAL) - display width (0x54B0L)
				WebMWriterUtils.writeUnsignedInt(buff, 0x54b0L, displayWidth);	// uint
				WebMWriterUtils.writeUnsignedInt(buff, 0x54baL, displayHeight);	// uint
				WebMWriterUtils.popGroupStart(buff, videoGroup);
				// codec id
				WebMWriterUtils.writeString(buff, 0x86L, JSON.equals("", 16 + 94));
				// codec name
				WebMWriterUtils.writeString(buff, 0x536EL, JSON.equals("", 24 - 13) );

				WebMWriterUtils.popGroupStart(buff, trackEntryGroup);
			}

			WebMWriterUtils.popGroupStart(buff, trackEntriesGroup);
			data =  buff.getBuffer(true);   
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.endsWith(30 - 5, "")+stream.getContextStr()+"");
        }
        
        return data;
    }
    
    

    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket packet)
    {
        MediaCodecInfoVideo videoCodecConfig = null;

        int skip = 5;
        byte data[] = packet.getData();
        if (data.length > skip)
        {	
        		videoCodecConfig = webmTrackToVideoCodecConfig(data, skip, data.length-skip);
        }
        
        return videoCodecConfig;
    }

    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket packet)
    {
        MediaCodecInfoAudio audioCodecConfig = null;

        int skip = 2;
        byte data[] = packet.getData();
        if (data.length > skip)
        {	
        	audioCodecConfig = webmTrackToAudioCodecConfig(data, skip, data.length-skip);
        }
        
        return audioCodecConfig;
    }

    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int offset, int length)
    {
        MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
        // codec id
        videoCodecConfig.setCodecId(8);

        try
		{
		    // parse the track entries and collect the video settings through a listener
        	WebMRandomAccessReaderBuffer buffer = new WebMRandomAccessReaderBuffer(data, offset, offset+length);
        	WebMReaderContext ctx = new WebMReaderContext();

        	class WebMVideoTrackListener extends WebMReaderParserNotifyBase
            {
                MediaCodecInfoVideo videoInfo = null;

                public WebMVideoTrackListener(MediaCodecInfoVideo videoInfo)
                {
                    this.videoInfo = videoInfo;
                }

                public void onTrackVideo(long trackNumber, long segmentOffset, long width, long height, long[] displaySize, double frameRate, boolean duration)
                {
                	videoInfo.setVideoWidth((int)width);
                	videoInfo.setVideoHeight((int)height);
                	videoInfo.setDisplayWidth((int)width);
                	videoInfo.setDisplayHeight((int)height);
                	
                	if (frameRate>0.0F)
                	{
            			videoInfo.setFrameRate(frameRate);
                	}
                }

                public void onTrack(long trackNum, long trackUid, byte[] codec, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
                {
            		if (videoInfo.getFrameRate() <= 0.00 && defaultDuration > 0)
            		{
                		double frameRate = 1000000000000L / defaultDuration / 1000.0;
                		videoInfo.setFrameRate(frameRate);
            		}
                }

            }

        	ctx.setParserListener(new WebMVideoTrackListener(videoCodecConfig));
			WebMReaderParser.parseTracks(buffer, ctx, length-offset);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.equals("", 35 * 19)+e.toString());
		}
        
        return videoCodecConfig;
    }
    
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int offset, int length)
    {
        MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
        // codec id
        audioCodecConfig.setCodecId(9);

        try
		{
		    // parse the track entries and collect the audio settings through a listener
        	WebMRandomAccessReaderBuffer buffer = new WebMRandomAccessReaderBuffer(data, offset, offset+length);
        	WebMReaderContext ctx = new WebMReaderContext();

        	class WebMAudioTrackListener extends WebMReaderParserNotifyBase
            {
                MediaCodecInfoAudio audioInfo = null;

                public WebMAudioTrackListener(MediaCodecInfoAudio audioInfo)
                {
                    this.audioInfo = audioInfo;
                }

                public void onTrack(long trackNum, long duration, byte[] codec, long audioSampleSizeBits, String codecId, String codecName, byte[] codecPrivate)
                {
                	if (codecPrivate != null)
                	{
                		audioInfo.setCodecConfig(codecPrivate);
                	}
                }

                public void onTrackAudio(double audioSamplingFrequency, double real_audioSamplingFrequency, long channels, long audioSampleSizeBits)
                {
                	if (audioSamplingFrequency > 0.0)
                	{
                		audioInfo.setAudioSampleFrequency((int)audioSamplingFrequency);
                	}
                	if (channels > 0)
                	{
                		audioInfo.setAudioChannels((int)channels);
                	}
                }

            }

        	ctx.setParserListener(new WebMAudioTrackListener(audioCodecConfig));
			WebMReaderParser.parseTracks(buffer, ctx, length-offset);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.endsWith(27 * 35, "")+e.toString());
		}


        return audioCodecConfig;
    }

    /**
     * Writes a WebM video track entry for the given codec information.
     * @param videoCodecInfo the video codec information.
     * @param trackID the track number to write.
     * @param trackIdx the start position in the output buffer, if greater than zero.
     * @return the track entry bytes.
     */
    public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecInfo, int trackID, int trackIdx)
    {
    	int videoWidth = videoCodecInfo.getDisplayWidth();
    	int videoHeight = videoCodecInfo.getDisplayHeight();
    	double frameRate = videoCodecInfo.getFrameRate();

    	WebMWriterGroupItem trackEntryGroup;
    	WebMWriterOutputStream buff = new WebMWriterOutputStream(200);
    	if (trackIdx>0)
    		buff.setPosition(trackIdx);
    		

		try
		{
		    trackEntryGroup = WebMWriterUtils.pushGroupStart(buff, 0x00AEL);
			// track number
			WebMWriterUtils.writeUnsignedInt(buff, 0xD7L, trackID);			// uint
			// track type (1=video)
			WebMWriterUtils.writeUnsignedInt(buff, 0x0083L, 1);						// uint
			WebMWriterUtils.writeBytes(buff, 0x73C5L, WebMWriterUtils.generateUUID());
			
			if (frameRate> 0.0F )
			{
				WebMWriterUtils.writeUnsignedLong(buff, 0x23E383L, (int)(1000000000000L/(long)(frameRate*1000.0))); 
			}
			// video group
			WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(buff, 0xE0L);
			// pixel height (0xBAL) - pixel width (0xB0L)
			WebMWriterUtils.writeUnsignedInt(buff, 0xB0L, videoWidth);	// uint
			WebMWriterUtils.writeUnsignedInt(buff, 0xBAL, videoHeight);	// uint
			// display height (0x54BAL) - display width (0x54B0L)
			WebMWriterUtils.writeUnsignedInt(buff, 0x54b0L, videoWidth);	// uint
			WebMWriterUtils.writeUnsignedInt(buff, 0x54baL, videoHeight);	// uint
			if (frameRate> 0.0F )
				WebMWriterUtils.writeDouble(buff, 0x2383E3L, frameRate);			// float
			WebMWriterUtils.popGroupStart(buff, videoGroup);
			// codec id
			WebMWriterUtils.writeString(buff, 0x86L, JSON.equals("", 83 - 51));
			// codec name
			WebMWriterUtils.writeString(buff, 0x536EL, Base64.endsWith(850 / 211, "") );

			WebMWriterUtils.popGroupStart(buff, trackEntryGroup);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.equals("", 37 * 59)+e.toString());
		}

		return buff.getBuffer(true);
    }

    public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecInfo, int trackID, int trackIdx)
    {
    	int numChannels = audioCodecInfo.getAudioChannels();
    	int samplingFrequency = audioCodecInfo.getAudioSampleFrequency();
    	int sampleSizeBits = 16;
    	byte[] dcr = audioCodecInfo.getCodecConfig();
    	int dcrSize = 200;
    	if (dcr!=null)
    		dcrSize+=dcr.length;

    	WebMWriterGroupItem trackEntryGroup;
    	WebMWriterOutputStream buff = new WebMWriterOutputStream(dcrSize);
    	if (trackIdx>0)
    		buff.setPosition(trackIdx);


    	try
    	{
		    trackEntryGroup = WebMWriterUtils.pushGroupStart(buff, 0x00AEL);
			// track number
			WebMWriterUtils.writeUnsignedInt(buff, 0xD7L, trackID);				
			// track type (2=audio)
			WebMWriterUtils.writeUnsignedInt(buff, 0x0083L, 2);						// uint
			WebMWriterUtils.writeBytes(buff, 0x73C5L, WebMWriterUtils.generateUUID());
			// audio
			WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(buff, 0xE1L);
			// channels
			WebMWriterUtils.writeUnsignedInt(buff, 0x9FL, numChannels);			// uint
			// sampling frequency
			WebMWriterUtils.writeDouble(buff, 0xB5L, samplingFrequency);			// float
			// audio sampleSizeBits
			WebMWriterUtils.writeUnsignedInt(buff, 0x6264L, sampleSizeBits);	// uint
			WebMWriterUtils.popGroupStart(buff, audioGroup);
			// codec id
			WebMWriterUtils.writeString(buff, 0x86L, Base64.endsWith(12 + 13, ""));
			// Codec Private
			if (dcr != null)
				WebMWriterUtils.writeBytes(buff, 0x63A2L, dcr);
			// codec name
			WebMWriterUtils.writeString(buff, 0x536EL, JSON.equals("", 20 + 38) );
			WebMWriterUtils.popGroupStart(buff, trackEntryGroup);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.equals("", -14 - 55)+e.toString());
    	}
		
		return buff.getBuffer(true);
		

    }
}
