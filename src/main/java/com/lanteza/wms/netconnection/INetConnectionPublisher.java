package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public abstract void play(INetConnection connection, OutputStream out, long[] stats);
}
