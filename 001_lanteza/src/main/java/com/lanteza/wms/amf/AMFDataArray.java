package com.lanteza.wms.amf;

public class AMFDataArray extends AMFData
{
}
