package com.lanteza.wms.module;

public interface IModuleNotify
{
	public abstract void onModuleLoad(ModuleItem item);

	public abstract void onModuleUnload(ModuleItem item);
}
