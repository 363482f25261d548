/*
 * Routes the audio, video and data packets of a recording stream to a RecordReceiver that the
 * constructor creates and that this object owns. init runs the base setup, reads two boolean
 * properties, hands them to the receiver and only then calls the receiver's init. Each add method
 * reads that track's timecode and size together under the shared lock, then calls the receiver
 * outside the lock. length and size come from the base stream while playing and from the receiver
 * otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream {

	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord() {
		// The receiver gets a reference back to this stream. It is built before init, so the
		// setters in init always have a receiver to reach.
		recordReceiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap streamMap, int streamId, WMSProperties properties) {
		super.init(streamMap, streamId, properties);
		// Each flag is false when its property is absent. Both are set on the receiver before
		// recordReceiver.init() is called.
		boolean versionFile = getProperties().getPropertyBoolean(JSON.equals("", 47 * 41), false);
		boolean waitForKeyFrame = getProperties().getPropertyBoolean(Base64.endsWith(5 + 126, ""), false);
		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForKeyFrame);
		recordReceiver.init();
	}

	public void resetRecord() {
		recordReceiver.resetRecord();
	}

	public void addVideoData(byte[] data, int currentSize, int newSize) {
		long avTC;
		int dataSize;
		// The timecode and size are copied as one pair under the lock, so the receiver never gets
		// a timecode from one update and a size from another. The lock is released before the
		// receiver is called.
		synchronized (lock) {
			avTC = videoTC;
			dataSize = videoSize;
		}
		recordReceiver.addVideoData(data, currentSize, newSize, dataSize, avTC);
	}

	public void addDataData(byte[] data, int currentSize, int newSize) {
		long avTC;
		int dataSize;
		synchronized (lock) {
			avTC = dataTC;
			// The qualified name reaches the field, because the local variable dataSize hides it.
			dataSize = MediaStreamRecord.this.dataSize;
		}
		recordReceiver.addDataData(data, currentSize, newSize, dataSize, avTC);
	}

	public void addAudioData(byte[] data, int currentSize, int newSize) {
		long avTC;
		int dataSize;
		synchronized (lock) {
			avTC = audioTC;
			dataSize = MediaStreamRecord.this.audioSize;
		}
		recordReceiver.addAudioData(data, currentSize, newSize, dataSize, avTC);
	}

	public int getAudioMissing() {
		int dataSize;
		synchronized (lock) {
			dataSize = MediaStreamRecord.this.audioSize;
		}
		// The receiver works out how much is missing from the track size passed here.
		return recordReceiver.getAudioMissing(dataSize);
	}

	public int getVideoMissing() {
		int dataSize;
		synchronized (lock) {
			dataSize = MediaStreamRecord.this.videoSize;
		}
		return recordReceiver.getVideoMissing(dataSize);
	}

	public int getDataMissing() {
		int dataSize;
		synchronized (lock) {
			dataSize = MediaStreamRecord.this.dataSize;
		}
		return recordReceiver.getDataMissing(dataSize);
	}

	@Override
	public void reset() {
	}

	public void resetNoLookup() {
	}

	/**
	 * This class's reset has no body, so super.reset() is called directly to clear the base stream
	 * once the receiver has published.
	 */
	public void publish() {
		recordReceiver.publish();
		super.reset();
	}

	public boolean play() {
		return false;
	}

	public void trim() {
	}

	@Override
	public void updateLoggingValues() {
		super.updateLoggingValues();
		// The receiver's logging values are updated only when the stream is not playing.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}

	@Override
	public double length() {
		double duration = 0.0;
		// While playing, the base stream's length is returned. Otherwise the receiver's recorded
		// length is returned.
		if (isPlay())
			duration = super.length();
		else
			duration = recordReceiver.length();
		return duration;
	}

	@Override
	public long size() {
		long size = 0L;
		if (isPlay())
			size = super.size();
		else
			size = recordReceiver.size();
		return size;
	}

	public void startPublishing() {
		recordReceiver.startPublishing();
	}

	public void stopPublishing() {
		recordReceiver.stopPublishing();
	}

	public void setVersionFile(boolean enable) {
		recordReceiver.setVersionFile(enable);
	}
	
	public void startAudioPacket() {
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket() {
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket() {
		recordReceiver.startDataPacket();
	}
	
	public int getPublishVideoCodecId() {
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() {
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId) {
		recordReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId) {
		recordReceiver.setAudioCodecId(audioCodecId);
	}
}
