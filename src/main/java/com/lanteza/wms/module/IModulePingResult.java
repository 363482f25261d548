package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public abstract void onResult(IClient client, long resultId, int elapsedTime, boolean success);
}
