package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

public interface ISharedObject
{
	public abstract String getName();

	public abstract boolean isPersistent();

	public abstract List<SharedObjectClient> getClients();

	public abstract void addClient(IClient client);

	public abstract void removeClient(IClient client);

	public abstract void disconnect(IClient client);

	public abstract void deleteSlot(IClient client, String slotName);

	public abstract void setProperty(String slotName, AMFData value);

	public abstract void writeSetValueError(IClient client, String name, boolean persistent, String slotName, String errMessage);

	public abstract void writeDeleteError(IClient client, String name, boolean persistent, String slotName, String errMessage);

	public abstract void flush();
}
