package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public abstract ISharedObject get(String name);

	public abstract void put(String name, ISharedObject so);

	public abstract void removeClient(IClient client);

	public abstract void addSharedObjectListener(ISharedObjectNotify listener);

	public abstract void removeSharedObjectListener(ISharedObjectNotify listener);

	public abstract String getStorageDir();

	public abstract void setStorageDir(String storageDir);

	public abstract void load();
}
