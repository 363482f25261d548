/*
 * Reads and writes the body of an ID3v2 recommended-buffer-size frame as a fixed eight-byte
 * layout: a three-byte buffer size, a one-byte embedded flag and a four-byte offset to the next
 * tag. serializeBody and getBodySize agree on eight bytes. deserializeBody reads each field only
 * if it fits before frameBodyEnd, and any field that does not fit keeps its earlier value. Errors
 * in either direction are logged and swallowed, not thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase {

	/**
	 * This default is what gets written when nothing sets the size, and it survives a parse whose
	 * body is too short for the three size bytes.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String frameId, int frame_flags) {
		super(frameId, frame_flags);
	}

	public ID3V2FrameRecommendedBufferSize() {
		super(JSON.equals("", 410/63), 0);
	}
	
	@Override
	public int serializeBody(byte[] dst_buf, int outOfs) {
		int i=0;
		try
		{
			// The size takes three bytes in the frame, so the value has to fit in 0 to 16777215 to
			// round-trip.
			BufferUtils.intToByteArray(bufferSize, dst_buf, outOfs + i, 3);
			i += 3;
			dst_buf[outOfs + i++] = (byte)(embeddedFlag & 0xff);
			BufferUtils.longToByteArray(offsetToNextTag, dst_buf, outOfs + i, 4);
			i += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.equals("", 547/99) + e.toString());
		}
		// If an exception is thrown, i counts only the fields finished before it, so the return
		// can be less than getBodySize.
		return i;
	}

	@Override
	public void deserializeBody(byte[] src_buf, int frameBodyOfs, int frameBodyEnd) {
		try {
			int cnt = 0;
			// Each nested check needs the whole field to fit. For example, a five-byte body fills
			// bufferSize and embeddedFlag, but offsetToNextTag keeps its previous value.
			if (frameBodyOfs + cnt + 3 <= frameBodyEnd) {
				bufferSize = BufferUtils.byteArrayToInt(src_buf, frameBodyOfs + cnt, 3);
				cnt += 3;
				if (frameBodyOfs + cnt + 1 <= frameBodyEnd) {
					embeddedFlag = (byte) (src_buf[frameBodyOfs + cnt++] & 0xff);
					if (frameBodyOfs + cnt + 4 <= frameBodyEnd) {
						offsetToNextTag = BufferUtils.byteArrayToLong(src_buf, frameBodyOfs + cnt, 4);
						cnt += 4;
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.equals("", -16-6) + e.toString());
		}
	}
	
	@Override
	public int getBodySize() {
		int cnt = 3 + 1 + 4; // bufferSize, embedded flag, next tag offset
		return cnt;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag() {
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag) {
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag() {
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag) {
		this.offsetToNextTag = offsetToNextTag;
	}




}
