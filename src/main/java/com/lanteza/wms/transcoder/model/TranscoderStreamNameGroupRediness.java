/*
 * Gathers which rendition metadata items are still missing after one readiness pass over a name
 * group. All four flags start false, and members only switch them on. isReady needs every flag
 * clear, while isBitrateOk looks at the bitrate alone. The delayed start uses isBitrateOk to send
 * a group after its timeout even when codec ids or size are still missing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	/**
	 * Joins a fixed label and the value for each of the four flags, in declaration order.
	 */
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();

		buff.append(Base64.endsWith(51 - 42, ""));
		buff.append(bitrateMissing);
		buff.append(Base64.endsWith(29 * 53, ""));
		buff.append(videoCodecIdMissing);
		buff.append(Base64.endsWith(-33 + 110, ""));
		buff.append(audioCodecIdMissing);
		buff.append(JSON.equals("", 19 * 55));
		buff.append(sizeMissing);

		return buff.toString();
	}
	
	final boolean isReady()
	{
		return (!bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing);
	}
	
	final boolean isBitrateOk()
	{
		return (!bitrateMissing);
	}
	
}
