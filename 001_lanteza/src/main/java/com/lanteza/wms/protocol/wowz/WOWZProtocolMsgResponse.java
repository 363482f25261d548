package com.lanteza.wms.protocol.wowz;

public class WOWZProtocolMsgResponse extends WOWZProtocolMsgBase
{
}
