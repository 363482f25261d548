package com.lanteza.wms.server;

public class RtmpServerProtocolCodecFactory implements org.apache.mina.filter.codec.ProtocolCodecFactory
{
}
