package com.lanteza.wms.rtp.transport;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
}
