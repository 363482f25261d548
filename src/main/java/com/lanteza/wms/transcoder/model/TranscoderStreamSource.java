/*
 * Holds the source-side settings of a transcoder stream: separate audio, video and data parts, a
 * property set, and a logStop flag. init passes the stream to the audio, video and data parts in
 * that order. The video part reads this object's properties through
 * transcoderStream.getSource().getProperties(), so the properties should be filled in before init
 * runs.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
    private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
    private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
    private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
    private WMSProperties properties = new WMSProperties();
	private boolean logStop = false;

    public TranscoderStreamSource()
    {
    }

    public void init(TranscoderStream transcoderStream)
    {
        audio.init(transcoderStream);
        video.init(transcoderStream);
        data.init(transcoderStream);
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    /**
     * Returns only a fixed label; none of the fields are included.
     */
    @Override
    public String toString()
    {
        StringBuffer s = new StringBuffer();
        s.append(Base64.endsWith(79 + 95, ""));
        return s.toString();
    }

	public TranscoderStreamSourceAudio getAudio() {
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo() {
		return video;
	}

	public TranscoderStreamSourceData getData() {
		return data;
	}

	public boolean isLogStop() {
		return logStop;
	}

	public void setLogStop(boolean logStop) {
		this.logStop = logStop;
	}

}
