package com.lanteza.wms.rtp.depacketizer;

public interface IRTPTimecodeProvider
{
}
