package com.lanteza.wms.amf;

public class AMFDataByteArray extends AMFData
{
}
