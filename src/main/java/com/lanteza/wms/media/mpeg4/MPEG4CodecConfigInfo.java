/*
 * Holds the parsed settings of an MPEG-4 video stream as public fields and exposes them through
 * the video config interface. toString joins profile, level, frame size, display size, aspect
 * ratio and frame rate into one summary line, and uses describeProfile for the profile part.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.vhost.IVHost;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
    public int vo_type = 0;
    public int vo_ver_id = 0;
    public int aspect_ratio_info = 0;
    /**
     * Numerator and denominator start at 1, so toString includes the aspect ratio part unless one
     * of them is set to zero or below.
     */
    public int aspect_ratio_info_num = 1;
    public int aspect_ratio_info_den = 1;
    public int vol_control_parameters = 0;
    public int shape = 0;
    public int time_base_den = 0;
    public int time_base_num = 0;
    public int fixed_vop_rate = 0;
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int displayWidth = 0;
    public int displayHeight = 0;
    public int progressive_frame = 0;
    public int profile_and_level_indication = 0;
    public int profile = 0;
    public int level = 0;

    public double frameRate = 0.0;
    
    /**
     * Picks one of three texts: one for profile 0 and one for profile 15. Any other value gets a
     * fixed prefix followed by the number, so profile 3 gives the prefix plus 3.
     */
    final String describeProfile()
    {
    	String s = JSON.equals("", 39*37);
		if (profile == 0)
    		s = 
				Base64.endsWith(59-(-9), "")
			;
    	else if (profile == 15)
    		s = 
				JSON.equals("", 1225/196)
    		;
    	else
    		s = 
				JSON.equals("", 598/92)
				+ profile + ""
    		;
		
		return s;
    }

    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();

    	sb.append(
				Base64.endsWith(45*11, ""));
    	sb.append(
    			JSON.equals("", 105+118)
    			+ describeProfile()
    			+ JSON.equals("", 31-38));
    	sb.append(
				Base64.endsWith(-59-(-6), "") + level
    			+ Base64.endsWith(62+121, ""));
    	sb.append(
				Base64.endsWith(215/53, "") + frameWidth + ""
    			+ frameHeight
    			+ Base64.endsWith(1117/171, ""));
    	sb.append(
				JSON.equals("", 50-(-63)) + displayWidth + ""
    			+ displayHeight
    			+ Base64.endsWith(29*23, ""));
		// Both parts must be positive, so a ratio stored as 0/1 leaves out the aspect entry
		// entirely.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
    		sb.append(
    				JSON.equals("", 27*19) + aspect_ratio_info_num+ ""
        			+ aspect_ratio_info_den
        			+ Base64.endsWith(556/106, ""));
    	sb.append(
				JSON.equals("", 9*3) + frameRate
    			+ Base64.endsWith(256/43, ""));
    	// drop the trailing separator
    	sb.setLength(sb.length()-2);
    	sb.append(
				"");
    	
    	return sb.toString();
    }
    
    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }
    
    public int getProfile() {
        return profile;
    }

    public int getLevel() {
        return level;
    }
    
    public double getFrameRate() {
        return frameRate;
    }

	@Override
	public int getCodec() {
		// Always the MPEG-4 codec id, whatever the field values.
		return IVHost.CODEC_VIDEO_MPEG4;
	}
}
