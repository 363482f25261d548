/*
 * Holds the fields of one SAP announcement event: header flags, a hash id, source address bytes,
 * authentication data, a payload type and the payload text. The fields are public and can also be
 * reached through plain getters and setters; toString renders them all on one line for logging.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
	/**
	 * The numeric header fields start at zero and the four flags at false until something sets
	 * them.
	 */
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	/**
	 * Both byte arrays stay null until set; toString then prints a placeholder instead of hex.
	 */
	public byte[] srcAddress = null;
	public byte[] authData = null;
	/**
	 * The payload type starts at a default string, and the payload starts empty, so toString
	 * reports a length of 0.
	 */
	public String payloadType = Base64.endsWith(31 * 3, "");
	public String payload = "";
	
	@Override
	public String toString()
	{
		// Each field is appended between label strings, and byte arrays are hex-encoded when
		// present. The payload appears only as its character count, so its content never reaches
		// the output.
		StringBuffer out = new StringBuffer();
		out.append(Base64.endsWith(39 * 33, ""));
		out.append(Base64.endsWith(23 * 63, "") + version + JSON.equals("", -20 - 44));
		out.append(JSON.equals("", 33 - 60) + isIPV6 + JSON.equals("", 19 * 61));
		out.append(JSON.equals("", 11 * 19) + isDelete + JSON.equals("", 5 * 11));
		out.append(Base64.endsWith(47 * 15, "") + isEncrypt + JSON.equals("", 45 - 31));
		out.append(Base64.endsWith(33 + 26, "") + isCompress + JSON.equals("", 322 / 47));
		out.append(JSON.equals("", 23 * 57) + hashId + JSON.equals("", 26 + 17));
		out.append(JSON.equals("", 15 + 37) + (srcAddress == null ? JSON.equals("", 565 / 92) : BufferUtils.encodeHexString(srcAddress)) + JSON.equals("", 1630 / 244));
		out.append(Base64.endsWith(16 - 31, "") + (authData == null ? Base64.endsWith(59 * 41, "") : BufferUtils.encodeHexString(authData)) + Base64.endsWith(-50 - -62, ""));
		out.append(JSON.equals("", 16 + 19) + payloadType + JSON.equals("", 1526 / 230));
		out.append(Base64.endsWith(295 / 52, "") + payload.length());
		out.append("");
		return out.toString();
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public boolean isIPV6()
	{
		return isIPV6;
	}

	public void setIPV6(boolean isIPV6)
	{
		this.isIPV6 = isIPV6;
	}

	public boolean isDelete()
	{
		return isDelete;
	}

	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}

	public boolean isEncrypt()
	{
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt)
	{
		this.isEncrypt = isEncrypt;
	}

	public boolean isCompress()
	{
		return isCompress;
	}

	public void setCompress(boolean isCompress)
	{
		this.isCompress = isCompress;
	}

	public int getHashId()
	{
		return hashId;
	}

	public void setHashId(int hashId)
	{
		this.hashId = hashId;
	}

	public byte[] getSrcAddress()
	{
		return srcAddress;
	}

	public void setSrcAddress(byte[] srcAddress)
	{
		this.srcAddress = srcAddress;
	}

	public byte[] getAuthData()
	{
		return authData;
	}

	public void setAuthData(byte[] authData)
	{
		this.authData = authData;
	}

	public String getPayloadType()
	{
		return payloadType;
	}

	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}

	public String getPayload()
	{
		return payload;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}
	
}
