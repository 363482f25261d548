package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public abstract void onSlotSetValue(SharedObject sharedObject, ISharedObjectSlot slot);

	public abstract void onSlotDelete(SharedObject sharedObject, ISharedObjectSlot slot);
}
