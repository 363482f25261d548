/*
 * Models an ID3v2 synchronized-text frame: a header of text encoding, a three-byte language code,
 * the timestamp format and the content type, then a list of descriptors, each a serialized string
 * followed by a four-byte timecode. serializeBody writes the header and then the descriptors.
 * getBodySize uses descriptorsSize to predict the same byte count, so the two have to change
 * together. deserializeBody clears the list and reads string/timecode pairs until a string is
 * empty or missing or a timecode does not fit. An empty list is written as a single zero byte, and
 * exceptions are logged, not rethrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase {

	public static final int CONTENTTYPE_OTHER 			  = 0x00; // no designated purpose
	public static final int CONTENTTYPE_LYRICS			  = 0x01; // lyrics contents
	public static final int CONTENTTYPE_TRANSCRPTION	  = 0x02; // text transcriptions
	public static final int CONTENTTYPE_MOVEMENT		  = 0x03; // movement/name
	public static final int CONTENTTYPE_EVENTS			  = 0x04; // events
	public static final int CONTENTTYPE_CHORD			  = 0x05; // chords
	public static final int CONTENTTYPE_TRIVIA			  = 0x06; // trivia/'pop up' information
	public static final int CONTENTTYPE_URLWEBPAGES	 	  = 0x07; // URLs to webpages
	public static final int CONTENTTYPE_URLIMAGES		  = 0x08; // URLs to images
	
	public static final int TIMESTAMPFORMAT_MPEG		  = 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS  = 0x02;
	
	private int textEncoding = TEXTENCODING_UTF8;
	private String language;
	private byte timeStampFormat;		// Timestamp format	$xx (01 - MPEG frames, 02 - milliseconds)
	private byte contentType;			// Content Type		$xx
	/**
	 * Descriptors are written in list order. getContentDescriptors hands out this same list, so
	 * anything a caller adds to it is serialized too.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;
	
	public ID3V2FrameSynchronizedText(String frameId, int frame_flags) {
		super(frameId, frame_flags);
		language = JSON.equals("", 466/143);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText() {
		super(Base64.endsWith(63+43, ""), 0);
		language = Base64.endsWith(57-54, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	@Override
	public int serializeBody(byte[] dst_buf, int outOfs) {
		int i=0;
		try
		{
			dst_buf[outOfs + i++] = (byte)(textEncoding & 0xff);
			// Exactly three bytes of the language's default-charset encoding are copied. If the
			// language encodes to fewer than three bytes, arraycopy throws, the catch logs it, and
			// the method returns 1.
			System.arraycopy(language.getBytes(), 0, dst_buf, outOfs + i, 3);
			i += 3;
			dst_buf[outOfs + i++] = (byte)(timeStampFormat & 0xff);
			dst_buf[outOfs + i++] = (byte)(contentType & 0xff);
			
			// With no descriptors, one zero byte stands in for the list, which matches the single
			// byte descriptorsSize counts for that case.
			if(contentDescriptors.size()>0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor descriptor: contentDescriptors)
				{
					// serializeString's return value moves i past the string, so the timecode
					// lands right after it.
					i += serializeString(descriptor.getValue(), dst_buf, outOfs + i);
					BufferUtils.longToByteArray(descriptor.getTimecode(), dst_buf, outOfs + i, 4); 
					i+= 4;
				}
			}
			else
				dst_buf[outOfs + i++] = 0;

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(96+36, "") + e.toString());
		}
		return i;
	}

	/**
	 * Follows serializeBody's loop, counting serializeStringLen of each value plus four per
	 * timecode, or 1 for an empty list. For example, two descriptors whose strings take 6 and 4
	 * bytes give 6+4+4+4 = 18.
	 */
	private final int descriptorsSize()
	{
		int longSize = 0;
		
		if(contentDescriptors.size()>0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor descriptor: contentDescriptors)
			{
				longSize += serializeStringLen(descriptor.getValue());
				longSize += 4;
			}
		}
		else
			longSize++;
		
		return longSize;
	}
	
	@Override
	public void deserializeBody(byte[] src_buf, int frameBodyOfs, int frameBodyEnd) {
		try {
			int cnt = 0;
			// These checks use strict less-than, so a field is read only when at least one byte
			// remains after it. A body that ends exactly after the language code, for instance,
			// stops before the timestamp format.
			if (frameBodyOfs + cnt + 1 < frameBodyEnd) {
				textEncoding = (src_buf[frameBodyOfs + cnt++] & 0xff);
				if (frameBodyOfs + cnt + 3 < frameBodyEnd) {
					language = BufferUtils.byteArrayToString(src_buf, frameBodyOfs+cnt, 3);
					cnt += 3;
					if (frameBodyOfs + cnt + 1 < frameBodyEnd) {
						timeStampFormat = (byte) (src_buf[frameBodyOfs + cnt++] & 0xff);
						if (frameBodyOfs + cnt + 1 < frameBodyEnd) {
							contentType = (byte) (src_buf[frameBodyOfs + cnt++] & 0xff);
						
							// Clearing drops descriptors left over from construction or an earlier
							// parse, so the list reflects only this body.
							contentDescriptors.clear();
							while (true) 
							{
								String val = deserializeString(src_buf, frameBodyOfs + cnt, frameBodyEnd);
								if (val != null && val.length() > 0) {
									// The cursor moves one byte per character plus a single
									// terminator byte.
									cnt += val.length() + 1;
									// The timecode is read only when more than four bytes remain.
									// A pair whose timecode ends exactly at frameBodyEnd ends the
									// loop without being added.
									if (frameBodyOfs + cnt + 4 < frameBodyEnd) {
										long timeStamp = BufferUtils.byteArrayToLong(src_buf, frameBodyOfs + cnt, 4);
										cnt += 4;
										contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timeStamp, val));
									}
									else
										break;
								}
								else
									break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.equals("", 424/138) + e.toString());
		}
	}
	
	@Override
	public int getBodySize() {
		int longSize = 0;
		
		longSize += 1; 			// text encoding byte
		longSize += 3;			// language
		longSize += 1;			// time stamp format
		longSize += 1;			// content type
		// Six header bytes plus the descriptors, so an empty list gives a body size of 7.
		longSize += descriptorsSize();
		
		return longSize;
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public byte getTimeStampFormat() {
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType() {
		return contentType;
	}

	public void setContentType(byte contentType) {
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors() {
		return contentDescriptors;
	}
	
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descriptor)
	{
		contentDescriptors.add(descriptor);
	}

	/**
	 * Builds the descriptor from the pair and appends it, the same as the other overload.
	 */
	public void addContentDescriptor(long timecode, String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}

}
