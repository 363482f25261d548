package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public abstract boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key);
}
