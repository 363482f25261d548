package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashEncInfo implements com.lanteza.wms.dvr.IDvrEncryptionInfo
{
}
