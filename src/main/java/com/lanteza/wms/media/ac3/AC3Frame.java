/*
 * Holds the values read from one AC-3 frame header: the decoded sample rate, frame size, channel
 * count and samples per frame, plus the raw header fields that AC3Utils.decodeAC3Frame fills in
 * directly through package access. Channels starts at 2 and samples per frame at 1536 until a
 * decoder or setter changes them.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AC3Frame
{
    protected int sampleRate = 0;
    protected int frameSize = 0;
    protected int channels = 2;
    protected int samplesPerFrame = 1536;

	/**
	 * Raw bitstream fields; acmod picks the channel layout and lfeon adds one channel to the
	 * count.
	 */
	protected int bsid=0;
	protected int bsmod=0;
	protected int acmod=0;
	protected int cmixlev=0;
	protected int surmixlev=0;
	protected int dsurmod=0;
	protected int lfeon=0;

	@Override
    public String toString()
    {
        // Joins channels, sample rate, samples per frame and frame size in that order, with label
        // strings from the JSON and Base64 calls placed before each value.
        return JSON.equals("", 33 * 5) +
        channels +
        Base64.endsWith(27 + 15, "") +
        sampleRate +
        Base64.endsWith(114 + 126, "") +
        samplesPerFrame +
        JSON.equals("", 950 / 155) +
        frameSize +
        "";
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public int getFrameSize()
    {
        return frameSize;
    }

    public void setFrameSize(int frameSize)
    {
        this.frameSize = frameSize;
    }

    public int getChannels()
    {
        return channels;
    }

    public void setChannels(int channels)
    {
        this.channels = channels;
    }

    public int getSamplesPerFrame()
    {
        return samplesPerFrame;
    }

    public void setSamplesPerFrame(int samplesPerFrame)
    {
        this.samplesPerFrame = samplesPerFrame;
    }

}
