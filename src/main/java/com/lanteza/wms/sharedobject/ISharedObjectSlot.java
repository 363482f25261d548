package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public abstract AMFData getData();

	public abstract void setData(byte[] bytes);

	public abstract void setData(byte[] bytes, AMFDataContextDeserialize deserializeContext);

	public abstract void setData(AMFData val);

	public abstract void incSlotVersion();

	public abstract int getSoVersion();

	public abstract void setSoVersion(int soVersion);

	public abstract int getLastOperation();

	public abstract void setLastOperation(int lastOperation);

	public abstract int getLastClientId();

	public abstract void setLastClientId(int lastClientId);
}
