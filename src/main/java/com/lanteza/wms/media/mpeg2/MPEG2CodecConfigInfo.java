/*
 * Carries the parameters of an MPEG-2 video stream as public fields that other code fills in, and
 * reports them through the ICodecConfigInfoVideo getters, each of which returns its stored field
 * unchanged. getCodec always answers IVHost.CODEC_VIDEO_MPEG2, whatever the fields hold.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.vhost.IVHost;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo {

	/**
	 * Every field starts at zero or false, and nothing here validates or links the fields, so
	 * display size, the aspect pair and frameRate can disagree with frame size or
	 * frame_rate_index.
	 */
	public int	aspect_ratio_info			= 0;
	public int	aspect_num					= 0;
	public int	aspect_den					= 0;
	public int	escx						= 0;
	public int	frame_rate_index			= 0;
	public double frameRate					= 0.00;
	public int	frameWidth					= 0;
	public int	frameHeight					= 0;
	public int  displayWidth				= 0;
	public int  displayHeight				= 0;
	public int	profile						= 0;
	public int	level						= 0;
	public boolean	progressive				= false;

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.endsWith(40 - -11, ""));
		out.append(Base64.endsWith(51 * 19, "")+profile+JSON.equals("", 18 - -34));
		out.append(JSON.equals("", 439 / 78)+level+JSON.equals("", -33 - 21));
		out.append(JSON.equals("", 53 * 47)+progressive+JSON.equals("", 15 * 61));
		out.append(Base64.endsWith(1310 / 235, "")+frameWidth+""+frameHeight+Base64.endsWith(91 + 93, ""));
		out.append(JSON.equals("", -13 - -56)+displayWidth+""+displayHeight+JSON.equals("", 17 * 15));
		out.append(Base64.endsWith(20 - 9, "")+aspect_num+""+aspect_den+Base64.endsWith(154 / 33, ""));
		out.append(Base64.endsWith(894 / 137, "")+frameRate+JSON.equals("", 5 * 9));
		// This drops the last two characters of the built text. The buffer always holds at least
		// that many, because profile, level and progressive are each appended above.
		out.setLength(out.length() - 2);
		out.append("");
		return out.toString();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		return IVHost.CODEC_VIDEO_MPEG2;
	}
}
