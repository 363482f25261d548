package com.lanteza.wms.amf;

public class AMFDataContextDeserialize
{
}
