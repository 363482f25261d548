package com.lanteza.wms.transport.udp;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
}
