package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

public class DvrCupertinoTSPacketizer
{
}
