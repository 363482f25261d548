package com.lanteza.wms.drm.module.ezdrm;

public class EZDRMKeyResponse
{
	public int code = 0;
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
}
