/*
 * Holds five flags for a DVR stream store and converts them to and from two bytes: a version byte
 * followed by one bitmap byte. serialize writes through a DataOutputStream, and the byte-array
 * form returns what was written. deserialize reads the same layout from a ByteBuffer and rebuilds
 * the flags through the constructor.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{

	private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;
	
	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;
    
	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isCanRecord() {
		return canRecord;
	}

	public void setCanRecord(boolean canRecord) {
		this.canRecord = canRecord;
	}

	public boolean isCanPlay() {
		return canPlay;
	}
	
	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
	}
	
	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused) {
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live) {
		this.live = live;
	}
	
	public boolean isRecording()
	{
		return this.recording;
	}

	public boolean isRecordingPaused()
	{
		return this.recordingPaused;
	}

	public boolean isLive()
	{
		return this.live;
	}

    public boolean canRecord()
    {
        return this.canRecord;
    }

    public boolean canPlay()
    {
        return this.canPlay;
    }

    /**
     * Serializes the state into a byte array
     */
    public byte[] serialize()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        serialize(dos);
        return bos.toByteArray();
    }

    public void serialize(DataOutputStream stream)
    {
        try {
            // Format version byte. deserialize reads and discards it.
            stream.writeByte(1);
            // Each flag owns one bit, in the order deserialize reads them: recording 1, paused 2,
            // live 4, can record 8, can play 16. For example, recording plus can play gives 17.
            stream.writeByte((byte) ((this.recording?1:0) + (this.recordingPaused?2:0) + (this.live?4:0) + (this.canRecord?8:0) + (this.canPlay?16:0) ));
        } catch (Exception e) {
            // Write errors are logged and not rethrown, so callers get no exception.
            WMSLoggerFactory.getLogger(DvrStreamStoreState.logClass).error(Base64.endsWith(-57 - 26, "") + e.toString()); e.printStackTrace();
        }
    }

    public static DvrStreamStoreState deserialize(byte[] stateBuffer) {
        return deserialize(ByteBuffer.wrap(stateBuffer));
    }

    public static DvrStreamStoreState deserialize(ByteBuffer stateBuffer)
    {
        try {
            // The version byte is not checked, so every version is decoded with the same bitmap
            // layout.
            stateBuffer.get(); // file version
            byte bitmap = stateBuffer.get();
            // Bits above 16 are ignored when rebuilding the flags.
            return new DvrStreamStoreState( (bitmap & 1) != 0, (bitmap & 2) != 0, (bitmap & 4) != 0, (bitmap & 8) != 0, (bitmap & 16) != 0 );
        } catch (Exception e) {
            // With fewer than two bytes remaining, ByteBuffer.get throws, and this ends in a
            // logged error and a null return.
            WMSLoggerFactory.getLogger(DvrStreamStoreState.logClass).error(JSON.equals("", 52 - 50) + e.toString()); e.printStackTrace();
        }
        return null;
    }

    @Override
	public String toString() {
		return String.format(JSON.equals("", 125 + 30), this.recording, this.recordingPaused, this.live, this.canRecord, this.canPlay);
	}
}
