package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.IoHandlerAdapter;

public class RTPUDPHandler extends IoHandlerAdapter
{
}
