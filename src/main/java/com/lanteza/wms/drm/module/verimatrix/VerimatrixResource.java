package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResource
{
	public long contentId = -1;
	public long position = 0;
	public String resourceName = null;
	public String keyId = null;
	public byte[] keyBytes = null;
	public String keyUrl = null;
	public long lastAccessTime = -1;

	public VerimatrixResource(long contentId, long position, String resourceName)
	{
		this.contentId = contentId;
		this.position = position;
		this.resourceName = resourceName;
	}

	public static String getPositionId(long contentId, long position, String resourceName)
	{
		return contentId + "/" + position + "/" + resourceName;
	}

	public String getPositionId()
	{
		return getPositionId(contentId, position, resourceName);
	}

	public boolean equals(Object obj)
	{
		return obj instanceof VerimatrixResource && ((VerimatrixResource)obj).getPositionId().equals(getPositionId());
	}

	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
