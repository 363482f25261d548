package com.lanteza.wms.rtp.transport;

public class RTPUDPListener
{
}
