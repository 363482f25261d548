package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

public interface IModuleOnApp
{
	public abstract void onAppStart(IApplicationInstance appInstance);

	public abstract void onAppStop(IApplicationInstance appInstance);
}
