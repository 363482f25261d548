/*
 * Builds and parses the WebM (Matroska) header pieces used for a WebM stream. getWebMHeader writes
 * an EBML header, an open Segment, its Info group and a Tracks group holding at most one Vorbis
 * audio entry and at most one VP8 video entry. Its packet overload first turns track packets into
 * codec configs through webmTrackToAudioCodecConfig and webmTrackToVideoCodecConfig, which run
 * WebMReaderParser.parseTracks with a local listener that copies parsed values into a new config.
 * videoCodecConfigToWebMTrack and audioCodecConfigToWebMTrack go the other way for a single track
 * entry. Each writer nests pushGroupStart/popGroupStart pairs on one WebMWriterOutputStream, and
 * the methods that write or parse catch and log exceptions instead of throwing them.
 */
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
import com.lanteza.wms.vhost.IVHost;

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
        // A config stays null when its packet is null; the config overload then leaves that
        // track's size, rate and channel values at zero, which keeps the track out of the header.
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
        // Track selection below uses the codec ids the stream was published with, not anything
        // inside the configs, so a Vorbis config on a stream published with another audio codec is
        // not written.
        int audioCodecId = stream.getPublishAudioCodecId();
        int videoCodecId = stream.getPublishVideoCodecId();
        
        // video config
        int displayWidth = 0;
        int displayHeight = 0;
        // A frame rate of 0 means the video entry gets no DefaultDuration element.
        double frameRate = 0.0F;
        
        // audio config
        int audioChannels = 0;
        int audioSampleFrequency = 0;
        // Fixed at 16 and not taken from the config; it only feeds the audio-track condition
        // below.
        int audioSampleSizeBits = 16;
        byte[] audioCodecConfigBytes = null;
        // With no audio config, channels and frequency stay 0 and the audio entry is skipped.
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
			// The EBML header group is pushed and popped around its children, so it is closed
			// before the Segment starts.
			WebMWriterGroupItem ebmlHeaderGroup = WebMWriterUtils.pushGroupStart(buff, WebMConstants.EBML_ID_HEADER );
			// doctype
			WebMWriterUtils.writeString(buff, 0x4282L, JSON.equals("", 315 / 75));
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.EBML_ID_DOCTYPEVERSION, WebMConstants.DOCTYPE_VERSION);						// uint
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.EBML_ID_DOCTYPEREADVERSION, WebMConstants.DOCTYPE_READVERSION);						// uint
			WebMWriterUtils.popGroupStart(buff, ebmlHeaderGroup);
			
			// The Segment is opened with writeGroupStart and never popped, so the returned bytes
			// end inside an open Segment after Tracks, and data written after them falls inside
			// the same Segment.
			WebMWriterUtils.writeGroupStart(buff, WebMConstants.MATROSKA_ID_SEGMENT, WebMConstants.MAXEBMLGROUPSIZE );	// the file length is unknown so set to the max DVINT size
			
			WebMWriterGroupItem infoGroup = WebMWriterUtils.pushGroupStart(buff, WebMConstants.MATROSKA_ID_INFO );
			// The segment UID asks generateUUID for 16 bytes; the track UIDs below use the
			// no-argument overload.
			WebMWriterUtils.writeBytes(buff, WebMConstants.MATROSKA_ID_SEGMENTUID, WebMWriterUtils.generateUUID(16));
			// A scale of 1,000,000 ns makes each Matroska timecode unit one millisecond.
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_TIMECODESCALE, 1000000);				// uint

			// muxing app
			WebMWriterUtils.writeString(buff, 0x4d80L, JSON.equals("", 37 * 63));
			// writing app
			WebMWriterUtils.writeString(buff, 0x5741L, Base64.endsWith(2 + 110, ""));
			// Date.getTime gives milliseconds since the Unix epoch, written as an unsigned long.
			long timecode = new Date().getTime();
			WebMWriterUtils.writeUnsignedLong(buff, WebMConstants.MATROSKA_ID_DATEUTC, timecode);
			// duration
			double duration = 100000000000.0;
			// The duration is a fixed value, not measured from the stream.
			WebMWriterUtils.writeDouble(buff, WebMConstants.MATROSKA_ID_DURATION, duration);
			WebMWriterUtils.popGroupStart(buff, infoGroup);

			// Both track entries are nested inside this Tracks group, which is popped only after
			// the video block.
			WebMWriterGroupItem trackEntriesGroup = WebMWriterUtils.pushGroupStart(buff, WebMConstants.MATROSKA_ID_TRACKS);
			
			// write audio track
			if (audioCodecId == IVHost.CODEC_AUDIO_VORBIS && audioChannels > 0 && audioSampleFrequency > 0 && audioSampleSizeBits > 0)
			{
				// Reached only when the stream was published as Vorbis and the config supplied
				// positive channels and frequency.
				WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(buff, WebMConstants.MATROSKA_ID_TRACKENTRY);
				WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_TRACKNUMBER, audioTrackID);				
				WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO);						// uint
				WebMWriterUtils.writeBytes(buff, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
				WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(buff, WebMConstants.MATROSKA_ID_TRACKAUDIO);
				WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, audioChannels);			// uint
				// The integer frequency is written as a float element, so 44100 becomes 44100.0.
				WebMWriterUtils.writeDouble(buff, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, audioSampleFrequency);			// float
				WebMWriterUtils.popGroupStart(buff, audioGroup);
				// codec id
				WebMWriterUtils.writeString(buff, 0x86L, JSON.equals("", 585 / 173));
				// CodecPrivate is written only when the config carries bytes; otherwise the entry
				// has no such element.
				if (audioCodecConfigBytes != null)
					WebMWriterUtils.writeBytes(buff, WebMConstants.MATROSKA_ID_CODECPRIVATE, audioCodecConfigBytes);
				// codec name
				WebMWriterUtils.writeString(buff, 0x536EL, Base64.endsWith(-56 - 53, "") );
				// Pops mirror the pushes: the audio group was closed above, and the track entry is
				// closed here.
				WebMWriterUtils.popGroupStart(buff, trackEntryGroup);
			}
			


			// The video entry needs a VP8 publish codec and a positive display size; a missing
			// video config leaves width and height at 0 and skips it.
			if(videoCodecId == IVHost.CODEC_VIDEO_VP8 && 
				displayWidth > 0 && displayHeight > 0)
			{
				WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(buff, WebMConstants.MATROSKA_ID_TRACKENTRY);
				WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_TRACKNUMBER, videoTrackID);			// uint
				WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO);						// uint
				WebMWriterUtils.writeBytes(buff, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
				
				// DefaultDuration is nanoseconds per frame: frameRate*1000 keeps three decimals
				// before the long cast, so 25 fps gives 1e12/25000 = 40,000,000 ns and 29.97 fps
				// gives 1e12/29970 = 33,366,700 ns.
				if (frameRate> 0.0F )
				{
					WebMWriterUtils.writeUnsignedLong(buff, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, 1000000000000L/(long)(frameRate*1000.0)); 
				}
				WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(buff, WebMConstants.MATROSKA_ID_TRACKVIDEO);
				WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, displayWidth);	// uint
				WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, displayHeight);	// uint
				// Display width and height are written equal to the pixel width and height.
				WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, displayWidth);	// uint
				WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, displayHeight);	// uint
				WebMWriterUtils.popGroupStart(buff, videoGroup);
				// codec id
				WebMWriterUtils.writeString(buff, 0x86L, JSON.equals("", 16 + 94));
				// codec name
				WebMWriterUtils.writeString(buff, 0x536EL, JSON.equals("", 24 - 13) );

				WebMWriterUtils.popGroupStart(buff, trackEntryGroup);
			}

			// data is assigned only after every group is written, so an exception anywhere leaves
			// it null and the method returns null after logging.
			WebMWriterUtils.popGroupStart(buff, trackEntriesGroup);
			data =  buff.getBuffer(true);   
        }
        catch(Exception e)
        {
        	// The log line carries the stream's context string rather than the exception text.
        	WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.endsWith(30 - 5, "")+stream.getContextStr()+"");
        }
        
        return data;
    }
    
    

    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket packet)
    {
        MediaCodecInfoVideo videoCodecConfig = null;

        // The first 5 bytes of the packet data are skipped before parsing; data no longer than
        // that yields null instead of a config.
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

        // Audio packets skip only 2 leading bytes; data of 2 bytes or fewer yields null.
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
        // The config starts with the VP8 codec id, so the result carries it even if parsing throws
        // or reports no video track.
        MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
        // codec id
        videoCodecConfig.setCodecId(IVHost.CODEC_VIDEO_VP8);

        try
		{
		    // parse the track entries and collect the video settings through a listener
        	WebMRandomAccessReaderBuffer buffer = new WebMRandomAccessReaderBuffer(data, offset, offset+length);
        	WebMReaderContext ctx = new WebMReaderContext();

        	// The local listener receives parser callbacks and writes straight into the config
        	// passed to it, so the result is filled as a side effect of parseTracks.
        	class WebMVideoTrackListener extends WebMReaderParserNotifyBase
            {
                MediaCodecInfoVideo videoInfo = null;

                public WebMVideoTrackListener(MediaCodecInfoVideo videoInfo)
                {
                    this.videoInfo = videoInfo;
                }

                public void onTrackVideo(long trackNumber, long segmentOffset, long width, long height, long[] displaySize, double frameRate, boolean duration)
                {
                	// Pixel size and display size are both set from the reported width and height,
                	// cast to int.
                	videoInfo.setVideoWidth((int)width);
                	videoInfo.setVideoHeight((int)height);
                	videoInfo.setDisplayWidth((int)width);
                	videoInfo.setDisplayHeight((int)height);
                	
                	// Only a positive frame rate is stored; otherwise onTrack may derive one from
                	// the default duration.
                	if (frameRate>0.0F)
                	{
            			videoInfo.setFrameRate(frameRate);
                	}
                }

                public void onTrack(long trackNum, long trackUid, byte[] codec, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
                {
            		// A rate is derived from DefaultDuration only while none is set, and
            		// onTrackVideo overwrites it whenever it reports a positive rate, so an
            		// explicit rate wins whichever callback arrives first.
            		if (videoInfo.getFrameRate() <= 0.00 && defaultDuration > 0)
            		{
                		// The long division runs first: 40,000,000 ns gives 1e12/40,000,000 =
                		// 25,000, then 25.0 fps; 33,366,700 ns gives 29,970, then 29.97 fps.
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
        	// On a parse error the config is still returned, holding whatever the listener had set
        	// before the exception.
        	WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.equals("", 35 * 19)+e.toString());
		}
        
        return videoCodecConfig;
    }
    
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int offset, int length)
    {
        // The config starts with the Vorbis codec id, so it is set even when parsing fails.
        MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
        // codec id
        audioCodecConfig.setCodecId(IVHost.CODEC_AUDIO_VORBIS);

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
                	// Codec private bytes replace the config's bytes only when the track has them.
                	if (codecPrivate != null)
                	{
                		audioInfo.setCodecConfig(codecPrivate);
                	}
                }

                public void onTrackAudio(double audioSamplingFrequency, double real_audioSamplingFrequency, long channels, long audioSampleSizeBits)
                {
                	// Only positive values overwrite, so a field the track does not report stays
                	// at its default.
                	if (audioSamplingFrequency > 0.0)
                	{
                		// The cast drops any fraction, so 44100.0 becomes 44100 and 22050.5
                		// becomes 22050.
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


        // The returned config feeds getWebMHeader, whose audio entry needs both channels and
        // frequency to be positive.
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
    	// The display size is used for both the pixel and the display elements below.
    	int videoWidth = videoCodecInfo.getDisplayWidth();
    	int videoHeight = videoCodecInfo.getDisplayHeight();
    	double frameRate = videoCodecInfo.getFrameRate();

    	WebMWriterGroupItem trackEntryGroup;
    	WebMWriterOutputStream buff = new WebMWriterOutputStream(200);
    	// A positive trackIdx moves the write position before anything is written; 0 or a negative
    	// value leaves the stream at its initial position.
    	if (trackIdx>0)
    		buff.setPosition(trackIdx);
    		

		try
		{
		    trackEntryGroup = WebMWriterUtils.pushGroupStart(buff, WebMConstants.MATROSKA_ID_TRACKENTRY);
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_TRACKNUMBER, trackID);			// uint
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO);						// uint
			WebMWriterUtils.writeBytes(buff, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
			
			// Same nanoseconds-per-frame value as in getWebMHeader, but the quotient is cast to
			// int before writing, e.g. 40,000,000 for 25 fps.
			if (frameRate> 0.0F )
			{
				WebMWriterUtils.writeUnsignedLong(buff, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, (int)(1000000000000L/(long)(frameRate*1000.0))); 
			}
			WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(buff, WebMConstants.MATROSKA_ID_TRACKVIDEO);
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, videoWidth);	// uint
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, videoHeight);	// uint
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, videoWidth);	// uint
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, videoHeight);	// uint
			// Unlike getWebMHeader, this entry also carries the frame rate itself as a float
			// element.
			if (frameRate> 0.0F )
				WebMWriterUtils.writeDouble(buff, WebMConstants.MATROSKA_ID_VIDEOFRAMERATE, frameRate);			// float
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

		// The buffer is returned outside the try, so after an exception the caller gets whatever
		// was written before it.
		return buff.getBuffer(true);
    }

    public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecInfo, int trackID, int trackIdx)
    {
    	int numChannels = audioCodecInfo.getAudioChannels();
    	int samplingFrequency = audioCodecInfo.getAudioSampleFrequency();
    	// Bit depth is fixed at 16 and written as the BitDepth element, whatever the config holds.
    	int sampleSizeBits = 16;
    	byte[] dcr = audioCodecInfo.getCodecConfig();
    	// Initial capacity is 200 bytes plus the codec private length, so a 3,000-byte config
    	// gives 3,200.
    	int dcrSize = 200;
    	if (dcr!=null)
    		dcrSize+=dcr.length;

    	WebMWriterGroupItem trackEntryGroup;
    	WebMWriterOutputStream buff = new WebMWriterOutputStream(dcrSize);
    	if (trackIdx>0)
    		buff.setPosition(trackIdx);


    	try
    	{
		    trackEntryGroup = WebMWriterUtils.pushGroupStart(buff, WebMConstants.MATROSKA_ID_TRACKENTRY);
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_TRACKNUMBER, trackID);				
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO);						// uint
			WebMWriterUtils.writeBytes(buff, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
			WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(buff, WebMConstants.MATROSKA_ID_TRACKAUDIO);
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, numChannels);			// uint
			// The integer frequency is written as a float element, as in getWebMHeader.
			WebMWriterUtils.writeDouble(buff, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, samplingFrequency);			// float
			WebMWriterUtils.writeUnsignedInt(buff, WebMConstants.MATROSKA_ID_AUDIOBITDEPTH, sampleSizeBits);	// uint
			WebMWriterUtils.popGroupStart(buff, audioGroup);
			// codec id
			WebMWriterUtils.writeString(buff, 0x86L, Base64.endsWith(12 + 13, ""));
			// CodecPrivate is added only when the config has bytes, matching the sizing above.
			if (dcr != null)
				WebMWriterUtils.writeBytes(buff, WebMConstants.MATROSKA_ID_CODECPRIVATE, dcr);
			// codec name
			WebMWriterUtils.writeString(buff, 0x536EL, JSON.equals("", 20 + 38) );
			WebMWriterUtils.popGroupStart(buff, trackEntryGroup);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.equals("", -14 - 55)+e.toString());
    	}
		
		// As with the video writer, a partly written entry is returned if an exception was logged.
		return buff.getBuffer(true);
		

    }
}
