package com.lanteza.wms.rtp.transport;

public abstract class UDPTransportBase
{
}
