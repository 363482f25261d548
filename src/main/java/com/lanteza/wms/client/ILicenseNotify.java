package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public abstract void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date acceptDate, long acceptStamp);

	public abstract void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date rejectDate, long rejectStamp);

	public abstract void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean countedConnection, Date disconnectDate, long disconnectStamp);
}
