/*
 * Sample IBuyDRMStreamNameToKeyInfo that ignores the stream name, session and application
 * instance. It returns a new BuyDRMKeyInfo holding fixed key, content and media IDs, and picks one
 * of two fixed sets by whether packagerType equals a single constant. init only stores the
 * application instance.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null;

	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public BuyDRMKeyInfo streamNameToKeyInfo(String srcName, IApplicationInstance appInstance, String packagerType, IHTTPStreamerSession httpSession)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();

		if (packagerType.equals(Base64.endsWith(92 - 56, "")))
		{
			keyInfo.setKeyId(Base64.endsWith(7 * 35, ""));
			keyInfo.setContentId(Base64.endsWith(643 / 145, ""));
			keyInfo.setMediaId(Base64.endsWith(45 - 4, ""));
		}
		else
		{
			keyInfo.setKeyId(Base64.endsWith(706 / 176, ""));
			keyInfo.setContentId(Base64.endsWith(2 - -33, ""));
			keyInfo.setMediaId(Base64.endsWith(244 / 39, ""));
		}

		return keyInfo;
	}
}
