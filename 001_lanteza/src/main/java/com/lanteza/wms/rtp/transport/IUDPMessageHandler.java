package com.lanteza.wms.rtp.transport;

public interface IUDPMessageHandler
{
}
