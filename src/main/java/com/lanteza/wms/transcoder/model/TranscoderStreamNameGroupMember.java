/*
 * Collects the playlist metadata for one named rendition of a stream name group and reports which
 * parts are still missing. checkRediness finds the stream destination and the session destination
 * for the member's name. It fills the MediaListRendition with the rendition name, bitrates, codec
 * strings and frame size, taken from the source when the track is passthrough and from the
 * destination or its encoder otherwise. Any gaps are recorded in a caller-supplied
 * TranscoderStreamNameGroupRediness. Once one call finds nothing missing, isAllReady latches and
 * later calls return at once. getAudioCodec and geVideoCodec resolve a track's effective codec in
 * the same way.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.vhost.IVHost;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Monitor for name, isAllReady and the rendition reference; setLock swaps it, and a thread
	 * already inside a synchronized block keeps holding the old object.
	 */
	protected Object lock = new Object();
	protected String name = "";
	/**
	 * Filled field by field in checkRediness; a value is only set when it is known, so values
	 * written by earlier calls stay in place.
	 */
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * When isVideo or isAudio is false, the matching codec getter returns -1 and checkRediness
	 * skips that track, so it can never be reported as missing.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Set true once by checkRediness and never cleared in this class.
	 */
	protected boolean isAllReady = false;

	public Object getLock() {
		return lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}

	/**
	 * Returns -1 if audio is off, if either destination lookup returns null, or if the destination
	 * has no audio config; otherwise it returns the destination codec. TRANSCODING_PASSTHROUGH is
	 * swapped for the session's source audio codec, so a passthrough destination fed AAC reports
	 * the AAC codec id.
	 */
	public int getAudioCodec(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;
		
		if (!isAudio)
			return audioCodec;
		
		// Copied once so the destination lookup and the session lookup both use the same name
		// value.
		String name = this.name;

		TranscoderStreamDestination dst = transcoderStream.getDestination(name);
		TranscoderSession streamSession = transcoder.getTranscodingSession();
		TranscoderSessionDestination streamSessionDst = streamSession.getSessionDestination(name);
		if (dst != null && streamSessionDst != null)
		{
			TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
			if (dstAudio != null)
			{
				audioCodec = dstAudio.getCodec();
				if (audioCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
				{
					audioCodec = streamSession.getSourceAudioCodec();
				} 
			} 
		} 
		
		return audioCodec;
	}

	/**
	 * Video counterpart of getAudioCodec: -1 when video is off or config is absent, and
	 * passthrough resolves to the session's source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;
		
		if (!isVideo)
			return videoCodec;
		
		String name = this.name;
		
		TranscoderStreamDestination dst = transcoderStream.getDestination(name);
		TranscoderSession streamSession = transcoder.getTranscodingSession();
		TranscoderSessionDestination streamSessionDst = streamSession.getSessionDestination(name);
		if (dst != null && streamSessionDst != null)
		{
			TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
			if (dstVideo != null)
			{
				videoCodec = dstVideo.getCodec();
				if (videoCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
				{
					videoCodec = streamSession.getSourceVideoCodec();
				} 
			} 
		} 
		
		return videoCodec;
	}	
	
	/**
	 * Called repeatedly, from the group's init pass and from the delayed-start poll, until every
	 * item is found. Each call only turns flags on in the shared rediness object.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder transcoder,TranscoderStream transcoderStream)
	{
		synchronized (lock)
        {
            if (isAllReady)
            	return;
        }
		
        TranscoderStreamDestination dst = transcoderStream.getDestination(name);
        TranscoderSession streamSession = transcoder.getTranscodingSession();
        TranscoderSessionDestination streamSessionDst = streamSession.getSessionDestination(name);
        // Without both destinations the method returns before touching the rediness flags, so this
        // member adds no missing items on that call.
        if (dst == null || streamSessionDst == null)
        	return;
             
        // The rendition name is the session destination's stream extension followed by its stream
        // name.
        StringBuffer fullNameBuilder = new StringBuffer();
        fullNameBuilder.append(streamSessionDst.getDstStreamExt());
        fullNameBuilder.append("");
        fullNameBuilder.append(streamSessionDst.getDstStreamName());
        
        String fullName = fullNameBuilder.toString();            
        mediaListRendition.setName(fullName);
        
        // Per-call flags; only a call where all five stay false latches isAllReady.
        boolean missingAudioBitrate = false;
        boolean missingAudioCodecId = false;
        boolean missingVideoBitrate = false;
        boolean missingVideoCodecId = false;
        boolean missingSize = false;
        
        // A disabled destination, or one with no audio config, leaves audio fields unset and flags
        // nothing as missing.
        if (dst.isEnable() && isAudio)
        {
            TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
            if (dstAudio != null)
            {
            	int dstAudioCodec = dstAudio.getCodec();
            
            	// Passthrough takes bitrate and codec from the incoming source; an unknown source
            	// codec counts as a missing codec id.
            	if (dstAudioCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
            	{
	                if (streamSession.isSourceAudioBitrateAvailable())
	                	mediaListRendition.setBitrateAudio((int)streamSession.getSourceAudioBitrate());
	                else
	                	missingAudioBitrate = true;
	                
	                int sourceAudioCodec = streamSession.getSourceAudioCodec();
	            	if (sourceAudioCodec != IVHost.CODEC_AUDIO_UNKNOWN)
	            	{
	            		// For AAC and MP3 the codec string comes from the session's parsed audio
	            		// codec info, which stays missing until that info exists; any other known
	            		// codec gets a string built from the codec id alone.
	            		if (sourceAudioCodec == IVHost.CODEC_AUDIO_AAC)
	            		{
	            			MediaCodecInfoAudio mediaCodecInfoAudio = streamSession.getSessionAudio().getCodecInfo();
	            			if (mediaCodecInfoAudio != null)
	            				mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
	            			else
	            				missingAudioCodecId = true;
	            		}
	            		else if (sourceAudioCodec == IVHost.CODEC_AUDIO_MP3)
	            		{
	            			MediaCodecInfoAudio mediaCodecInfoAudio = streamSession.getSessionAudio().getCodecInfo();
	            			if (mediaCodecInfoAudio != null)
	            				mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
	            			else
	            				missingAudioCodecId = true;
	            		}
	            		else
	            		{
	            			MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
	            			mediaCodecInfoAudio.setCodecId(sourceAudioCodec);
	            			mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
	            		}
	            	}
	            	else
	            		missingAudioCodecId = true;
            	}
	            else if (dstAudioCodec == IVHost.CODEC_AUDIO_AAC || dstAudioCodec == IVHost.CODEC_AUDIO_VORBIS)
	            {
	            	int dstAudioBitrate = dstAudio.getBitrate();
            		if (dstAudioBitrate > 0)
            			mediaListRendition.setBitrateAudio(dstAudioBitrate);
            		else
            			missingAudioBitrate = true;
            		
            		MediaCodecInfoAudio mediaCodecInfoAudio = null;
	                TranscoderSessionAudioEncode audioEncoder = streamSession.getSessionAudio().getEncode(name);
	                if (audioEncoder != null)
	                	mediaCodecInfoAudio = audioEncoder.getCodecInfo();
	                
	                if (mediaCodecInfoAudio != null)
	                	mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
	                else
	                	missingAudioCodecId = true;
	            }
	            else
	            {
	            	// Other output codecs need only a positive configured bitrate; the codec
	            	// string is built from the codec id with no encoder involved.
	            	int dstAudioBitrate = dstAudio.getBitrate();
            		if (dstAudioBitrate > 0)
            			mediaListRendition.setBitrateAudio(dstAudioBitrate);
            		else
            			missingAudioBitrate = true;
            		
            		MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
            		mediaCodecInfoAudio.setCodecId(dstAudioCodec);
            		mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());	            		
	            }
            }
            else
            {
            	// do nothing for audio
            }
        }            
        
        if (dst.isEnable() && isVideo)
        {
        	TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
            // Unlike audio, a destination without video config marks bitrate, codec id and size
            // all missing.
            if (dstVideo == null)
            {
	        	missingVideoBitrate = true;
	            missingVideoCodecId = true;
	            missingSize = true;
            }
            else
            {
            	int dstVideoCodec = dstVideo.getCodec();
                if (dstVideoCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
                {
    	            if (streamSession.isSourceVideoBitrateAvailable())
    	            	mediaListRendition.setBitrateVideo((int)streamSession.getSourceVideoBitrate());
    	            else
    	            	missingVideoBitrate = true;
    	            
    	            int sourceVideoCodec = streamSession.getSourceVideoCodec();
	            	if (sourceVideoCodec != IVHost.CODEC_VIDEO_UNKNOWN)
	            	{
		                // Passthrough H.264 takes codec string and display size from the session's
		                // video codec info. Any other known source codec sets only a codec string,
		                // so the size is neither set nor reported missing.
		                if (sourceVideoCodec == IVHost.CODEC_VIDEO_H264)
		                {
		        			MediaCodecInfoVideo mediaCodecInfoVideo = streamSession.getSessionVideo().getCodecInfo();
		                	if (mediaCodecInfoVideo != null)
		                	{
		                		mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
		                		mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(),mediaCodecInfoVideo.getDisplayHeight());
		                	}
		                	else
		                	{
		                		missingVideoCodecId = true;
		                		missingSize = true;
		                	}
		                }
		                else
		                {
		        			MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
		                	mediaCodecInfoVideo.setCodecId(sourceVideoCodec);
	                		mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
	                	}
	            	}
	            	else
	            	{
	            		missingVideoCodecId = true;
	            		missingSize = true;
	            	}
                }
                else if (dstVideoCodec == IVHost.CODEC_VIDEO_H264 || dstVideoCodec == IVHost.CODEC_VIDEO_VP8)
                {
                	int dstVideoBitrate  = dstVideo.getBitrate();
                	if (dstVideoBitrate > 0)
                		mediaListRendition.setBitrateVideo(dstVideoBitrate);
                	else
                		missingVideoBitrate = true;

                	MediaCodecInfoVideo mediaCodecInfoVideo = null;
                    TranscoderSessionVideoEncode streamSessionVideoEncoder = streamSession.getSessionVideo().getEncode(name);
                    if (streamSessionVideoEncoder != null)
                    	mediaCodecInfoVideo = streamSessionVideoEncoder.getCodecInfo();
                    if (mediaCodecInfoVideo != null)
                    {
                    	mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
                    	mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(),mediaCodecInfoVideo.getDisplayHeight());
                    }
                	else
                	{
                		missingVideoCodecId = true;
                		missingSize = true;
                	}
                }
                else
                {
                	// Other output codecs set bitrate and a codec string built from the id; the
                	// size is not checked.
                	int dstVideoBitrate = dstVideo.getBitrate();
                	if (dstVideoBitrate > 0)
                		mediaListRendition.setBitrateVideo(dstVideoBitrate);
                	else
                		missingVideoBitrate = true;
                	
                	MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
                	mediaCodecInfoVideo.setCodecId(dstVideoCodec);
                	mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
                }
            }            
        } 
        
        // Flags are only ever set to true here, so one rediness object passed to several members
        // ends up holding every gap across them.
        if (missingAudioBitrate || missingVideoBitrate)
        	rediness.bitrateMissing = true;

        if (missingAudioCodecId)
        	rediness.audioCodecIdMissing = true;
        
        if (missingVideoCodecId)
        	rediness.videoCodecIdMissing = true;
        
        if (missingSize)
        	rediness.sizeMissing = true;

        // Latches readiness only when this call found every item, for example audio bitrate, codec
        // id, video bitrate, codec id and size all set.
        synchronized (lock)
        {
            if (!(missingAudioBitrate || missingAudioCodecId || missingVideoBitrate || missingVideoCodecId || missingSize))
            {
            	isAllReady = true;
            } 
        }
	}
	
	/**
	 * Falls back to a fixed prefix plus the raw name when getName returns null. It then replaces
	 * every literal occurrence of a fixed substring with replaceWith.
	 */
	public String getName(String replaceWith)
	{
		String fullName = getName();
		if (fullName == null)
			fullName = JSON.equals("", 71 + 111) + this.name;
        fullName = fullName.replace(JSON.equals("", 58 + 78),replaceWith);
		return fullName;
	}

	/**
	 * Reads the name under the lock so it is consistent with setName.
	 */
	public String getName()
	{
		String name;
		synchronized(lock)
		{
			name = this.name;
		}
		return name;
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public MediaListRendition getMediaListRendition()
	{
		MediaListRendition rendition;
		synchronized(lock)
		{
			rendition = mediaListRendition;
		}
		return rendition;
	}
}
