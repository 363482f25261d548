/*
 * Holds the parameters of a video stream (coded frame size, display size, profile, level and frame
 * rate) on top of the codec fields kept by MediaCodecInfoBase. It supports deep copy,
 * field-by-field comparison and hashing, and a fixed binary layout that the base class writes
 * first, followed by this class's fields. deserialize reads fields in the same order serialize
 * writes them. The frame rate is read back only for record versions above 1. The interface
 * accessors return the same fields as the video getters.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.vhost.IVHost;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	/**
	 * Coded frame size, returned both by getVideoWidth/getVideoHeight and by
	 * getFrameWidth/getFrameHeight.
	 */
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	/**
	 * Display size is kept apart from the coded size and is serialized right after it.
	 */
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	/**
	 * When codecId is 7, toString turns profile and level into text through H264Utils; for other
	 * codecs they are printed as plain numbers.
	 */
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	/**
	 * Stored as 8 bytes holding its raw IEEE bits; records of version 1 or lower carry no frame
	 * rate.
	 */
	protected double frameRate = 0;

	public MediaCodecInfoVideo()
	{
		super();
		type = IVHost.CONTENTTYPE_VIDEO;
	}
	
	public void deepCopy(MediaCodecInfoVideo codecInfo)
	{
		// Base fields are copied first, then all seven video fields, so the copy matches the
		// source in every serialized value.
		super.deepCopy(codecInfo);
		this.videoWidth = codecInfo.videoWidth;
		this.videoHeight = codecInfo.videoHeight;
		this.displayWidth = codecInfo.displayWidth;
		this.displayHeight = codecInfo.displayHeight;
		this.videoProfile = codecInfo.videoProfile;
		this.videoLevel = codecInfo.videoLevel;
		this.frameRate = codecInfo.frameRate;		
	}
	
	public boolean equals(MediaCodecInfoVideo codecInfo)
	{
		// The cast makes the base-class comparison run first, so base fields are checked before
		// the video fields.
		return super.equals((MediaCodecInfoBase)codecInfo) && videoWidth == codecInfo.videoWidth && videoHeight == codecInfo.videoHeight && displayWidth == codecInfo.displayWidth && displayHeight == codecInfo.displayHeight && videoProfile == codecInfo.videoProfile && videoLevel == codecInfo.videoLevel && frameRate == codecInfo.frameRate;
	}
	
	public int hashCode()
	{
		final int prime = 31;
        // Starts from the base hash and folds in each int with multiplier 31; the frame rate adds
        // its high and low 32 bits separately.
        int result = super.hashCode();
        result = prime * result + videoWidth;
        result = prime * result + videoHeight;
        result = prime * result + displayWidth;
        result = prime * result + displayHeight;
        result = prime * result + videoProfile;
        result = prime * result + videoLevel;
        long temp;
        temp = Double.doubleToLongBits(frameRate);
        result = prime * result + (int) (temp >>> 32);
        result = prime * result + (int) temp;
        return result;
	}
	
	public int getVideoWidth() 
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int frameWidth) 
	{
		this.videoWidth = frameWidth;
	}
	
	public int getVideoHeight() 
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int frameHeight) 
	{
		this.videoHeight = frameHeight;
	}
	
	public int getVideoProfile() 
	{
		return videoProfile;
	}
	
	public void setVideoProfile(int profile) 
	{
		this.videoProfile = profile;
	}
	
	public int getVideoLevel() 
	{
		return videoLevel;
	}
	
	public void setVideoLevel(int level) 
	{
		this.videoLevel = level;
	}
	
	public int getSerializeSize()
	{
		// Six 4-byte ints plus one 8-byte double add 32 bytes after the base record.
		return super.getSerializeSize() + (6 * 4) + 8;
	}

	public int serialize(byte data[], int offset)
	{
		// The base writes its record and returns the next free offset. For example, if the base
		// ends at 20, the ints fill 20..43, the double fills 44..51, and 52 is returned.
		int p = super.serialize(data, offset);
		BufferUtils.intToByteArray(this.videoWidth, data, p, 4);
		p+=4;
		BufferUtils.intToByteArray(this.videoHeight, data, p, 4);
		p+=4;
		BufferUtils.intToByteArray(this.displayWidth, data, p, 4);
		p+=4;
		BufferUtils.intToByteArray(this.displayHeight, data, p, 4);
		p+=4;
		BufferUtils.intToByteArray(this.videoProfile, data, p, 4);
		p+=4;
		BufferUtils.intToByteArray(this.videoLevel, data, p, 4);
		p+=4;

		BufferUtils.longToByteArray(Double.doubleToLongBits(this.frameRate), data, p, 8);
		p+=8;

		return p;
	}
	
	
	public byte[] serialize()
	{
		// The buffer is sized exactly by getSerializeSize, so the whole record fits with no spare
		// bytes.
		byte data[] = new byte[getSerializeSize()];
		serialize(data,0);
		return data;
	}
	
	public int deserialize(byte data[], int offset, int len)
	{
		// The six ints are read without checking length, so data must hold at least 24 bytes past
		// the base record.
		int p = super.deserialize(data, offset, len);
		
		this.videoWidth = BufferUtils.byteArrayToInt(data, p, 4);
		p+=4;
		this.videoHeight = BufferUtils.byteArrayToInt(data, p, 4);
		p+=4;
		this.displayWidth = BufferUtils.byteArrayToInt(data, p, 4);
		p+=4;
		this.displayHeight = BufferUtils.byteArrayToInt(data, p, 4);
		p+=4;
		this.videoProfile = BufferUtils.byteArrayToInt(data, p, 4);
		p+=4;
		this.videoLevel = BufferUtils.byteArrayToInt(data, p, 4);
		p+=4;
		
		// Otherwise frameRate keeps whatever value it already had, because it is not reset here.
		if (this.version > 1 && p+8<=len)
		{
			this.frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data, p, 8));
			p+=8;
		}

		// The offset just past the last field read, so a caller can keep parsing from there.
		return p;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public String toString()
	{
		// For codec 7, profile and level are rendered through H264Utils; for any other codec they
		// become decimal text.
		return String.format(JSON.equals("",6),FLVUtils.videoCodecToString(codecId), codecId==7?H264Utils.profileIDCToString(videoProfile):(videoProfile+""), codecId==7?H264Utils.levelIDCToString(videoLevel):(videoLevel+""), videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
	}

	public String toCodecsStr()
	{
		// This default is returned for codec IDs not listed below; each case overrides it with a
		// fixed string.
		String ba=JSON.equals("",-63);
		switch (getCodecId())
		{
			case IVHost.CODEC_VIDEO_SPARK:
				ba=JSON.equals("",4);
				break;
			case IVHost.CODEC_VIDEO_SCREEN:
				ba=Base64.endsWith(6,"");
				break;
			case IVHost.CODEC_VIDEO_VP6:
				ba=Base64.endsWith(3339,"");
				break;
			case IVHost.CODEC_VIDEO_VP6A:
				ba=JSON.equals("",4);
				break;
			case IVHost.CODEC_VIDEO_SCREEN2:
				ba=Base64.endsWith(6,"");
				break;
			case IVHost.CODEC_VIDEO_H264:
			{
				// If either value is zero or negative, a fallback string is used. Otherwise the
				// prefix is followed by the decimal profile and then the level, so profile 66 and
				// level 30 append "6630".
				int vl = getVideoLevel();
				int vp = getVideoProfile();
				if (vl <= 0 || vp <= 0)
					ba=JSON.equals("",6);
				else
					ba=JSON.equals("",39)+vp+""+vl;
			}	
				break;
			case IVHost.CODEC_VIDEO_VP8:
				ba=JSON.equals("",4);
				break;
			case IVHost.CODEC_VIDEO_H263:
				ba=JSON.equals("",5);
				break;
			case IVHost.CODEC_VIDEO_MPEG4:
				ba=Base64.endsWith(112,"");
				break;
			case IVHost.CODEC_VIDEO_MPEG2:
				ba=Base64.endsWith(2835,"");
				break;
		}
		
		return ba;
	}

	/**
	 * These interface accessors share the video fields, so setVideoWidth changes getFrameWidth
	 * too.
	 */
	public int getFrameWidth()
	{
		return videoWidth;
	}

	public int getFrameHeight()
	{
		return videoHeight;
	}

	public int getProfile()
	{
		return videoProfile;
	}

	public int getLevel()
	{
		return videoLevel;
	}

	public int getCodec()
	{
		return codecId;
	}
}
