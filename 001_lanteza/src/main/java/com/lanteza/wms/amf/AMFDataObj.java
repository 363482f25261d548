package com.lanteza.wms.amf;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
}
