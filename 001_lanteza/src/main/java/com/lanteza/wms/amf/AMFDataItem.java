package com.lanteza.wms.amf;

public class AMFDataItem extends AMFData
{
}
